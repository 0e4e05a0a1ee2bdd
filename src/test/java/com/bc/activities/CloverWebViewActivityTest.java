package com.bc.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebSettings;

import com.bc.aidl.IWebViewListener;
import com.bc.loader.R;
import com.bc.utils.BundleUtil;
import com.bc.webview.WeakWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The ad landing page opens the URL its caller hands in through the binder extras, tells the
 * caller it is shown and which buttons are tapped, and reports the time shown when it closes.
 */
@RunWith(RobolectricTestRunner.class)
public class CloverWebViewActivityTest {
    private static final String LANDING = "https://landing.example/app.html";
    private final List<String> calls = new ArrayList<>();

    private Intent intent(boolean withListeners) {
        Bundle extras = new Bundle();
        extras.putString("uuid", "ad-1");
        if (withListeners) {
            BundleUtil.putBinder(extras, "binder_listener", new IWebViewListener.Stub() {
                @Override
                public String getUrl() {
                    return LANDING;
                }

                @Override
                public void requestDownload(String url) {
                    calls.add("download " + url);
                }

                @Override
                public void action(int actionType, Map params) {
                    calls.add("action " + actionType);
                }
            });
            BundleUtil.putBinder(extras, "binder_ad_action_listener", new RecordingAdActionListener(calls));
        }
        return new Intent(RuntimeEnvironment.getApplication(), CloverWebViewActivity.class).putExtras(extras);
    }

    private ActivityController<CloverWebViewActivity> open(boolean withListeners) {
        ActivityController<CloverWebViewActivity> controller =
                Robolectric.buildActivity(CloverWebViewActivity.class, intent(withListeners)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void opensTheCallersUrlAndReportsTheDetailPage() {
        CloverWebViewActivity activity = open(true).get();

        WeakWebView webView = activity.findViewById(R.id.web_view);
        assertEquals(LANDING, shadowOf(webView).getLastLoadedUrl());
        assertEquals("[detail]", calls.toString());
    }

    @Test
    public void closeButtonIsReportedAndCloses() {
        CloverWebViewActivity activity = open(true).get();

        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(calls.contains("button 10"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithoutHistoryIsReportedOnceAndCloses() {
        CloverWebViewActivity activity = open(true).get();

        activity.onBackPressed();
        activity.onBackPressed();
        assertEquals(1, calls.stream().filter("button 3"::equals).count());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingReportsTheTimeShown() {
        ActivityController<CloverWebViewActivity> controller = open(true);

        controller.pause().stop().destroy();
        assertTrue(calls.contains("time"));
    }

    @Test
    public void withoutTheCallerNothingIsLoaded() {
        CloverWebViewActivity activity = open(false).get();

        WeakWebView webView = activity.findViewById(R.id.web_view);
        assertNull(shadowOf(webView).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void aSecurePageLoadsNoScriptOverPlainHttp() {
        CloverWebViewActivity activity = open(true).get();

        WeakWebView webView = activity.findViewById(R.id.web_view);
        assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, webView.getSettings().getMixedContentMode());
    }
}
