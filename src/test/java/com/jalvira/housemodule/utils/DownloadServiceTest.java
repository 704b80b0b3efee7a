/*
 * Robolectric tests of the house module's update check and of DownloadService's file downloads,
 * run against a MockWebServer that stands in as the house API domain. Each test takes the next
 * started service intent from the shadow application and hands it to onHandleIntent of the one
 * service instance built in setUp, so the service's work runs synchronously on the test thread.
 * Checks cover request lines and headers the server recorded, files left in the cache directories,
 * the pending-request list, and notifications held by the shadow NotificationManager.
 */
package com.jalvira.housemodule.utils;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.jalvira.yyhouse.AppTestBase;
import com.jalvira.yyhouse.view.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadServiceTest extends AppTestBase {

    /**
     * The Robolectric application; its cache directories hold the files the tests inspect.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh server; setUp starts it
     * and stopServer shuts it down.
     */
    private final MockWebServer server = new MockWebServer();
    private DownloadService service;
    private String url;
    private File dir;
    private File file;

    @Before
    public void setUp() throws IOException {
        server.start();
        // getHousePath appends /house/ to this domain, which is why the version request line reads
        // POST /house/checkVersion.go.
        HouseNetConfig.getInstance().setHttpDomain(domainOf(server));
        service = Robolectric.setupService(DownloadService.class);
        url = server.url("/files/data.txt").toString();
        dir = new File(app.getCacheDir(), "downloads");
        // Expected download name: the lowercase MD5 of the URL, an underscore, then the URL's last
        // path segment; the .tmp and trailing-underscore companions derive from it.
        file = new File(dir, Utils.getMd5(url, false) + "_data.txt");
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private void runStartedService() {
        // getNextStartedService removes the intent it returns, so each call runs the next one in
        // start order.
        service.onHandleIntent(shadowOf(app).getNextStartedService());
    }

    /**
     * Queues a request and runs it to completion at once.
     */
    private void download(DownloadService.Request request) {
        DownloadService.downloadFile(app, request);
        runStartedService();
    }

    private static MockResponse newVersion(String apkUrl) {
        // Names version 2.8.0, newer than the 2.7.2 the tested app sends, with the given APK URL.
        return new MockResponse().setBody("{\"code\":1,\"result\":{\"versionName\":\"2.8.0\",\"desc\":\"新版本\",\"url\":\"" + apkUrl + "\"}}");
    }

    private List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File f, String text) throws IOException {
        // Creates the directory first, so a test can plant partial files before any download has
        // run.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void versionCheckFromStartInstallsInFrontAndAnnouncesOnceADayBehind() throws Exception {
        String apkUrl = server.url("/files/app.apk").toString();
        // Replies are served in order: the version check first, then the APK body for the download
        // it triggers.
        server.enqueue(newVersion(apkUrl));
        server.enqueue(new MockResponse().setBody("APK"));
        ActivityController<MainActivity> main = startMain(null);
        // Launching main is expected to start the check, so its intent is the next started
        // service.
        Intent check = shadowOf(app).getNextStartedService();
        assertEquals("ACTION_CHECK_UPDATE", check.getAction());
        // One run both asks the server and, since the version is newer, downloads the APK in the
        // same call.
        service.onHandleIntent(check);
        RecordedRequest request = server.takeRequest();
        assertEquals("POST /house/checkVersion.go HTTP/1.1", request.getRequestLine());
        assertEquals("versionName=2.7.2", request.getBody().readUtf8());
        File apk = new File(app.getExternalCacheDir(), "apk/" + DownloadService.getDownloadFileNameByUrl(apkUrl));
        assertEquals("APK", read(apk));
        // While main is in front, the installer is started directly and no notification is posted.
        Intent install = nextStarted(next -> Intent.ACTION_VIEW.equals(next.getAction()));
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(notifications().isEmpty());

        // With main stopped the app is in the background, so a check is expected to notify instead
        // of installing.
        main.pause().stop();
        // Two checks on the same day: the first posts one notification, the second none; day
        // counts runs, not calendar days.
        for (int day = 0; day < 2; day++) {
            server.enqueue(newVersion(apkUrl));
            server.enqueue(new MockResponse().setBody("APK"));
            service.onHandleIntent(check);
            assertEquals(day == 0 ? 1 : 0, notifications().size());
            // Cleared so each round counts only its own notification.
            app.getSystemService(NotificationManager.class).cancelAll();
        }

        server.enqueue(newVersion(apkUrl));
        server.enqueue(new MockResponse().setBody("APK"));
        // The forced path runs on its own thread, so the test waits until a started service intent
        // appears before running it.
        Utils.checkVersionInfo(app, true);
        awaitMain(() -> shadowOf(app).peekNextStartedService() != null);
        runStartedService();
        // Behind, the finished download is announced by a notification that offers to install, not
        // by an install intent.
        assertEquals("已准备好安装包,点击安装", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void aReplyWithoutANewerVersionDownloadsNothing() {
        // Code 1 with an empty result carries no url, so only the check request is expected.
        server.enqueue(new MockResponse().setBody("{\"code\":1,\"result\":{}}"));
        DownloadService.checkUpdate(app);
        runStartedService();
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void downloadedFileKeepsItsTagsAndA304KeepsIt() throws Exception {
        List<File> done = new ArrayList<>();
        // doAfterDownload collects the file each finished run reports.
        DownloadService.Request request = new DownloadService.Request(url).dir(dir).doAfterDownload(done::add);
        server.enqueue(new MockResponse().setBody("hello").setHeader("ETag", "\"v1\"")
                .setHeader("Last-Modified", "Tue, 01 Dec 2026 00:00:00 GMT"));
        DownloadService.downloadFile(app, request);
        // Before the service runs, the queued request is listed as pending; running it empties the
        // list.
        assertEquals(Collections.singletonList(request), DownloadService.getPendingRequests());
        runStartedService();
        assertTrue(DownloadService.getPendingRequests().isEmpty());
        assertEquals("hello", read(file));
        assertEquals(Collections.singletonList(file), done);
        // Takes the first recorded request so the next takeRequest returns the revalidation.
        server.takeRequest();

        // A 304 must leave the file unchanged and still report it done, so done grows to two.
        server.enqueue(new MockResponse().setResponseCode(304));
        download(request);
        RecordedRequest again = server.takeRequest();
        // The second request sends the ETag and Last-Modified saved from the first reply as
        // validators.
        assertEquals("\"v1\"", again.getHeader("If-None-Match"));
        assertEquals("Tue, 01 Dec 2026 00:00:00 GMT", again.getHeader("If-Modified-Since"));
        assertEquals("hello", read(file));
        assertEquals(2, done.size());
    }

    @Test
    public void brokenOffDownloadResumesWithRangeAndA416StartsOver() throws Exception {
        File tmp = new File(file.getPath() + ".tmp");
        // Plants a partial download of three bytes and, in the companion file, the ETag it came
        // with.
        write(tmp, "hel");
        write(new File(file.getPath() + "_"), "\"v1\"\n");
        // A 206 with the remaining lo completes hel into hello.
        server.enqueue(new MockResponse().setResponseCode(206).setBody("lo").setHeader("ETag", "\"v1\""));
        download(new DownloadService.Request(url).dir(dir));
        RecordedRequest resumed = server.takeRequest();
        // The resume offset equals the .tmp length: 3 bytes held gives bytes=3-, and If-Range
        // sends the saved ETag.
        assertEquals("bytes=3-", resumed.getHeader("Range"));
        assertEquals("\"v1\"", resumed.getHeader("If-Range"));
        assertEquals("hello", read(file));
        // After completion no .tmp file remains beside the final file.
        assertFalse(tmp.exists());

        assertTrue(file.delete());
        write(tmp, "stale");
        // 416 rejects the range for the five stale bytes; the service is expected to discard them
        // and fetch the full body in a second request.
        server.enqueue(new MockResponse().setResponseCode(416));
        server.enqueue(new MockResponse().setBody("fresh"));
        download(new DownloadService.Request(url).dir(dir));
        assertEquals("fresh", read(file));
    }

    @Test
    public void refusedCheckLeavesNoFile() {
        server.enqueue(new MockResponse().setBody("hello"));
        // A checkFile that rejects the download means no final file may remain.
        download(new DownloadService.Request(url).dir(dir).checkFile(f -> false));
        assertFalse(file.exists());
    }

    @Test
    public void pauseStopsAQueuedOrRunningDownloadAndDeleteRemovesItsFiles() throws Exception {
        DownloadService.Request request = new DownloadService.Request(url).dir(dir);
        DownloadService.downloadFile(app, request);
        // Pausing a queued request succeeds once; a second pause and an unknown URL both return
        // false.
        assertTrue(DownloadService.pauseDownload(url));
        assertFalse(DownloadService.pauseDownload(url));
        assertFalse(DownloadService.pauseDownload(url + "/other"));
        runStartedService();
        // The paused intent is skipped when it runs, so the server sees no request.
        assertEquals(0, server.getRequestCount());

        // 64 KiB sent in 4 KiB chunks at 1 KiB per 100 ms, about 6.4 seconds, slow enough for a
        // pause to land mid-transfer.
        char[] body = new char[64 * 1024];
        Arrays.fill(body, 'x');
        server.enqueue(new MockResponse().setChunkedBody(new String(body), 4096)
                .throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        DownloadService.downloadFile(app, new DownloadService.Request(url).dir(dir));
        // Pauses from another thread once the server has the request, while runStartedService is
        // blocked in the transfer.
        new Thread(() -> {
            try {
                server.takeRequest();
            } catch (InterruptedException ignored) {
            }
            DownloadService.pauseDownload(url);
        }).start();
        runStartedService();
        assertFalse(file.exists());
        // Only part of the body reached the .tmp file, and no final file was made.
        assertTrue(new File(file.getPath() + ".tmp").length() < body.length);

        // Plants a finished file and a partial one, so deleteDownload is seen to remove both.
        write(file, "hello");
        write(new File(file.getPath() + ".tmp"), "he");
        DownloadService.deleteDownload(app, request);
        assertFalse(file.exists());
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void fileSizesAndNamesFollowTheirRules() {
        assertEquals("512.00B", Utils.formatFileSize(512, "0.00"));
        // Example: 1536 / 1024 = 1.5 formats as 1.50K; 3 GiB needs a long literal because it
        // exceeds int.
        assertEquals("1.50K", Utils.formatFileSize(1536, "0.00"));
        assertEquals("5.0M", Utils.formatFileSize(5 * 1024 * 1024, "0.0"));
        assertEquals("3G", Utils.formatFileSize(3L * 1024 * 1024 * 1024, "0"));
        assertEquals("900150983CD24FB0D6963F7D28E17F72", Utils.getMd5("abc", true));
        // A URL ending in a slash has no last segment, so the expected name is the bare lowercase
        // MD5.
        assertEquals(Utils.getMd5("http://h/dir/", false), DownloadService.getDownloadFileNameByUrl("http://h/dir/"));
    }
}
