/*
 * Keeps the app current by reading a remote JSON manifest, asking the user to upgrade when it
 * lists a higher version code, downloading the APK and handing it to the system installer.
 * checkForUpdate does the network fetch on the caller's thread and posts the dialog to the UI
 * thread. The upgrade button starts a worker thread in startUpgrade, which reuses a cached APK
 * whose SHA-256 matches or else calls download, then checks the hash and calls install. The
 * activity and a private SharedPreferences file, which remembers refused version codes, are shared
 * by all steps.
 */
package net.melrator.aicompanion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * 简易自更新器。
 *
 * <p>流程：
 * <ol>
 *   <li>在后台线程请求服务器上的 {@code app-update.json}。</li>
 *   <li>解析 {@code versionCode}，若大于当前安装的 versionCode，弹出升级对话框。</li>
 *   <li>用户点「立即升级」→ 下载 APK 到 App 专属目录。</li>
 *   <li>下载完成使用 FileProvider 触发系统安装界面。</li>
 * </ol>
 */
public class AppUpdater {

    // 服务器上的版本配置文件；系统属性 aic.update.manifest 可改指本机服务器。
    private static final String MANIFEST_URL = System.getProperty("aic.update.manifest",
            "https://updates.example/download/app-update.json");

    /**
     * Both timeouts apply to the manifest request and to the APK download.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 30_000;

    private static final String PREFS_NAME = "aic_updater";
    /**
     * The key is this prefix plus the offered version code, for example dismissed_vc_42, so
     * refusing one version still lets a later version prompt again.
     */
    private static final String KEY_DISMISSED_PREFIX = "dismissed_vc_";

    private final Activity activity;
    private final SharedPreferences prefs;

    public AppUpdater(Activity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** 检查更新（需在后台线程调用）；网络或解析失败时静默返回。 */
    public void checkForUpdate() {
        JSONObject manifest;
        try {
            // Any exception ends the check silently, including a body that is not valid JSON; a
            // non-200 reply arrives here as null.
            manifest = fetchManifest();
        } catch (Exception e) {
            // 静默失败：无网络、文件不存在都不打扰用户。
            return;
        }
        if (manifest == null) return;

        long newVc;
        try {
            // getLong throws when the field is missing or not numeric, and that also ends the
            // check without a prompt.
            newVc = manifest.getLong("versionCode");
        } catch (Exception e) {
            return;
        }
        // currentVersionCode gives -1 when the package lookup fails, so then any manifest code of
        // 0 or more counts as newer.
        long currentVc = currentVersionCode();
        if (newVc <= currentVc) return; // 已是最新

        boolean force = manifest.optBoolean("force", false);
        // A forced update ignores the stored refusal, so it prompts on every check until
        // installed.
        if (!force && prefs.getBoolean(KEY_DISMISSED_PREFIX + newVc, false)) {
            return; // 用户已选「稍后」，且不是强制升级
        }

        final String vName = manifest.optString("versionName",
                String.valueOf(newVc));
        final String notes = manifest.optString("releaseNotes", "");

        // The dialog must be built on the UI thread; the values it needs were read above on the
        // calling thread.
        activity.runOnUiThread(() -> {
            // The activity may have closed while the manifest was loading, and showing a dialog on
            // it then would fail.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            AlertDialog.Builder b = new AlertDialog.Builder(activity)
                    .setTitle("发现新版本 " + vName)
                    .setMessage(buildMessage(vName, notes, currentVc, newVc))
                    .setCancelable(!force)
                    .setPositiveButton("立即升级", (d, w) ->
                            startUpgrade(manifest, newVc, vName));
            // Only optional updates get a Later button that stores the refusal; forced ones offer
            // just Upgrade or Exit.
            if (!force) {
                b.setNegativeButton("稍后", (d, w) ->
                        prefs.edit().putBoolean(KEY_DISMISSED_PREFIX + newVc, true).apply());
            } else {
                b.setNeutralButton("退出", (d, w) -> activity.finish());
            }
            b.show();
        });
    }

    /**
     * For current 3, next 5 and name 1.2 the first line reads 当前版本 3 → 新版本 5（v1.2）, then the
     * trimmed notes if not blank, then the closing hint.
     */
    private static String buildMessage(String vName, String notes, long cur, long next) {
        StringBuilder sb = new StringBuilder();
        sb.append("当前版本 ").append(cur).append(" → 新版本 ").append(next);
        sb.append("（").append("v").append(vName).append("）");
        if (notes != null && !notes.trim().isEmpty()) {
            sb.append("\n\n").append(notes.trim());
        }
        sb.append("\n\n升级完成后重新打开 App 即可生效。");
        return sb.toString();
    }

    private void startUpgrade(JSONObject manifest, long newVc, String vName) {
        // Lowercased once here; an empty string means the manifest gave no hash.
        final String shaHex = manifest.optString("sha256", "").toLowerCase();
        new Thread(() -> {
            try {
                File apk = targetApk(newVc);
                // 已缓存同版本且 SHA 匹配 → 跳过下载
                if (!shaHex.isEmpty() && apk.exists() && matchesSha256(apk, shaHex)) {
                    install(apk);
                    return;
                }
                if (download(manifest, newVc, vName, apk)) {
                    // With no hash, matchesSha256 returns true, so the file is installed and the
                    // HTTPS-only rule in download is the only guard.
                    if (!matchesSha256(apk, shaHex)) {
                        toast("下载文件校验失败（SHA-256 不匹配），已删除，请重试");
                        apk.delete();
                        return;
                    }
                    install(apk);
                }
            } catch (Exception e) {
                // Errors from download, including the truncation check, end up here as a toast.
                toast("升级失败：" + e.getMessage());
            }
        }).start();
    }

    /**
     * Each version gets its own file name; when external app storage is unavailable the internal
     * files directory is used instead.
     */
    private File targetApk(long newVc) {
        File base = activity.getExternalFilesDir(null);
        File dir;
        if (base == null) {
            dir = new File(activity.getFilesDir(), "updates");
        } else {
            dir = new File(base, "updates");
        }
        dir.mkdirs();
        return new File(dir, "AICompanion-" + newVc + ".apk");
    }

    /** 下载到 {@code dest} 文件并报告进度，返回 true 表示成功。 */
    private boolean download(JSONObject manifest, long newVc, String vName, File dest)
            throws Exception {
        // A relative url replaces the last path segment of the manifest URL: a manifest at
        // a/b/app-update.json with url /x.apk gives a/b/x.apk; absolute URLs pass through
        // unchanged.
        String url = manifest.optString("url", "/AICompanion.apk");
        if (url.startsWith("/")) {
            // 以 "/" 开头：接在 manifest 所在目录之后
            url = MANIFEST_URL.substring(0, MANIFEST_URL.lastIndexOf('/') + 1) + url.substring(1);
        }

        URL target = new URL(url);
        // 未提供 sha256 时只接受 HTTPS 下载地址，由传输层保证 APK 完整性。
        if (manifest.optString("sha256", "").isEmpty()
                && !"https".equalsIgnoreCase(target.getProtocol())) {
            toast("下载地址不是 HTTPS 且未提供 SHA-256，已取消升级");
            return false;
        }

        HttpURLConnection conn = (HttpURLConnection) target.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "AICompanion-AppUpdater");

        int code = conn.getResponseCode();
        if (code != 200) {
            conn.disconnect();
            toast("下载失败（HTTP " + code + "）");
            return false;
        }
        // This is -1 when the server sends no length; then the percentage stays 0 and the length
        // check below is skipped.
        long total = conn.getContentLengthLong();
        int lastPct = -1;
        // A one-element array lets the UI-thread lambda store the dialog for the later dismiss.
        final AlertDialog[] progress = {null};
        ProgressBar pb = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        TextView tv = new TextView(activity);
        {
            LinearLayout wrap = new LinearLayout(activity);
            wrap.setOrientation(LinearLayout.VERTICAL);
            // Converts 32 dp to pixels using the screen density.
            int pad = (int) (activity.getResources().getDisplayMetrics().density * 32);
            wrap.setPadding(pad, pad, pad, pad);
            pb.setMax(100);
            tv.setText("0%");
            tv.setGravity(Gravity.CENTER);
            wrap.addView(pb);
            wrap.addView(tv);
            // 对话框须在 UI 线程创建
            activity.runOnUiThread(() -> progress[0] = new AlertDialog.Builder(activity)
                    .setTitle("正在下载 v" + vName)
                    .setView(wrap)
                    .setCancelable(false)
                    .show());
        }

        // Writing to a .part file keeps dest from ever holding a partial download.
        File tmp = new File(dest.getParentFile(), dest.getName() + ".part");
        long read = 0L;
        try (InputStream in = conn.getInputStream();
             FileOutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                read += n;
                // For 3,276,800 of 6,553,600 bytes this gives 50; only rising even values are
                // posted, so at most 51 UI updates happen.
                int pct = total > 0 ? (int) (read * 100 / total) : 0;
                if (pct > lastPct && pct % 2 == 0) {
                    lastPct = pct;
                    activity.runOnUiThread(() -> {
                        pb.setProgress(pct);
                        tv.setText(pct + "%");
                    });
                }
            }
            // 完整性校验：读取字节数与 Content-Length 一致，不一致视为下载截断失败。
            if (total > 0 && read != total) {
                throw new Exception("下载不完整（" + read + "/" + total + " 字节）");
            }
        } finally {
            conn.disconnect();
            // Runs on success and on failure, so the progress dialog never stays open after the
            // transfer ends.
            activity.runOnUiThread(() -> progress[0].dismiss());
        }

        // 先删旧文件再把 tmp 重命名为 dest；重命名失败则复制后删除 tmp。
        if (dest.exists()) dest.delete();
        // renameTo returns false instead of throwing, and then the bytes are copied to dest and
        // the .part file removed.
        if (!tmp.renameTo(dest)) {
            try (FileInputStream tin = new FileInputStream(tmp);
                 FileOutputStream tout = new FileOutputStream(dest)) {
                byte[] cbuf = new byte[64 * 1024];
                int cn;
                while ((cn = tin.read(cbuf)) > 0) {
                    tout.write(cbuf, 0, cn);
                }
            }
            tmp.delete();
        }
        return true;
    }

    private void install(File apk) {
        // Without the permission the user is sent to the settings page and must tap Upgrade again;
        // a cached file with a matching hash then skips the download.
        if (!canInstallPackages()) {
            activity.runOnUiThread(() -> {
                Toast.makeText(activity,
                        "请先在设置中允许\"安装未知应用\"，返回后重新点「立即升级」",
                        Toast.LENGTH_LONG).show();
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    activity.startActivity(intent);
                } catch (Exception ignored) {
                    toast("请到 设置 → 应用 → 安装未知应用 中允许本 App");
                }
            });
            return;
        }
        // The authority is the package name plus .fileprovider and must match the provider the app
        // declares.
        Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // Lets the installer read the content URI for this one request.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /** 问 PackageManager 是否允许本 App 安装未知应用。 */
    private boolean canInstallPackages() {
        // Before Android 8 there is no per-app install permission to ask for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        try {
            return activity.getPackageManager().canRequestPackageInstalls();
        } catch (Exception ignored) {
            return true; // 取不到时按允许处理，直接走安装流程
        }
    }

    private long currentVersionCode() {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo info = pm.getPackageInfo(activity.getPackageName(), 0);
            // The int version code is widened to long to compare with the manifest value.
            return info.versionCode;
        } catch (Exception e) {
            return -1L;
        }
    }

    /** 校验文件的 SHA-256；app-update.json 未提供 sha256 字段时不校验。 */
    private boolean matchesSha256(File f, String expectedHex) {
        if (expectedHex == null || expectedHex.isEmpty()) return true; // 未提供则跳过校验
        try {
            String actual = sha256Hex(f);
            return actual.equalsIgnoreCase(expectedHex);
        } catch (Exception e) {
            // A file that cannot be read counts as a mismatch.
            return false;
        }
    }

    private static String sha256Hex(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        byte[] buf = new byte[64 * 1024];
        try (FileInputStream fis = new FileInputStream(f)) {
            int n;
            while ((n = fis.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : md.digest()) {
            // Two lowercase hex digits per byte give the 64-character digest.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private JSONObject fetchManifest() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(MANIFEST_URL).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setRequestProperty("User-Agent", "AICompanion-AppUpdater");
        if (conn.getResponseCode() != 200) {
            conn.disconnect();
            return null;
        }
        try (InputStream in = conn.getInputStream()) {
            String s = readAll(in);
            // Drops a leading byte-order mark so the text begins with the JSON itself.
            if (s.startsWith("\ufeff")) s = s.substring(1); // 去 BOM
            return new JSONObject(s);
        } finally {
            conn.disconnect();
        }
    }

    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) bo.write(buf, 0, n);
        // The whole body is decoded as UTF-8 at once, after all bytes are read.
        return new String(bo.toByteArray(), "UTF-8");
    }

    /**
     * Posts to the UI thread so the worker threads can call it.
     */
    private void toast(String msg) {
        activity.runOnUiThread(() ->
                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show());
    }
}
