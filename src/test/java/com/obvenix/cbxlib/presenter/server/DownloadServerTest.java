package com.obvenix.cbxlib.presenter.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.drarino.localserver.LocalServer;
import com.obvenix.cbxlib.common.AdConstants;
import com.obvenix.cbxlib.net.client.HttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The ad library's download service: a download intent saves the app package and announces it;
 * a failed download announces nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadServerTest {
    private LocalServer server;
    private final List<String> announced = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        server.start();
        IntentFilter filter = new IntentFilter();
        filter.addAction(AdConstants.ACTION_DOWNLOAD_FINISHED);
        filter.addAction(AdConstants.ACTION_SILENT_DOWNLOAD_FINISHED);
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ServiceController<DownloadServer> download(String action, String url) throws Exception {
        Intent intent = new Intent(action);
        intent.putExtra(AdConstants.EXTRA_URL, url);
        intent.putExtra(AdConstants.EXTRA_TITLE, "game");
        ServiceController<DownloadServer> controller = Robolectric.buildService(DownloadServer.class, intent);
        controller.create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 10000;
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        } while (HttpClient.getInstance().isDownloading() && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void downloadSavesThePackageAndAnnouncesIt() throws Exception {
        byte[] apk = new byte[20000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 7);
        }
        server.put("/apps/game.apk", apk);

        ServiceController<DownloadServer> controller = download(AdConstants.ACTION_DOWNLOAD, server.url("/apps/game.apk"));

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "game.apk");
        assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
        assertEquals(1, announced.size());
        assertEquals(AdConstants.ACTION_DOWNLOAD_FINISHED, announced.get(0));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void silentDownloadAnnouncesTheSilentAction() throws Exception {
        server.put("/apps/quiet.apk", new byte[] {1, 2, 3});

        download(AdConstants.ACTION_SILENT_DOWNLOAD, server.url("/apps/quiet.apk"));

        assertEquals(1, announced.size());
        assertEquals(AdConstants.ACTION_SILENT_DOWNLOAD_FINISHED, announced.get(0));
    }

    @Test
    public void missingPackageIsNotAnnounced() throws Exception {
        ServiceController<DownloadServer> controller = download(AdConstants.ACTION_DOWNLOAD, server.url("/apps/none.apk"));

        assertTrue(announced.isEmpty());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "none.apk").exists());
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
    }
}
