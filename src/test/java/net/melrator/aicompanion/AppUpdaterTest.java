package net.melrator.aicompanion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 各项任务经 MainActivity 启动后跑通；更新服务器是本机的 HttpServer。 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private static volatile CountDownLatch gate = new CountDownLatch(0);
    private static final String BASE;

    static {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                try {
                    gate.await();
                } catch (InterruptedException ignored) {
                }
                byte[] body = files.get(path);
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            BASE = "http://127.0.0.1:" + server.getAddress().getPort() + "/download/";
            System.setProperty("aic.update.manifest", BASE + "app-update.json");
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void clear() {
        files.clear();
        hits.clear();
    }

    private static void serve(String manifest) {
        files.put("/download/app-update.json", manifest.getBytes(StandardCharsets.UTF_8));
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String button(int which) {
        return dialog().getButton(which).getText().toString();
    }

    @Test
    public void startRunsTheCheckOnItsOwnThreadWithoutBlocking() {
        serve("{\"versionCode\": 2, \"versionName\": \"2.0\"}");
        gate = new CountDownLatch(1);
        Launch.settle(() -> {
            Robolectric.buildActivity(MainActivity.class).setup();
            assertTrue(Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("aic-updater-check")));
            gate.countDown();
        });
        assertEquals("发现新版本 2.0", shadowOf(dialog()).getTitle());
    }

    @Test
    public void newerVersionShowsTheDialog() {
        serve("{\"versionCode\": 2, \"versionName\": \"2.0\", \"releaseNotes\": \" 修复问题 \"}");
        Launch.start();
        assertEquals("发现新版本 2.0", shadowOf(dialog()).getTitle());
        assertEquals("当前版本 1 → 新版本 2（v2.0）\n\n修复问题\n\n升级完成后重新打开 App 即可生效。",
                shadowOf(dialog()).getMessage());
        assertEquals("立即升级", button(AlertDialog.BUTTON_POSITIVE));
        assertEquals("稍后", button(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(shadowOf(dialog()).isCancelable());
    }

    @Test
    public void checkStaysSilentOnErrorsAndOlderVersions() {
        for (String manifest : new String[] {null, "{ bad", "{\"versionName\": \"2.0\"}",
                "{\"versionCode\": 1}"}) {
            if (manifest != null) serve(manifest);
            Launch.start();
            assertEquals(1, (int) hits.get("/download/app-update.json"));
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());
            assertNull(ShadowToast.getLatestToast());
            hits.clear();
        }
    }

    @Test
    public void laterIsRememberedForThatVersion() {
        serve("{\"versionCode\": 2}");
        Launch.start();
        Launch.tap("稍后");
        Launch.start();
        assertEquals(2, (int) hits.get("/download/app-update.json"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forcedUpdateCannotBeCancelledOrPutOff() {
        serve("{\"versionCode\": 2}");
        Launch.start();
        Launch.tap("稍后");
        serve("{\"versionCode\": 2, \"force\": true}");
        Launch.start();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(shadowOf(dialog()).isCancelable());
        assertEquals("退出", button(AlertDialog.BUTTON_NEUTRAL));
        assertEquals("", button(AlertDialog.BUTTON_NEGATIVE));
    }
}
