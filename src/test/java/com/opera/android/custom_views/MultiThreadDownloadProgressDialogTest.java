package com.opera.android.custom_views;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.opera.android.settings.SettingsManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.DownloadItem3;

@RunWith(RobolectricTestRunner.class)
public class MultiThreadDownloadProgressDialogTest {

    @Test
    public void dialogFollowsTheDownloadAndClosesWhenItCompletes() {
        SettingsManager.getInstance().init(RuntimeEnvironment.getApplication());
        DownloadItem3 item = new DownloadItem3(new File("/sdcard/Download/big.zip")) {
            @Override public String getSourceUrl() { return "http://127.0.0.1/big.zip"; }
            @Override public void start() { }
            @Override public void pause() { }
            @Override public void cancel() { }
            @Override public void remove() { }
            @Override public String getMimeType() { return null; }
            @Override public int getCategory() { return -1; }
            @Override protected void doStart() { }
            @Override protected void doPause() { }
        };
        item.setTotalSize(266 * 4096);
        item.setState(DownloadItem3.DownloadState.IN_PROGRESS);

        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        MultiThreadDownloadProgressDialog dialog = new MultiThreadDownloadProgressDialog(item);
        dialog.show(activity.getSupportFragmentManager(), "progress");
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(dialog.getDialog().isShowing());

        // Progress from two threads updates the open dialog.
        item.setRanges(new long[] { 4096, 8192 });
        item.setDownloadedBytes(12288);
        assertTrue(dialog.getDialog().isShowing());

        item.setState(DownloadItem3.DownloadState.COMPLETED);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
    }
}
