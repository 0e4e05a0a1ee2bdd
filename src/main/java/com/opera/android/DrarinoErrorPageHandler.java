/*
 * Replaces a failed page in a WebView with an error page built from a raw HTML template. The
 * template's placeholders are filled with a refresh interval and a list of link snippets from
 * ErrorPageLinkManager.
 */
package com.opera.android;

import android.webkit.WebView;

import com.opera.android.browser.webview.WebviewErrorPageEvent;
import com.opera.android.errorpage.ErrorPageItem;
import com.opera.android.errorpage.ErrorPageLinkManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.drarino.browser.R;

import java.io.Closeable;
import java.io.InputStream;
import java.util.List;

public class DrarinoErrorPageHandler {

    /**
     * Low-end devices get "5000" for ###interval### and items fetched with the same flag; other
     * devices get "10000". ###links### becomes the items' HTML, each in double quotes and joined
     * by commas, so items A and B give "A","B". Any failure while reading or filling the template
     * returns an empty string.
     */
    private String renderErrorPage(WebView webview) {
        InputStream in = null;
        try {
            in = webview.getResources().openRawResource(R.raw.error_page);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            boolean isLowPhone = DeviceInfoUtils.isLowPhone(webview.getContext().getApplicationContext());
            String content = new String(buffer);
            content = content.replace("###interval###", isLowPhone ? "5000" : "10000");
            List<ErrorPageItem> items = ErrorPageLinkManager.getInstance().getItems(isLowPhone);
            StringBuilder builder = new StringBuilder();
            boolean first = true;
            for (ErrorPageItem item : items) {
                if (first) {
                    builder.append("\"" + item.toHtml() + "\"");
                    first = false;
                } else {
                    builder.append(",\"" + item.toHtml() + "\"");
                }
            }
            content = content.replace("###links###", builder.toString());
            return content;
        } catch (Exception ignore) {
        } finally {
            IOUtils.closeQuietly(new Closeable[]{in});
        }
        return "";//can not read default html page.
    }

    /**
     * Clearing the old view may throw; that is ignored so the error page still loads. The failed
     * URL serves as both base URL and history URL, so relative links resolve against it and the
     * history entry shows that address.
     */
    public void handleErrorPage(WebviewErrorPageEvent event) {
        WebView webview = event.webView;
        try {
            webview.clearView();
        } catch (Exception ignore) {
        }
        webview.getSettings().setUseWideViewPort(false);

        webview.loadDataWithBaseURL(event.url, renderErrorPage(webview), "text/html", "utf-8", event
                .url);
    }
}
