/*
 * Runs UpdateService against a local UpdateServer that serves a temporary folder. It checks that a
 * build is announced only when it is newer, that a skipped build stays silent, and that a download
 * is queued for the given URL. Each check writes a new update.txt, starts the service once more
 * and waits for the fetch thread to log and broadcast. announced collects new-version broadcasts
 * from before the service is created.
 */
package com.welroza.yooolife.flexwarm;

import static com.welroza.yooolife.flexwarm.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private static final String NEW_VERSION = "com.welroza.yooolife.flexwarm.UpdateService.BROADCAST_NEW_VERSION";
    private static final String APK = "http://updates.example/app/flexwarm.apk";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    private ServiceController<UpdateService> service;
    private List<Intent> announced;
    private int checks = 0;

    @Before
    public void setUp() throws IOException {
        TestSupport.reset();
        Path app = folder.newFolder("app").toPath();
        // Puts a small file at app/flexwarm.apk in the served folder, the path of the APK URL.
        Files.write(app.resolve("flexwarm.apk"), new byte[]{'P', 'K', 3, 4});
        server = new UpdateServer(folder.getRoot().toPath());
        // Recorded after reset, so the receiver is on the LocalBroadcastManager the service will
        // use.
        announced = TestSupport.record(NEW_VERSION);
        service = Robolectric.buildService(UpdateService.class).create();
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** One update check against a remote description of this build; waits until it is handled. */
    private void check(int build) throws IOException, InterruptedException {
        // For build 2 this writes {"build":2,"version":"1.2","url":...}, the values
        // announcesANewerBuildOnly reads back from the broadcast extras.
        String json = "{\"build\":" + build + ",\"version\":\"1." + build + "\",\"url\":\"" + APK + "\"}";
        Files.write(folder.getRoot().toPath().resolve("app/update.txt"), json.getBytes(StandardCharsets.UTF_8));
        // checks counts starts and is also the start id; after n checks the UpdateService tag must
        // hold at least 2n log lines, which is how the end of this check is detected.
        service.startCommand(0, ++checks);
        final int expected = checks;
        waitFor(() -> ShadowLog.getLogsForTag("UpdateService").size() >= 2 * expected);
        // The broadcast follows the logs on the fetch thread.
        Thread.sleep(200);
        // Idling delivers the broadcast the fetch thread queued to the recorder.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void announcesANewerBuildOnly() throws Exception {
        check(1);
        assertEquals(0, announced.size());
        check(2);
        assertEquals(1, announced.size());
        assertEquals(2, announced.get(0).getIntExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_BUILD", 0));
        assertEquals("1.2", announced.get(0).getStringExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_VERSION"));
        assertEquals(APK, announced.get(0).getStringExtra("com.welroza.yooolife.flexwarm.UpdateService.EXTRA_URL"));
    }

    @Test
    public void aSkippedBuildStaysSilentAndADownloadIsEnqueued() throws Exception {
        check(3);
        UpdateService.UpdateBinder binder = (UpdateService.UpdateBinder) service.get().onBind(new Intent());
        // With build 3 marked as skipped, the second check of the same build adds no broadcast, so
        // only the first check's remains.
        binder.setBypassBuild(3);
        check(3);
        assertEquals(1, announced.size());

        binder.downloadApk(APK);
        // The service's own DownloadManager, whose shadow keeps the requests queued on it.
        DownloadManager downloads = (DownloadManager) service.get().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(APK, shadowOf(shadowOf(downloads).getRequest(0)).getUri().toString());
    }
}
