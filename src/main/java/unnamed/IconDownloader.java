/*
 * Downloads a site icon as a PNG of a requested edge length into a local file, retrying failed
 * requests after a delay. The request URL is built from the page's host plus an MD5 of the rest of
 * the page URL. Different pages on one host therefore map to different icons, while a bare site
 * root maps to one icon per host.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.utilities.Check;
import com.opera.android.utilities.HttpRequester;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.base.ThreadUtils;

import java.io.File;
import java.util.Locale;

import org.apache.http.Header;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

public class IconDownloader {

    /**
     * Only one method is called per download: failure after the last try, or completion with a
     * non-empty file.
     */
    public interface DownloadCallback {
        void onDownloadFailed(int statusCode);

        void onDownloadComplete(File dstFile);
    }

    /**
     * numberOfTries counts retries, not attempts: IconLoader passes 2, giving up to three requests
     * 10 seconds apart. maxEdge must be positive; it becomes the file name of the requested image.
     */
    public static void download(String url, File dstFile, int maxEdge, int numberOfTries, DownloadCallback cb) {
        Check.isTrue(maxEdge > 0);
        HttpRequester.get(buildIconUrl(url, maxEdge), new FileAsyncHttpResponseHandler(dstFile) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable resp, File file) {
                // Each retry runs the full request again with one fewer try left; only the last
                // failure reaches the callback.
                if (numberOfTries > 0) {
                    ThreadUtils.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            download(url, dstFile, maxEdge, numberOfTries - 1, cb);
                        }
                    }, 10 * 1000);
                } else if (cb != null) {
                    cb.onDownloadFailed(statusCode);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File resp) {
                // A zero-length body calls neither callback method.
                if (resp.length() > 0 && cb != null) {
                    cb.onDownloadComplete(resp);
                }
            }
        });
    }

    private static String getUrlWithoutScheme(String url) {
        url = UrlUtils.normalizeUrl(UrlUtils.ensureHttpScheme(url));
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (("http".equals(scheme) || "https".equals(scheme))
                && (!TextUtils.isEmpty(uri.getPath()) && !"/".equals(uri.getPath())
                || !TextUtils.isEmpty(uri.getQuery())
                || !TextUtils.isEmpty(uri.getFragment()))) {
            int index = url.indexOf("://");
            if (index != -1) return url.substring(index + 1);
        }
        return "";
    }

    /**
     * The host is taken after redirect resolution and before the scheme is stripped. For example,
     * a page on host a.com at /x with maxEdge 96 yields base/a.com/<md5 of "//a.com/x">/96.png,
     * while a site root uses an empty middle segment.
     */
    private static String buildIconUrl(String url, int maxEdge) {
        url = DrarinoUrlUtils.resolveRedirectUrl(url, false);
        String host = UrlUtils.getLowerHost(url);
        url = getUrlWithoutScheme(url);
        if (!TextUtils.isEmpty(url)) {
            url = StringUtils.md5(url);
        } else url = "";
        return Uri.parse("http://icons.example/").buildUpon().appendPath(host).appendPath(url)
                .appendPath(String.format(Locale.US, "%d.png", maxEdge))
                .build().toString();
    }
}
