/*
 * Exposes a JavaScript bridge that lets the WebView page download an APK on a background thread,
 * verify it against a caller-supplied SHA-256, and hand it to the system package installer.
 * Progress, errors and phase changes flow back to the page as 'sc-apk-progress' DOM events through
 * emitEvent, dispatched on the UI thread. lastDownloadedApk is set only after a download passes
 * its hash check and rename, so installDownloadedApk has nothing to install before that. When
 * install permission is missing, triggerInstall sets waitingPermissionResult, and onHostResume,
 * when the host calls it, resumes installation once permission is granted.
 */
package com.elroro.teacher;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * APK 安装桥：
 * - startDownload: 后台下载到 cacheDir 并校验 sha256，期间推送 sc-apk-progress
 * - installDownloadedApk: 唤起系统安装器
 * - cancelDownload: 取消下载
 */
public class InAppUpdaterBridge {
    private final AppCompatActivity activity;
    private final WebView webView;
    /**
     * Set by startDownload and cleared in the worker's finally block; a startDownload call while
     * this is true returns without doing anything.
     */
    private volatile boolean downloading = false;
    /**
     * Written by cancelDownload and polled by the worker between reads; reset at the start of each
     * download.
     */
    private volatile boolean cancelled = false;
    /**
     * True from a need_permission event until the next install attempt that has permission;
     * onHostResume acts only while it is set.
     */
    private volatile boolean waitingPermissionResult = false;
    /**
     * Stays null until the first download passes its hash check and rename.
     */
    private volatile File lastDownloadedApk = null;

    /**
     * Download URLs must begin with this prefix and contain ".apk" before any network work starts.
     */
    private static final String ALLOWED_PREFIX = "https://updates.example/study-checkin/releases/study-checkin-teacher-";
    /**
     * Combined with the sanitized version name, so version "1.2.3" gives
     * study-checkin-teacher-v1.2.3.apk and the staging file study-checkin-teacher-v1.2.3.apk.part.
     */
    private static final String FILE_PREFIX = "study-checkin-teacher-v";

    public InAppUpdaterBridge(AppCompatActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public boolean isAvailable() {
        return true;
    }

    @JavascriptInterface
    public void startDownload(String downloadUrl, String sha256, String versionName) {
        if (downloading) {
            return;
        }

        if (downloadUrl == null || !downloadUrl.startsWith(ALLOWED_PREFIX) || !downloadUrl.contains(".apk")) {
            emitEvent("{\"phase\":\"error\",\"message\":\"版本隔离拦截：非法安装包地址\"}");
            return;
        }

        // Null becomes empty, which fails the 64-hex-digit check below, so a hash is mandatory.
        final String expectedSha256 = sha256 != null ? sha256.trim() : "";
        if (!expectedSha256.matches("[0-9A-Fa-f]{64}")) {
            emitEvent("{\"phase\":\"error\",\"message\":\"安装包校验值缺失或格式错误\"}");
            return;
        }

        // The flags are set before the thread starts, so a second call arriving after this point
        // sees downloading and returns.
        downloading = true;
        cancelled = false;
        emitEvent("{\"phase\":\"downloading\",\"percent\":0,\"receivedBytes\":0,\"totalBytes\":0}");

        new Thread(() -> {
            File partFile = null;
            HttpURLConnection conn = null;
            try {
                File dir = new File(activity.getCacheDir(), "updates");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // 清理旧的安装包
                File[] files = dir.listFiles();
                // Every file in the updates directory is removed, including an earlier APK that
                // lastDownloadedApk may still point to.
                if (files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }

                // Characters other than letters, digits, dot, underscore and hyphen are stripped,
                // e.g. "v2/1 beta" becomes "v21beta"; a null version uses "latest".
                String safeVersion = (versionName != null ? versionName : "latest").replaceAll("[^0-9A-Za-z._-]", "");
                partFile = new File(dir, FILE_PREFIX + safeVersion + ".apk.part");
                File apkFile = new File(dir, FILE_PREFIX + safeVersion + ".apk");

                String url = downloadUrl;
                int redirectCount = 0;
                // Up to five 3xx responses are followed by hand through the Location header, and a
                // missing Location aborts; after five, the last 3xx connection leaves the loop and
                // fails the 200 check below.
                while (redirectCount < 5) {
                    URL u = new URL(url);
                    conn = (HttpURLConnection) u.openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setInstanceFollowRedirects(false);
                    conn.connect();
                    int code = conn.getResponseCode();
                    if (code >= 300 && code < 400) {
                        String location = conn.getHeaderField("Location");
                        conn.disconnect();
                        if (location == null || location.isEmpty()) {
                            throw new RuntimeException("下载重定向地址无效");
                        }
                        url = location;
                        redirectCount += 1;
                        continue;
                    }
                    break;
                }
                // Only a 200 response proceeds; any other final status becomes an error event
                // carrying the code.
                if (conn == null || conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new RuntimeException("安装包下载失败（HTTP " + (conn != null ? conn.getResponseCode() : 0) + "）");
                }

                // This is -1 when the server sends no length; percent then stays 0 and totalBytes
                // is reported as 0.
                long totalBytes = conn.getContentLengthLong();
                long receivedBytes = 0;
                long lastProgressAt = 0;
                // Bytes are hashed as they are written, so the file needs no second read.
                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                try (InputStream in = conn.getInputStream();
                     FileOutputStream out = new FileOutputStream(partFile)) {
                    byte[] buffer = new byte[32768];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        // Cancellation is seen only after a read returns; a stalled read ends at
                        // the 30 s timeout, and the catch block then reports cancelled.
                        if (cancelled) {
                            partFile.delete();
                            emitEvent("{\"phase\":\"cancelled\"}");
                            return;
                        }
                        out.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        receivedBytes += read;
                        // 进度事件节流
                        long now = System.currentTimeMillis();
                        if (now - lastProgressAt >= 120) {
                            lastProgressAt = now;
                            // Capped at 99 so 100 appears only after verification; e.g. 5,000,000
                            // of 10,000,000 bytes gives 50.
                            int percent = totalBytes > 0
                                ? (int) Math.min(99, 100 * receivedBytes / totalBytes)
                                : 0;
                            emitEvent(String.format(Locale.US,
                                "{\"phase\":\"downloading\",\"percent\":%d,\"receivedBytes\":%d,\"totalBytes\":%d}",
                                percent, receivedBytes, Math.max(0, totalBytes)));
                        }
                    }
                    out.flush();
                }

                // The digest is rendered as lowercase hex and compared case-insensitively, so an
                // uppercase expected hash also matches.
                byte[] hashBytes = digest.digest();
                StringBuilder sb = new StringBuilder(64);
                for (byte b : hashBytes) {
                    sb.append(String.format(Locale.US, "%02x", b));
                }
                if (!sb.toString().equalsIgnoreCase(expectedSha256)) {
                    partFile.delete();
                    emitEvent("{\"phase\":\"error\",\"message\":\"安装包完整性校验未通过，请重试\"}");
                    return;
                }

                // An existing target is deleted first because renameTo can fail when the
                // destination exists.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                if (!partFile.renameTo(apkFile)) {
                    throw new RuntimeException("保存安装包文件失败");
                }
                // Assigned only after verification and rename, so installDownloadedApk can only
                // pick up a checked file.
                lastDownloadedApk = apkFile;

                // When the length was unknown, totalBytes falls back to the number of bytes
                // received.
                emitEvent(String.format(Locale.US,
                    "{\"phase\":\"downloaded\",\"percent\":100,\"receivedBytes\":%d,\"totalBytes\":%d}",
                    receivedBytes, totalBytes > 0 ? totalBytes : receivedBytes));

                // Installation starts right away, with opening the permission page allowed.
                activity.runOnUiThread(() -> triggerInstall(apkFile, true));
            } catch (Exception e) {
                if (partFile != null && partFile.exists()) {
                    partFile.delete();
                }
                String msg = e.getMessage() != null ? e.getMessage() : "安装包下载异常";
                // An exception raised after cancelDownload is reported as cancelled rather than as
                // an error.
                if (cancelled) {
                    emitEvent("{\"phase\":\"cancelled\"}");
                } else {
                    emitEvent("{\"phase\":\"error\",\"message\":\"" + escapeJson(msg) + "\"}");
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
                // Reached on every exit path, including cancellation and hash failure, so a new
                // download can start.
                downloading = false;
            }
        }).start();
    }

    @JavascriptInterface
    public void cancelDownload() {
        // Only raises the flag; the worker deletes the partial file when it next checks.
        cancelled = true;
    }

    @JavascriptInterface
    public void installDownloadedApk() {
        // Read once into a local so the check and the install use the same file.
        File apk = lastDownloadedApk;
        if (apk == null || !apk.exists()) {
            emitEvent("{\"phase\":\"error\",\"message\":\"安装包文件不存在，请重新下载\"}");
            return;
        }
        activity.runOnUiThread(() -> triggerInstall(apk, true));
    }

    /**
     * 检查「安装未知来源」权限；允许则拉系统安装器，否则可选跳转到权限授权页并在 onHostResume 后自动续装。
     */
    private void triggerInstall(File apkFile, boolean allowOpenPermissionPage) {
        // From Android 8.0 the user must grant this app permission to install unknown apps;
        // earlier versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            waitingPermissionResult = true;
            emitEvent("{\"phase\":\"need_permission\",\"percent\":100,\"message\":\"请先允许「安装未知应用」权限，返回后将自动开始安装\"}");
            if (allowOpenPermissionPage) {
                try {
                    // Opens this app's unknown-sources settings page; if that fails, the app
                    // details screen opens instead.
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception ignored) {
                    Intent fallback = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivity(fallback);
                }
            }
            return;
        }

        waitingPermissionResult = false;
        try {
            // The authority must match a FileProvider declared as packageName + ".fileprovider";
            // if it does not, the exception becomes an error event.
            Uri uri = FileProvider.getUriForFile(activity,
                activity.getPackageName() + ".fileprovider", apkFile);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            // The installer gets temporary read access to the content URI.
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(install);
            emitEvent("{\"phase\":\"installing\",\"percent\":100}");
        } catch (Exception e) {
            String msg = e.getMessage() != null ? e.getMessage() : "调起系统安装器失败";
            emitEvent("{\"phase\":\"error\",\"message\":\"" + escapeJson(msg) + "\"}");
        }
    }

    /**
     * 宿主恢复时调用：若正在等待授权且已获权限，则自动续装。
     */
    public void onHostResume() {
        File apk = lastDownloadedApk;
        // Does nothing unless a permission prompt is pending and the APK still exists.
        if (!waitingPermissionResult || apk == null || !apk.exists()) {
            return;
        }
        // Without permission it stays in the waiting state, so a later resume can try again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            && !activity.getPackageManager().canRequestPackageInstalls()) {
            return;
        }
        waitingPermissionResult = false;
        // Passing false means this path never reopens the settings page.
        triggerInstall(apk, false);
    }

    private void emitEvent(String detailJson) {
        if (webView == null) return;
        // detailJson is inserted as a JavaScript object literal, so callers must pass well-formed
        // JSON.
        String js = "window.dispatchEvent(new CustomEvent('sc-apk-progress',{detail:" + detailJson + "}));";
        // evaluateJavascript runs on the UI thread, so calls from the worker are posted there.
        activity.runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    private static String escapeJson(String s) {
        // Backslashes are escaped first so the backslashes added by the quote escapes are not
        // doubled.
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ").replace("\r", " ");
    }
}
