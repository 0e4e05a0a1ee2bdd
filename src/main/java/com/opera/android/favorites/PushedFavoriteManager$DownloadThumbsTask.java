package com.opera.android.favorites;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.ProxyUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Fetches thumbnails in order and publishes each result separately, then delivers the results on
 * the main thread when done.
 */
class PushedFavoriteManager$DownloadThumbsTask extends AsyncTask<PushedFavoriteManager$DownloadParam, PushedFavoriteManager$DownloadProgress, Void> {
    private AndroidHttpClient httpClient;
    private HttpGet httpGet;
    private HttpContext httpContext;

    /**
     * Up to 3 attempts, but only an IOException retries. A non-200 status or any other exception
     * ends the loop and returns null.
     */
    private byte[] fetchBytes(String url) {
        byte[] ret = null;

        for (int i = 0; i < 3; ++i) {
            InputStream is = null;

            try {
                this.httpGet.setURI(new URI(url));
                HttpResponse response = this.httpClient.execute(this.httpGet, this.httpContext);
                if (response.getStatusLine().getStatusCode() == 200) {
                    is = AndroidHttpClient.getUngzippedContent(response.getEntity());
                    ret = IOUtils.readBytes(is);
                } else if (response.getEntity() != null) {
                    response.getEntity().consumeContent();
                }
                break;
            } catch (IOException ignored) {
                // retry
            } catch (Exception e) {
                break;
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        return ret;
    }

    @Override
    protected Void doInBackground(PushedFavoriteManager$DownloadParam... params) {
        try {
            // The request, client settings and proxy are set up from the first URL; fetchBytes
            // then reuses the same HttpGet by changing its URI. An invalid first URL ends the task
            // with nothing published, and results are still delivered.
            this.httpGet = new HttpGet(params[0].url);
        } catch (IllegalArgumentException e) {
            return null;
        }

        try {
            this.httpClient = AndroidHttpClient.newInstance("Drarino Android Pushed Content");
            this.httpContext = new BasicHttpContext();
            HttpParams httpParams = this.httpGet.getParams();
            // 10000 ms for both connecting and reading.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
            HttpConnectionParams.setSoTimeout(httpParams, 10000);
            this.httpGet.setParams(httpParams);
            this.httpGet.setHeader("Connection", "Keep-Alive");
            AndroidHttpClient.modifyRequestToAcceptGzipResponse(this.httpGet);
            ProxyUtils.applyProxyToHttpClient(this.httpClient, SystemUtil.getApplicationContext(), this.httpGet.getURI());

            for (PushedFavoriteManager$DownloadParam param : params) {
                this.publishProgress(new PushedFavoriteManager$DownloadProgress[]{new PushedFavoriteManager$DownloadProgress(param.id, this.fetchBytes(param.url))});
            }
        } catch (Exception ignored) {
            // IGNORE
        } finally {
            this.httpClient.close();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Always runs, even when every fetch failed, so the waiting thread in
        // downloadThumbsAndWait is released.
        this.manager.deliverResults();
    }

    @Override
    protected void onProgressUpdate(PushedFavoriteManager$DownloadProgress... values) {
        assert values.length == 1;

        // A favorite whose thumbnail could not be fetched is dropped from the list handed to the
        // listener.
        if (values[0].data == null) {
            this.manager.removeById(values[0].id);
        } else {
            this.manager.thumbnails.put(values[0].id, values[0].data);
        }

    }

    final PushedFavoriteManager manager;

    PushedFavoriteManager$DownloadThumbsTask(PushedFavoriteManager manager) {
        super();
        this.manager = manager;
    }
}
