/*
 * Timer task that polls a server with a HEAD request keyed by the stored discover id and reads the
 * discover-update response header. Every outcome is routed through postUpdate, so the notification
 * changes on the web view's thread. A missing header gives null and any failure also posts null. A
 * value other than null or "0" shows the notification, and null or "0" hides it.
 */
package com.opera.android.discover;

import com.opera.android.utilities.ProxyUtils;

import java.net.URL;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;

class DrarinoDiscoverProvider$NewContentDetector extends TimerTask {
    final DrarinoDiscoverProvider provider;

    DrarinoDiscoverProvider$NewContentDetector(DrarinoDiscoverProvider paramDrarinoDiscoverProvider)
    {
        this.provider = paramDrarinoDiscoverProvider;
    }

    // Asks the server via a HEAD request whether new discover content exists.
    @Override
    public void run()
    {
        // Skips a tick while the page is loading, or before setupWebView has created the client.
        // No update is posted then, so the notification keeps its current state.
        if ((this.provider.webViewClient == null) || (this.provider.webViewClient.isLoading())) {
            return;
        }

        String noUpdate = null;
        String update;
        try {
            URL url = new URL("http://discover.app.example/info.do?obj=" + this.provider.discoverId);
            HttpHead head = new HttpHead(url.toURI());

            HttpClient client = new DefaultHttpClient();
            try {
                ProxyUtils.applyProxyToHttpClient(client, this.provider.context, head.getURI());

                Header header = client.execute(head).getFirstHeader("discover-update");
                update = header != null ? header.getValue() : noUpdate;
            } finally {
                // Releases the connection in every outcome, including when execute throws.
                client.getConnectionManager().shutdown();
            }
        } catch (Throwable localThrowable) {
            DrarinoDiscoverProvider.callPostUpdate(this.provider, null);
            return;
        }

        DrarinoDiscoverProvider.callPostUpdate(this.provider, update);
    }
}
