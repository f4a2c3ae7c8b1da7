/*
 * Drives InAppUpdaterBridge through MainActivity's WebView under Robolectric, against the HTTPS
 * server that UpdateServer.start runs over a temporary folder. Each test writes APK bytes into
 * that folder and calls a bridge method. It then pumps the main looper and reads the scripts the
 * bridge evaluates in the WebView until one carries the expected "phase". Setup clears
 * FileProvider's static root cache and denies install permission, so a finished download ends in
 * need_permission until a test grants it. Results are checked as files under the activity's cache
 * "updates" folder and as activities the shadow activity records.
 */
package com.elroro.teacher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import updates.UpdateServer;

/** Each job of the bridge, taken from MainActivity's WebView as the page takes it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class InAppUpdaterBridgeTest {
    private static final String RELEASES = "study-checkin/releases/";
    /**
     * The APK lies under RELEASES; errorPaths expects a URL with the same file name outside that
     * path to be rejected.
     */
    private static final String URL = "https://updates.example/" + RELEASES + "study-checkin-teacher-1.2.3.apk";

    @Rule public TemporaryFolder served = new TemporaryFolder();
    private HttpsServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView webView;
    private InAppUpdaterBridge bridge;
    private final List<String> events = new ArrayList<>();
    private String seen;

    @Before
    public void launch() throws Exception {
        // Robolectric keeps both across tests: the permission flag, and FileProvider's roots of the last test's cache dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // The server's folder is the temporary folder, so a file written by serve is answered at
        // the same relative path.
        server = UpdateServer.start(served.getRoot().toPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Set after setup, so every download in these tests first ends in need_permission.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        webView = shadowOf((WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        // The same object the page reaches as InAppUpdater, so direct calls here take the page's
        // path.
        bridge = (InAppUpdaterBridge) webView.getJavascriptInterface("InAppUpdater");
    }

    @After
    public void stop() {
        // Frees port 443, which the next test's server binds again.
        server.stop(0);
    }

    /** Writes the bytes to the stand-in's folder under the name and gives their SHA-256. */
    private String serve(String name, byte[] bytes) throws Exception {
        Path file = served.getRoot().toPath().resolve(RELEASES + name);
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format(Locale.US, "%02x", b));
        }
        return hex.toString();
    }

    /** Runs the main looper and collects each new evaluated script until one carries the phase. */
    private String await(String phase) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            String js = webView.getLastEvaluatedJavascript();
            // Compares by reference, not equals, so a later script with the same text still counts
            // when it is a different String object.
            if (js != null && js != seen) {
                seen = js;
                events.add(js);
                // Matches the raw JSON text, so the test relies on the exact "phase":"name"
                // spelling with no spaces.
                if (js.contains("\"phase\":\"" + phase + "\"")) {
                    return js;
                }
            }
            // An idle looper waits 5 ms so the download's worker can post more work, while queued
            // tasks run one at a time so each evaluated script can be seen before the next
            // replaces it.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
        // After 20 seconds the failure lists every script collected so far in this test.
        throw new AssertionError("no " + phase + " event in " + events);
    }

    /** Calls startDownload until the bridge takes it: the worker of an ended download may still be closing. */
    private void start(String url, String sha256) throws Exception {
        String before = webView.getLastEvaluatedJavascript();
        // Retries while the last script is still the same object, at most 500 times about 10 ms
        // apart, roughly 5 seconds. If nothing changes, it returns silently and the next await
        // fails.
        for (int i = 0; i < 500 && webView.getLastEvaluatedJavascript() == before; i++) {
            bridge.startDownload(url, sha256, "1.2.3");
            Thread.sleep(i == 0 ? 0 : 10);
        }
    }

    private File updates(String name) {
        // updates("") is the folder itself.
        return new File(activity.getCacheDir(), "updates/" + name);
    }

    private void download(byte[] apk) throws Exception {
        start(URL, serve("study-checkin-teacher-1.2.3.apk", apk));
        await("need_permission");
    }

    private void assertInstallIntent() {
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().startsWith("content://com.elroro.teacher.fileprovider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void isAvailable() {
        assertTrue(bridge.isAvailable());
    }

    @Test
    public void downloadVerifiesSavesAndAsksForInstallPermission() throws Exception {
        start(URL, serve("study-checkin-teacher-1.2.3.apk", new byte[300000]));
        await("downloading");
        assertTrue(await("downloaded").contains("\"percent\":100,\"receivedBytes\":300000,\"totalBytes\":300000"));
        await("need_permission");

        // The saved name puts a "v" before the version, unlike the served name, and the expected
        // 300000 bytes also appear in the downloaded event checked above.
        assertEquals(300000, updates("study-checkin-teacher-v1.2.3.apk").length());
        assertFalse(updates("study-checkin-teacher-v1.2.3.apk.part").exists());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        // The settings intent names this app's own package.
        assertEquals("package:com.elroro.teacher", settings.getDataString());
    }

    @Test
    public void grantedPermissionInstallsOnResume() throws Exception {
        download(new byte[1000]);
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        // Pausing and resuming runs MainActivity.onResume, which calls onHostResume. With
        // permission now granted, the test expects installing.
        controller.pause().resume();
        await("installing");
        assertInstallIntent();
    }

    @Test
    public void installDownloadedApk() throws Exception {
        bridge.installDownloadedApk();
        // Before any download the bridge is expected to report an error and start no activity.
        assertTrue(await("error").contains("安装包文件不存在"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        download(new byte[1000]);
        // Discards the settings intent so the next started activity read is the install intent.
        shadowOf(activity).getNextStartedActivity();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.installDownloadedApk();
        await("installing");
        assertInstallIntent();
    }

    @Test
    public void cancelDownload() throws Exception {
        start(URL, serve("study-checkin-teacher-1.2.3.apk", new byte[4000000]));
        bridge.cancelDownload();
        await("cancelled");
        // After cancelling, neither the partial nor the final file may remain.
        assertFalse(updates("study-checkin-teacher-v1.2.3.apk.part").exists());
        assertFalse(updates("study-checkin-teacher-v1.2.3.apk").exists());
    }

    @Test
    public void errorPaths() throws Exception {
        String hash = serve("study-checkin-teacher-1.2.3.apk", new byte[1000]);
        start("https://updates.example/other/study-checkin-teacher-1.2.3.apk", hash);
        assertTrue(await("error").contains("非法安装包地址"));
        start(URL, null);
        // A missing hash and a six-character one are both expected to fail the same format check.
        assertTrue(await("error").contains("校验值缺失或格式错误"));
        start(URL, "abc123");
        assertTrue(await("error").contains("校验值缺失或格式错误"));
        // File.list gives null when the folder does not exist, so none of the three rejected
        // starts created it.
        assertNull(updates("").list());

        start(URL.replace("1.2.3", "9.9.9"), hash);
        assertTrue(await("error").contains("HTTP 404"));

        // A well-formed 64-digit value that is not the served file's hash.
        start(URL, "0".repeat(64));
        assertTrue(await("error").contains("完整性校验未通过"));
        // The folder now exists but is empty, so the download that failed the check left no file.
        assertEquals(0, updates("").list().length);
    }

    @Test
    public void redirectsAreFollowedByHandUpToTheFifth() throws Exception {
        String hash = serve("study-checkin-teacher-1.2.3.apk", new byte[1000]);
        // .../study-checkin-teacher-hop.apk/N answers 302 to .../N-1, and .../0 to the APK: N + 1 redirects.
        String hops = "/" + RELEASES + "study-checkin-teacher-hop.apk/";
        server.createContext(hops, exchange -> {
            // Reads N from the path after the hop prefix, e.g. ".../hop.apk/3" gives 3.
            int n = Integer.parseInt(exchange.getRequestURI().getPath().substring(hops.length()));
            exchange.getResponseHeaders().set("Location", n == 0 ? URL : "https://updates.example" + hops + (n - 1));
            // Length -1 sends the 302 with no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });

        // Hop 3 answers 302 four times (3→2→1→0→URL), so the fifth request fetches the APK and the
        // download completes.
        start("https://updates.example" + hops + "3", hash);
        await("downloaded");
        await("need_permission");

        start("https://updates.example" + hops + "4", hash);
        // Hop 4 makes five redirects, so the fifth response is still a 302, and the bridge is
        // expected to report it as an HTTP error.
        assertTrue(await("error").contains("HTTP 302"));
    }
}
