/*
 * Drives MainActivity under Robolectric. `run` is a launcher controlled by the `aic.taps` and
 * `aic.installAllowed` system properties and prints what the screen shows, while the static
 * `start`, `tap`, `settle` and `allowInstalls` helpers are shared with AppUpdaterTest. `settle`
 * sits under both `start` and `tap`, so each launch or click returns only after the app's
 * background threads and main looper have gone quiet. `print` keeps counts of dialogs and toasts
 * already reported, so each step prints only what is new.
 */
package net.melrator.aicompanion;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * 启动器：以 Robolectric 为宿主启动 MainActivity，按 -Daic.taps 点按钮（";" 再启动一次），
 * 打印屏幕所示的对话框、提示和被启动的界面。
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * `tap` searches in this order and presses the first button whose label matches.
     */
    private static final int[] BUTTONS =
            {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
    /**
     * This is the number of shown dialogs already printed, and `print` starts from that index.
     */
    private int dialogs;
    private int toasts;

    @Test
    public void run() {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        allowInstalls(Boolean.getBoolean("aic.installAllowed"));
        // The -1 limit keeps trailing empty parts, so "立即升级;" launches twice and the second launch
        // taps nothing. An unset property gives one launch.
        for (String taps : System.getProperty("aic.taps", "").split(";", -1)) {
            System.out.println("[打开] MainActivity");
            MainActivity activity = start();
            print();
            for (String label : taps.split(",")) {
                // Splitting an empty segment yields [""], which is skipped here.
                if (label.isEmpty()) continue;
                System.out.println("> " + label);
                tap(label);
                print();
            }
            if (activity.isFinishing()) System.out.println("[关闭] MainActivity");
        }
    }

    /** 设置本机是否允许本 App 安装未知应用。 */
    static void allowInstalls(boolean allowed) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(allowed);
    }

    /** 像启动器一样打开 MainActivity，等 App 自己的线程做完。 */
    static MainActivity start() {
        // A one-element array lets the lambda hand the activity back out.
        MainActivity[] activity = {null};
        settle(() -> activity[0] = Robolectric.buildActivity(MainActivity.class).setup().get());
        return activity[0];
    }

    /** 在正显示的对话框上按下写着 label 的按钮。 */
    static void tap(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        for (int which : BUTTONS) {
            // Only the most recent alert dialog counts, and only while it is showing.
            Button b = d == null || !d.isShowing() ? null : d.getButton(which);
            if (b != null && label.contentEquals(b.getText())) {
                // The click runs inside settle, so any download or dialog it triggers has finished
                // when tap returns.
                settle(b::performClick);
                return;
            }
        }
        throw new IllegalStateException("没有按钮：" + label);
    }

    /** 执行 action，再等 App 开的线程（aic-*、未命名的 Thread-*）结束、主线程空转，直到都停下。 */
    static void settle(Runnable action) {
        action.run();
        // Passes repeat until one pass finds no matching live thread and an idle looper. Joining a
        // thread or idling the looper can start new work, so either one forces another pass.
        for (boolean busy = true; busy; ) {
            busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // This matches threads named with the "aic-" prefix and default "Thread-N" names.
                if (!t.getName().matches("aic-.*|Thread-\\d+")) continue;
                try {
                    // Each join waits at most 30 seconds, and a thread still alive is joined again
                    // on the next pass.
                    t.join(30_000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                busy = true;
            }
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
        }
    }

    private void print() {
        var shown = ShadowDialog.getShownDialogs();
        for (; dialogs < shown.size(); dialogs++) {
            Dialog d = shown.get(dialogs);
            System.out.println("[对话框] " + shadowOf(d).getTitle());
            if (d instanceof AlertDialog) {
                AlertDialog a = (AlertDialog) d;
                CharSequence message = shadowOf(a).getMessage();
                if (message != null && message.length() > 0) System.out.println(message);
                for (int which : BUTTONS) {
                    Button b = a.getButton(which);
                    if (b != null && b.getText().length() > 0) {
                        System.out.println("[按钮] " + b.getText());
                    }
                }
            }
        }
        // Several toasts between two prints are reported once, with the latest text.
        if (toasts < ShadowToast.shownToastCount()) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[提示] " + ShadowToast.getTextOfLatestToast());
        }
        Application app = RuntimeEnvironment.getApplication();
        // This drains the started-activity queue, so those intents are no longer available
        // afterwards.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("[启动] " + i.getAction() + " " + i.getData() + " " + i.getType());
        }
    }
}
