package com.bc.activities.details;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.bc.activities.CloverDialogActivity;
import com.bc.activities.RecordingAdActionListener;
import com.bc.activities.details.widget.progressButton.ProgressButton;
import com.bc.aidl.AppDetails;
import com.bc.loader.R;
import com.bc.utils.BundleUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The app details screen of an ad: shows the offered app, reports what the user taps, and its
 * download button starts the download on Wi-Fi but asks first on mobile data.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDetailsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    private Intent intent(AppDetails details) {
        Bundle extras = new Bundle();
        BundleUtil.putBinder(extras, "binder_ad_action_listener", new RecordingAdActionListener(calls));
        Intent intent = new Intent(app, AppDetailsActivity.class).putExtras(extras);
        if (details != null) {
            intent.putExtra("intent_app_details", details);
            intent.putExtra("intent_ad_uuid", details.getUuid());
        }
        return intent;
    }

    private static AppDetails details(String uuid) {
        AppDetails details = new AppDetails();
        details.setUuid(uuid);
        details.setAppName("Reader");
        details.setCorpName("Example Corp");
        details.setIntroduction("Reads books aloud.");
        details.setPackageName("com.example.reader");
        details.setDownloadUrl("http://apps.example/reader.apk");
        details.setPkgSize(5347737);
        return details;
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private AppDetailsActivity open(AppDetails details) throws InterruptedException {
        AppDetailsActivity activity = Robolectric.buildActivity(AppDetailsActivity.class, intent(details)).setup().get();
        settle();
        return activity;
    }

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheAppAndReportsTheDetailPage() throws Exception {
        AppDetailsActivity activity = open(details("ad-1"));

        assertEquals("Reader", ((TextView) activity.findViewById(R.id.top_app_name)).getText().toString());
        assertEquals("Reads books aloud.", ((TextView) activity.findViewById(R.id.bcad_app_intro)).getText().toString());
        assertEquals("5.1MB", ((TextView) activity.findViewById(R.id.bcad_app_size)).getText().toString());
        assertTrue(calls.contains("detail"));

        activity.findViewById(R.id.bcad_expand_layout).performClick();
        activity.findViewById(R.id.bcad_expand_layout).performClick();
        assertTrue(calls.contains("button 4"));
        assertTrue(calls.contains("button 5"));
    }

    @Test
    public void downloadOnWifiStartsAtOnce() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        AppDetailsActivity activity = open(details("ad-2"));
        ProgressButton button = activity.findViewById(R.id.bcad_progress_button);

        button.performClick();
        settle();

        assertTrue(calls.contains("button 1"));
        assertTrue(calls.contains("pending"));
        assertEquals(app.getString(R.string.bcad_pending), button.getText().toString());
    }

    @Test
    public void downloadOnMobileDataAsksFirst() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        AppDetailsActivity activity = open(details("ad-3"));

        activity.findViewById(R.id.bcad_progress_button).performClick();
        settle();

        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertNotNull(prompt);
        assertEquals(CloverDialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue(!calls.contains("pending"));
    }

    @Test
    public void autoDownloadStartsByItself() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        AppDetails details = details("ad-4");
        details.setAutoDownload(true);
        details.setAutoDownloadDelayTime(0);

        open(details);

        assertTrue(calls.contains("auto"));
        assertTrue(calls.contains("pending"));
    }

    @Test
    public void backIsReportedAndCloses() throws Exception {
        AppDetailsActivity activity = open(details("ad-5"));

        activity.onBackPressed();
        assertTrue(calls.contains("button 3"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheAppTheFailureIsReported() throws Exception {
        open(null);

        assertTrue(calls.contains("failed"));
    }
}
