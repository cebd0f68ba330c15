/*
 * Tests the in-app updater end to end by launching MainActivity under Robolectric against a local
 * HttpServer that serves whatever the `files` map holds and counts requests per path in `hits`.
 * Each test fills `files` through `serve` or directly, starts the activity with `Launch`, taps
 * dialog buttons, then checks dialogs, toasts, the downloaded APK and started intents. The
 * `@Before` method empties both maps so that no manifest, file or count carries over between
 * tests. `gate` lets a test hold the server's replies while it inspects the app mid-check.
 */
package net.melrator.aicompanion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** 各项任务经 MainActivity 启动后跑通；更新服务器是本机的 HttpServer。 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
    /**
     * Keyed by request path, for example "/download/app-update.json". A missing key makes the
     * server answer 404.
     */
    private static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /**
     * Every request increments its path's count before the gate wait, so even held or 404 requests
     * are counted.
     */
    private static final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * The server thread reads this latch on every request, so it is volatile. A count of 0 lets
     * replies through at once, and a test swaps in a count of 1 to hold them.
     */
    private static volatile CountDownLatch gate = new CountDownLatch(0);
    private static final String BASE;
    /**
     * This is the download body, and SHA is the digest the tests give as matching it.
     */
    private static final byte[] APK = "apk".getBytes(StandardCharsets.UTF_8);
    private static final String SHA =
            "dd37c2d7274f7ea982cb83390c36918fee9ce8889073c44b68cdc00bdb8c3e04";
    private static final String UPDATE = "{\"versionCode\": 2, \"versionName\": \"2.0\", "
            + "\"url\": \"%s\", \"sha256\": \"%s\"}";

    static {
        try {
            // Port 0 lets the OS pick a free port, which BASE then records.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                hits.merge(path, 1, Integer::sum);
                try {
                    // Waiting here delays the reply but not the hit count above.
                    gate.await();
                } catch (InterruptedException ignored) {
                }
                byte[] body = files.get(path);
                // short.apk 声称的长度比实际多一字节
                long length = body == null ? -1 : body.length + (path.endsWith("short.apk") ? 1 : 0);
                ex.sendResponseHeaders(body == null ? 404 : 200, length);
                if (body != null) ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
            BASE = "http://127.0.0.1:" + server.getAddress().getPort() + "/download/";
            // The assertions on hits for /download/app-update.json rely on the updater fetching
            // this manifest URL.
            System.setProperty("aic.update.manifest", BASE + "app-update.json");
        } catch (Exception e) {
            // BASE is a final static field, so a failed setup must throw instead of leaving it
            // unassigned.
            throw new ExceptionInInitializerError(e);
        }
    }

    @Before
    public void clear() throws Exception {
        files.clear();
        hits.clear();
        // 每个测试的文件目录不同：清掉 FileProvider 缓存的根目录
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private static void serve(String manifest) {
        files.put("/download/app-update.json", manifest.getBytes(StandardCharsets.UTF_8));
    }

    private static File apk() {
        return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "updates/AICompanion-2.apk");
    }

    /**
     * This consumes the intent it returns and gives null once none is left.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * `Launch.tap` throws if no showing dialog has the "立即升级" button.
     */
    private static void upgrade(String manifest) {
        serve(manifest);
        Launch.start();
        Launch.tap("立即升级");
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
        // Holds the manifest reply so the check thread is still alive when setup() returns.
        gate = new CountDownLatch(1);
        Launch.settle(() -> {
            try {
                Robolectric.buildActivity(MainActivity.class).setup();
                assertTrue(Thread.getAllStackTraces().keySet().stream()
                        .anyMatch(t -> t.getName().equals("aic-updater-check")));
            } finally {
                // Releases the server in finally, so a failed assertion still lets settle's thread
                // joins finish.
                gate.countDown();
            }
        });
        assertEquals("发现新版本 2.0", shadowOf(dialog()).getTitle());
    }

    @Test
    public void newerVersionShowsTheDialog() {
        serve("{\"versionCode\": 2, \"versionName\": \"2.0\", \"releaseNotes\": \" 修复问题 \"}");
        Launch.start();
        assertEquals("发现新版本 2.0", shadowOf(dialog()).getTitle());
        // The current version is 1 and the release notes are trimmed, so " 修复问题 " becomes "修复问题".
        assertEquals("当前版本 1 → 新版本 2（v2.0）\n\n修复问题\n\n升级完成后重新打开 App 即可生效。",
                shadowOf(dialog()).getMessage());
        assertEquals("立即升级", button(AlertDialog.BUTTON_POSITIVE));
        assertEquals("稍后", button(AlertDialog.BUTTON_NEGATIVE));
        assertTrue(shadowOf(dialog()).isCancelable());
    }

    @Test
    public void checkStaysSilentOnErrorsAndOlderVersions() {
        // The cases are: no manifest (404), broken JSON, no versionCode, and versionCode 1, which
        // is not newer than the current version. Each must fetch exactly once and show nothing.
        for (String manifest : new String[] {null, "{ bad", "{\"versionName\": \"2.0\"}",
                "{\"versionCode\": 1}"}) {
            if (manifest != null) serve(manifest);
            Launch.start();
            assertEquals(1, (int) hits.get("/download/app-update.json"));
            assertTrue(ShadowDialog.getShownDialogs().isEmpty());
            assertNull(ShadowToast.getLatestToast());
            // Resets the count so the next case again expects exactly one fetch.
            hits.clear();
        }
    }

    @Test
    public void laterIsRememberedForThatVersion() {
        serve("{\"versionCode\": 2}");
        Launch.start();
        Launch.tap("稍后");
        Launch.start();
        // The second launch still fetches the manifest, but it shows no second dialog for the
        // postponed version 2.
        assertEquals(2, (int) hits.get("/download/app-update.json"));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forcedUpdateCannotBeCancelledOrPutOff() {
        serve("{\"versionCode\": 2}");
        Launch.start();
        Launch.tap("稍后");
        serve("{\"versionCode\": 2, \"force\": true}");
        MainActivity activity = Launch.start();
        // `force` overrides the earlier "稍后", so a second dialog appears for the same version.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(shadowOf(dialog()).isCancelable());
        // An empty negative button text means no "稍后" is offered.
        assertEquals("", button(AlertDialog.BUTTON_NEGATIVE));
        Launch.tap("退出");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void upgradeDownloadsChecksAndStartsTheInstaller() throws Exception {
        Launch.allowInstalls(true);
        files.put("/download/AICompanion.apk", APK);
        upgrade(String.format(UPDATE, "/AICompanion.apk", SHA));
        assertEquals("正在下载 v2.0", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        // The progress dialog was shown with this title and is dismissed once the download ends.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertArrayEquals(APK, Files.readAllBytes(apk().toPath()));
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The file is named after versionCode 2 and handed out through the app's FileProvider
        // authority.
        assertEquals("content://net.melrator.aicompanion.fileprovider/updates/AICompanion-2.apk",
                install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void upgradeReusesAGoodFileAndStopsOnEachCheckedError() throws Exception {
        Launch.allowInstalls(true);
        // 已下载且 SHA-256 相符：不再请求，直接安装
        apk().getParentFile().mkdirs();
        Files.write(apk().toPath(), APK);
        upgrade(String.format(UPDATE, "/AICompanion.apk", SHA));
        assertNull(hits.get("/download/AICompanion.apk"));
        assertEquals(Intent.ACTION_VIEW, started().getAction());

        files.put("/download/AICompanion.apk", APK);
        // Case 2: an all-zero digest never matches, so the downloaded file must be deleted.
        upgrade(String.format(UPDATE, "/AICompanion.apk", "0".repeat(64)));
        assertEquals("下载文件校验失败（SHA-256 不匹配），已删除，请重试",
                ShadowToast.getTextOfLatestToast());
        assertFalse(apk().exists());

        // Case 2 requested the APK, so the count is cleared before checking that case 3 makes no
        // request.
        hits.clear();
        upgrade("{\"versionCode\": 2, \"url\": \"" + BASE + "AICompanion.apk\"}");
        assertEquals("下载地址不是 HTTPS 且未提供 SHA-256，已取消升级",
                ShadowToast.getTextOfLatestToast());
        assertNull(hits.get("/download/AICompanion.apk"));

        upgrade(String.format(UPDATE, "/missing.apk", SHA));
        assertEquals("下载失败（HTTP 404）", ShadowToast.getTextOfLatestToast());

        files.put("/download/short.apk", APK);
        upgrade(String.format(UPDATE, "/short.apk", SHA));
        assertEquals("升级失败：下载不完整（3/4 字节）", ShadowToast.getTextOfLatestToast());
        assertNull(started());
    }

    @Test
    public void installNotAllowedOpensTheUnknownAppsSettings() {
        // allowInstalls is not called here, so the app must send the user to the settings screen
        // instead of installing.
        files.put("/download/AICompanion.apk", APK);
        upgrade(String.format(UPDATE, "/AICompanion.apk", SHA));
        assertEquals("请先在设置中允许\"安装未知应用\"，返回后重新点「立即升级」",
                ShadowToast.getTextOfLatestToast());
        Intent settings = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:net.melrator.aicompanion", settings.getDataString());
    }
}
