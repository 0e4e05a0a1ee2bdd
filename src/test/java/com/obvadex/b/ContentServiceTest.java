package com.obvadex.b;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.drarino.localserver.LocalServer;
import com.obvadex.b.main.DownLoadInterface;
import com.obvadex.morethreads.db.FileInfoTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The ad library's content service downloads an app package in ranged blocks that run side by
 * side, and reports the finished file; a package the server does not have is cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LocalServer server;
    private ContentService service;
    private final List<String> events = new ArrayList<>();
    private FileInfoTable finished;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.start();
        DnGlobal.path = folder.getRoot().getAbsolutePath();
        service = Robolectric.buildService(ContentService.class).create().get();
        service.setDownLoadInterface(new DownLoadInterface() {
            @Override
            public void downStart(FileInfoTable fileInfo) {
                events.add("start");
            }

            @Override
            public void downProcess(FileInfoTable fileInfo) {
            }

            @Override
            public void downComplete(FileInfoTable fileInfo) {
                events.add("complete");
                finished = fileInfo;
            }

            @Override
            public void downCancel(FileInfoTable fileInfo) {
                events.add("cancel");
            }

            @Override
            public void downError(FileInfoTable fileInfo) {
                events.add("error");
            }
        });
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void waitFor(String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!events.contains(event) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void packageIsDownloadedInBlocksAndReported() throws Exception {
        byte[] apk = new byte[100003];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i % 251);
        }
        server.put("/apps/reader.apk", apk);
        String url = server.url("/apps/reader.apk");

        service.addTask(new FileInfoTable(url, 0L, 0L));
        waitFor("complete");

        assertEquals("start", events.get(0));
        assertTrue(events.contains("complete"));
        assertNotNull(finished);
        assertEquals(apk.length, finished.getLength());
        File saved = new File(DnGlobal.path, finished.getFileName());
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void missingPackageIsCancelled() throws Exception {
        service.addTask(new FileInfoTable(server.url("/apps/none.apk"), 0L, 0L));
        waitFor("cancel");

        assertEquals("cancel", events.get(events.size() - 1));
        assertTrue(!events.contains("complete"));
    }

    @Test
    public void downloadedPackageOpensTheInstaller() throws Exception {
        // Packages go to shared storage, where the app's file provider can hand them to the installer.
        File dir = new File(Environment.getExternalStorageDirectory(), "obvadex");
        dir.mkdirs();
        DnGlobal.path = dir.getAbsolutePath();
        server.put("/apps/game.apk", new byte[1200000]);

        service.addTask(new FileInfoTable(server.url("/apps/game.apk"), 0L, 0L));
        waitFor("complete");

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }
}
