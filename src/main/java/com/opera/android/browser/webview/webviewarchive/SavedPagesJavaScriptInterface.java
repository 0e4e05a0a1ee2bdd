/*
 * Receives callbacks from the injected page script. saveHTML and saveResourceList store the page
 * markup and the resource URLs on the writer. notifyFinished posts the writer's save onto the
 * WebView's thread.
 */
package com.opera.android.browser.webview.webviewarchive;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.opera.android.JsInterface;

class SavedPagesJavaScriptInterface extends JsInterface {
    final WebViewArchiveWriterGingerbread writer;

    SavedPagesJavaScriptInterface(WebViewArchiveWriterGingerbread writer2, Context ctx) {
        writer = writer2;
    }

    @JavascriptInterface
    public void notifyFinished() {
        writer.getWebView().post(new Runnable() {
            @Override
            public void run() {
                writer.save();
            }
        });
    }

    @JavascriptInterface
    public void saveHTML(String html) {
        writer.html = html;
    }

    @JavascriptInterface
    public void saveResourceList(String json) {
        // Treats the JSON array as flat text, so ["a.png","b.css"] loses its quotes and outer
        // brackets and splits into a.png and b.css, while [] yields no URLs.
        String stripped = json.replace("\"", "");
        String inner = stripped.substring(1, stripped.length() - 1);
        writer.addResourceUrls(inner.isEmpty() ? new String[0] : inner.split(","));
    }
}
