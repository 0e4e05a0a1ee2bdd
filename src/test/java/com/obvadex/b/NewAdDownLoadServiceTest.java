package com.obvadex.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.drarino.localserver.LocalServer;
import com.obvadex.b.main.DownLoadInterface;
import com.obvadex.morethreads.db.FileInfoTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad library's new-ad download service saves the package, reports it and opens the
 * installer; a failed download opens nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class NewAdDownLoadServiceTest {
    private LocalServer server;
    private NewAdDownLoadService service;
    private final List<FileInfoTable> completed = new ArrayList<>();
    private final DownLoadInterface listener = new DownLoadInterface() {
        @Override
        public void downStart(FileInfoTable fileInfo) {
        }

        @Override
        public void downProcess(FileInfoTable fileInfo) {
        }

        @Override
        public void downComplete(FileInfoTable fileInfo) {
            completed.add(fileInfo);
        }

        @Override
        public void downCancel(FileInfoTable fileInfo) {
        }

        @Override
        public void downError(FileInfoTable fileInfo) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.start();
        // Packages go to shared storage, where the app's file provider can hand them to the installer.
        File dir = new File(Environment.getExternalStorageDirectory(), "obvadex");
        dir.mkdirs();
        DnGlobal.path = dir.getAbsolutePath();
        service = Robolectric.buildService(NewAdDownLoadService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitUntilIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (service.downloadTask != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void downloadedPackageIsReportedAndInstalled() throws Exception {
        byte[] apk = new byte[30000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i % 13);
        }
        server.put("/apps/news.apk", apk);

        service.download(server.url("/apps/news.apk"), "news.apk", listener);
        waitUntilIdle();

        assertArrayEquals(apk, Files.readAllBytes(new File(DnGlobal.path, "news.apk").toPath()));
        assertEquals(1, completed.size());
        assertEquals("news.apk", completed.get(0).getFileName());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void failedDownloadInstallsNothing() throws Exception {
        service.download(server.url("/apps/gone.apk"), "gone.apk", listener);
        waitUntilIdle();

        assertEquals(0, completed.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
