// 替身：代替 Capacitor 的 BridgeActivity（本项目不含其 Web 部分），只是一个普通 Activity。
package com.getcapacitor;

public class BridgeActivity extends android.app.Activity {
}
