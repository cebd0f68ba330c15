/*
 * Starts the Capacitor bridge activity, then runs one update check per onCreate on a named
 * background thread.
 */
package net.melrator.aicompanion;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // 启动后台自更新检查（不阻塞 UI；网络错误静默失败，不影响正常 App 体验）。
    new Thread(() -> new AppUpdater(this).checkForUpdate(),
               "aic-updater-check").start();
  }
}
