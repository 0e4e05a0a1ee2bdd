/*
 * A WebView that takes its client, chrome client and download listener from a WebViewCallbacks. It
 * resets that object's session before each loadUrl, loadData and reload call, so every navigation
 * starts fresh tracking. It also records in a static flag whether any instance has been touched,
 * and WebViewCallbacks attaches that flag to its listener reports.
 */
package com.bc.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.Map;

public class WeakWebView extends WebView {

    protected Context context;

    private WebViewCallbacks callbacks;

    /**
     * The flag is shared by all instances and never cleared here; once any instance is touched, it
     * stays true for the rest of the process.
     */
    static boolean touched = false;

    public WeakWebView(Context context) {
        super(context);

        init(context);
    }

    public WeakWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public WeakWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Only this constructor enables the vertical scrollbar; the other two constructors go
        // straight to init.
        setVerticalScrollBarEnabled(true);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!touched) {
                    touched = true;
                }
                // Returning false leaves the event to WebView, so scrolling and clicks work as
                // normal.
                return false;
            }
        });
    }

    /**
     * 注册事件回调。
     */
    public WeakWebView setCallbacks(WebViewCallbacks callbacks) {
        // Clearing the callbacks resets the old session and detaches all three handlers, so the
        // old object receives no further events.
        if (null != this.callbacks && null == callbacks){
            this.callbacks.resetSession();

            setWebViewClient(null);
            setWebChromeClient(null);
            setDownloadListener(null);

            this.callbacks = null;
        }

        this.callbacks = callbacks;

        if (null != this.callbacks) {
            // The handlers are read at this moment, so WebViewCallbacks.setDownloadListener must
            // be called before this to take effect.
            setWebViewClient(this.callbacks.getWebViewClient());
            setWebChromeClient(this.callbacks.getChromeClient());
            setDownloadListener(this.callbacks.getDownloadListener());
        }

        return this;
    }

    @Override
    public void loadData(String data, String mimeType, String encoding) {
        if (null != callbacks) {
            callbacks.resetSession();
        }
        super.loadData(data, mimeType, encoding);
    }

    @Override
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        if (null != callbacks) {
            callbacks.resetSession();
        }

        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    public void loadUrl(String url) {
        if (null != callbacks) {
            callbacks.resetSession();
        }

        super.loadUrl(url);
    }

    @Override
    public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
        if (null != callbacks) {
            callbacks.resetSession();
        }
        super.loadUrl(url, additionalHttpHeaders);
    }

    @Override
    public void reload() {
        if (null != callbacks) {
            callbacks.resetSession();
        }

        super.reload();
    }

}
