/*
 * Shows a WebView that loads the first string of the "urlIntent" extra and intercepts each
 * navigation, handing non-web links to another installed app when one can handle them and loading
 * the rest in place. onCreate sets up the settings, the intercepting client and the close and back
 * buttons. UrlInterceptClient uses its activity reference to update titleView and call
 * launchExternalApp. Both the on-screen back button and the back key step back through WebView
 * history first, and only the on-screen button finishes the activity explicitly once history is
 * empty.
 */
package com.mob.adsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import com.mob.adsdk.R;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class WebViewActivity extends Activity {

    TextView titleView;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        Intent intent = getIntent();
        // A missing extra or an empty list leaves the page blank, since only index 0 is loaded
        // below.
        ArrayList<String> urlIntent = intent.getStringArrayListExtra("urlIntent");

        titleView = findViewById(R.id.tv_title);
        webView = findViewById(R.id.webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // The client reaches titleView and launchExternalApp through this activity, so it is set
        // after the views are found.
        webView.setWebViewClient(new UrlInterceptClient(this));

        if (urlIntent != null && urlIntent.size() > 0) {
            webView.loadUrl(urlIntent.get(0));
        }

        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });

    }

    private static final class UrlInterceptClient extends WebViewClient {

        private final WebViewActivity activity;

        private UrlInterceptClient(WebViewActivity activity) {
            this.activity = activity;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Because this method always returns true, the WebView never navigates on its own; the
            // page loads here via view.loadUrl only when no external app took the link.
            activity.titleView.setText(view.getTitle());
            boolean b = activity.launchExternalApp(url);
            if (!b) {
                view.loadUrl(url);
            }
            return true;
        }
    }

    final boolean launchExternalApp(String url) {
        try {
            boolean success = false;
            if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                String scheme = uri.getScheme();
                if (!TextUtils.isEmpty(host) && !TextUtils.isEmpty(scheme)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                    boolean canHandle = getPackageManager().queryIntentActivities(intent,
                            PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
                    if (canHandle) {
                        startActivity(intent);
                        success = true;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
            return success;
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key only while history exists; otherwise the default Activity handling
        // applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    // 隐藏webView网页的缩放按钮
    @SuppressWarnings("rawtypes")
    public void setZoomControlGone(View view) {
        // Uses reflection to put a controller with GONE zoom controls into WebView's private
        // "mZoomButtonsController" field; if that field is absent on the running platform, the
        // exception is only printed and nothing changes.
        Class classType;
        Field field;
        try {
            classType = WebView.class;
            field = classType.getDeclaredField("mZoomButtonsController");
            field.setAccessible(true);
            ZoomButtonsController mZoomButtonsController = new ZoomButtonsController(
                    view);
            mZoomButtonsController.getZoomControls().setVisibility(View.GONE);
            try {
                field.set(view, mZoomButtonsController);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }
}
