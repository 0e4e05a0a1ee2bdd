/*
 * Background HTTP helpers built on HttpURLConnection and AsyncTask's thread pool. Every request
 * opens its connection through openConnection, which asks selectProxy for an HTTP proxy from the
 * carrier settings or the default ProxySelector. UrlPreloadTask fetches URLs and discards their
 * bodies. HttpPostTask sends a JSON body and passes the response text to a StringCallback.
 * FileDownloader writes a GET response to a temp file, moves it into place and hands it to a
 * FileCallback. Callbacks run from the AsyncTask completion methods, where a null result stands
 * for failure or cancellation.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.opera.android.utilities.IOUtils;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.GZIPInputStream;

public final class HttpUtils2 {
    /**
     * Caches the result of isOldKitKat after it is computed; null means it has not been computed
     * yet.
     */
    private static Boolean kitKatFlag;


    private static Proxy selectProxy(Context appContext, URI uri) {
        Proxy proxy = Proxy.NO_PROXY;

        // Without a context no proxy lookup is possible; a null return makes openConnection
        // connect directly.
        if (appContext == null) {
            return null;
        }

        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only mobile networks on versions before Honeycomb read the host and port from the system
        // proxy settings; a missing port (-1) falls back to 80.
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            String proxyHost = android.net.Proxy.getHost(appContext);
            int proxyPort = android.net.Proxy.getPort(appContext);
            if (!TextUtils.isEmpty(proxyHost)) {
                proxyPort = proxyPort == -1 ? 80 : proxyPort;
                SocketAddress addr = new InetSocketAddress(proxyHost, proxyPort);
                proxy = new Proxy(Proxy.Type.HTTP, addr);
            }
        } else {
            // On all other networks and versions, the first proxy the default ProxySelector
            // returns for the URI is used, and NO_PROXY stays if the selector rejects the URI.
            try {
                if (isOldKitKat()) {
                    // 4.4.0~4.4.3 上串行调用 ProxySelector
                    synchronized (HttpUtils2.class) {
                        List<Proxy> proxyList = ProxySelector.getDefault().select(uri);
                        proxy = proxyList.get(0);
                    }
                } else {
                    List<Proxy> proxyList = ProxySelector.getDefault().select(uri);
                    proxy = proxyList.get(0);
                }
            } catch (IllegalArgumentException e) {
                // 取不到代理时使用默认值
            }
        }

        return proxy;
    }

    private static boolean isOldKitKat() {
        if (kitKatFlag != null) {
            return kitKatFlag;
        }

        boolean flag = false;
        // Example: RELEASE "4.4.2" finds "4.4." at index 0, reads '2' at index 4 and gives true;
        // "4.4.4" reads '4' and gives false, as does any release that lacks "4.4.".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            String release = Build.VERSION.RELEASE;
            int idx = release.indexOf("4.4.");
            if (idx >= 0 && idx + 4 < release.length()) {
                char v = release.charAt(idx + 4);
                if (v <= '3') { // 4.4.0~4.4.3
                    flag = true;
                }
            }
        }

        // Stored so that later calls return the cached value without parsing the release string
        // again.
        kitKatFlag = flag;
        return flag;
    }

    public static abstract class AsyncTaskRunner {
        /**
         * Runs the task on the shared thread pool rather than AsyncTask's serial default, so tasks
         * from this class run in parallel; returns false only when the pool rejects the task.
         */
        public static <Params, Progress, Result> boolean executeTask(AsyncTask<Params, Progress, Result> task, Params... params) {
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } catch (RejectedExecutionException e) {
                return false;
            }

            return true;
        }
    }

    /**
     * Receives the downloaded file, or null when the download failed or was cancelled.
     */
    public interface FileCallback {
        void onFileReady(File file);
    }

    /**
     * Receives the response body, or null on a non-200 status, an error or cancellation.
     */
    public interface StringCallback {
        void onResult(String result);
    }

    static class UrlPreloadTask extends AsyncTask<List<String>, Void, Void> {
        private final Context appContext;

        UrlPreloadTask(Context context) {
            // Keeps the application context, so a running task does not hold on to an Activity
            // that was passed in.
            appContext = context.getApplicationContext();
        }

        @Override
        @SafeVarargs
        protected final Void doInBackground(List<String>... lists) {
            // Only the first list is read; preloadUrls passes exactly one.
            for (String url : lists[0]) {
                preloadUrl(appContext, url);
            }
            return null;
        }

        private static void preloadUrl(Context context, String url) {
            HttpURLConnection conn = null;
            InputStream inPut = null;

            try {
                conn = openConnection(context, new URL(url));
                // The User-Agent header is set only when one could be resolved; getUserAgent
                // caches its result, so the second call is cheap.
                if (!TextUtils.isEmpty(UserAgentHelper.getUserAgent(context))) {
                    conn.setRequestProperty("User-Agent", UserAgentHelper.getUserAgent(context));
                }
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inPut = conn.getInputStream();
                    // Reads the whole body byte by byte and discards it, so the response is fully
                    // fetched without being stored.
                    int data = inPut.read();
                    while (data >= 0) {
                        data = inPut.read();
                    }
                }
            } catch (Throwable ignored) {
            } finally {
                // Any failure is swallowed; this block still disconnects and closes the stream.
                if (conn != null) {
                    conn.disconnect();
                }
                IOUtils.closeQuietly(inPut);
            }
        }
    }

    public static void preloadUrls(Context context, List<String> urls) {
        // A null or empty list starts no task.
        if (urls != null && !urls.isEmpty()) {
            AsyncTaskRunner.executeTask(new UrlPreloadTask(context), urls);
        }
    }

    public static HttpPostTask postRequest(Context context, String url, String postBody, final StringCallback callback, int timeOut) {
        // Returns the started task so the caller can cancel it; a cancellation reaches the
        // callback as null through onCancelled.
        HttpPostTask task = new HttpPostTask(context, url, postBody, callback, timeOut);
        AsyncTaskRunner.executeTask(task);

        return task;
    }

    private static String TAG = "HttpUtils";

    public static class HttpPostTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final String url;
        private final String body;
        private final StringCallback callback;
        private final int timeout;
        /**
         * Extra request headers, applied after the fixed ones so that they replace a header with
         * the same name; null adds none.
         */
        private Map<String, String> headers;

        /**
         * The connect timeout is always this value in milliseconds; readTimeout applies only when
         * the per-task timeout is zero or negative.
         */
        private static int connectTimeout = 60000;
        private static int readTimeout = 60000;

        HttpPostTask(Context context, String url, String body, StringCallback callback, int timeout) {
            this.context = context;
            this.url = url;
            this.body = body;
            this.timeout = timeout;
            this.callback = callback;
        }

        protected String doInBackground(Void... voids) {
            // A task cancelled before it starts does no network work.
            if (isCancelled()) {
                return null;
            }

            Logger.debug(TAG, "doInBackground");

            HttpURLConnection conn = null;
            InputStream inPut = null;
            InputStreamReader inReader = null;
            try {
                URL url = new URL(this.url);
                conn = openConnection(context, url);
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                conn.setRequestProperty("Accept", "application/json;charset=utf-8");
                if (!TextUtils.isEmpty(UserAgentHelper.getUserAgent(context))) {
                    conn.setRequestProperty("User-Agent", UserAgentHelper.getUserAgent(context));
                }
                if (headers != null) {
                    for (Map.Entry<String, String> entry : headers.entrySet()) {
                        conn.setRequestProperty(entry.getKey(), entry.getValue());
                    }
                }
                conn.setConnectTimeout(connectTimeout);
                // Example: a timeout of 5000 sets a 5-second read timeout, while 0 falls back to
                // 60000 ms.
                conn.setReadTimeout(timeout > 0 ? timeout : readTimeout);
                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

                Logger.debug(TAG, "request body:" + body);

                // The body is sent as UTF-8; a null body throws here and ends in the catch, which
                // gives a null result.
                dos.write(body.getBytes("UTF-8"));
                dos.flush();
                dos.close();
                int code = conn.getResponseCode();
                Logger.debug(TAG, "ResponseCode:" + code);
                // Only a 200 status yields a body; every other status, including other 2xx codes,
                // returns null.
                if (code == HttpURLConnection.HTTP_OK) {
                    inPut = conn.getInputStream();
                    inReader = new InputStreamReader(inPut, "UTF-8");
                    final int charBuffSize = 1024;
                    char[] in = new char[charBuffSize];
                    StringBuilder sb = new StringBuilder("");
                    // Reads in 1024-character chunks until read reports no more characters.
                    int charRead = inReader.read(in);
                    while (charRead > 0) {
                        sb.append(in, 0, charRead);
                        charRead = inReader.read(in);
                    }
                    return sb.toString();
                } else {
                    return null;
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // This cleanup also runs for the returns inside the try block.
                if (conn != null) conn.disconnect();
                IOUtils.closeQuietly(inPut);
                IOUtils.closeQuietly(inReader);
            }

            return null;
        }

        /**
         * Receives whatever doInBackground returned, so null here also means failure.
         */
        protected void onSuccess(String s) {
            if (callback != null) {
                callback.onResult(s);
            }
        }

        /**
         * Reports cancellation as a null result; the argument is not passed on.
         */
        protected void onFailure(String str) {
            if (callback != null) {
                callback.onResult(null);
            }
        }

        @Override
        protected void onPostExecute(String s) {
            onSuccess(s);
        }

        @Override
        protected void onCancelled(String s) {
            onFailure(s);
        }
    }

    public static FileDownloader downloadFile(Context context, String url, final FileCallback callback) {
        File cacheDir = context.getCacheDir();
        // The default destination is a fixed subdirectory of the app's cache directory.
        String dst = cacheDir.getAbsolutePath() + File.separator + "bxb";
        return downloadFile(context, url, dst, callback);
    }

    public static FileDownloader downloadFile(Context context, String url, String dst, final FileCallback callback) {
        // Starts the download immediately with an empty header list and returns the downloader.
        FileDownloader fileDownloader = new FileDownloader(url, createHeaderList(), dst, callback);
        fileDownloader.startDownload(context);

        return fileDownloader;
    }

    public static HttpURLConnection openConnection(Context context, URL url) throws IOException, URISyntaxException {
        // A proxy is passed explicitly only when it is of HTTP type; null, NO_PROXY or a SOCKS
        // proxy all lead to url.openConnection() with no proxy argument.
        Proxy proxy = selectProxy(context, url.toURI());
        HttpURLConnection conn;
        if (proxy != null && proxy != Proxy.NO_PROXY && proxy.type() == Proxy.Type.HTTP) {
            conn = (HttpURLConnection) url.openConnection(proxy);
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }

        return conn;
    }

    private HttpUtils2() {
    }

    public static class FileDownloader {
        private final String url;
        private final List<HttpHeader> headers;
        private final String directory;
        private final FileCallback callback;
        private final String fileName;

        /**
         * The final location: the destination directory plus the file name.
         */
        private String getTargetPath() {
            return directory + File.separator + fileName;
        }

        /**
         * The staging directory for partial downloads, inside the destination directory.
         */
        private String getTempPath() {
            return directory + File.separator + "tmp";
        }

        public FileDownloader(String taskUrl, List<HttpHeader> headerList, String dst, FileCallback cb) {
            this.url = taskUrl;
            this.headers = headerList;
            this.directory = dst;
            this.callback = cb;

            // The first call creates the parent of dst, and the second creates dst itself as the
            // parent of its tmp subdirectory; mkdirs then creates tmp.
            FileUtils3.createParentDirs(dst);
            FileUtils3.createParentDirs(getTempPath());
            new File(getTempPath()).mkdirs();

            String docName = FileUtils3.getFileName(url);
            if (TextUtils.isEmpty(docName)) {
                this.fileName = DigestUtils.md5(url.toString());
            } else {
                this.fileName = docName;
            }
        }

        private void startDownload(final Context context) {
            // The download runs on the thread pool; onPostExecute and onCancelled deliver the
            // result to the callback.
            AsyncTaskRunner.executeTask(new AsyncTask<Void, Void, File>() {
                @Override
                protected File doInBackground(Void... voids) {
                    return fetchFile();
                }

                @Override
                protected void onPostExecute(File file) {
                    onDownloaded(file);
                }

                protected File fetchFile(Void... strings) {
                    InputStream inPut = null;
                    FileOutputStream outPut = null;
                    HttpURLConnection conn = null;

                    File targetFile = null;
                    try {
                        conn = openConnection(context, new URL(url));

                        Logger.debug(TAG, "Fetch url = " + url);

                        conn.setRequestMethod("GET");
                        // Gzip is accepted; the Content-Encoding check below decides whether to
                        // decompress the response.
                        conn.setRequestProperty("Accept-Encoding", "gzip, identity");
                        if (headers != null) {
                            for (HttpHeader header : headers) {
                                conn.setRequestProperty(header.getName(), header.getValue());
                            }
                        }

                        // Connect and read timeouts are fixed at 10 seconds for downloads.
                        conn.setConnectTimeout(10 * 1000);
                        conn.setReadTimeout(10 * 1000);
                        conn.setDoInput(true);
                        conn.connect();
                        final int code = conn.getResponseCode();
                        Logger.debug(TAG, "Response code is " + code);
                        if (code == HttpURLConnection.HTTP_OK) {
                            String ce = conn.getContentEncoding();
                            // A gzip-encoded response is decompressed on the fly, so the saved
                            // file holds the plain content.
                            inPut = ("gzip".equalsIgnoreCase(ce)) ? new GZIPInputStream(conn.getInputStream()) : new BufferedInputStream(conn.getInputStream());
                            // Writing into tmp first means the target path only receives a file
                            // through the move below.
                            File tmpFile = new File(getTempPath() + File.separator + fileName);
                            outPut = new FileOutputStream(tmpFile);
                            // copyStream closes both streams itself when it finishes.
                            FileUtils3.copyStream(outPut, inPut);

                            File dstFile = new File(getTargetPath());
                            // moveFile renames the file, or copies and deletes it; if both fail,
                            // the callback gets null.
                            if (!FileUtils3.moveFile(tmpFile, dstFile)) {
                                return null;
                            } else {
                                // This is set only after a successful move, so a non-200 status or
                                // any exception leaves the result null.
                                targetFile = new File(directory + File.separator + fileName);
                            }
                        }
                    } catch (Throwable e) {
                        Logger.debug(TAG, "Download failed: " + e.getMessage());
                    } finally {
                        IOUtils.closeOutputStream(outPut);
                        IOUtils.closeQuietly(inPut);
                        IOUtils.disconnect(conn);
                    }

                    return targetFile;
                }

                // Passes the file, or null on failure, to the callback.
                protected void onDownloaded(File obj) {
                    if (callback != null) {
                        callback.onFileReady(obj);
                    }
                }

                // Cancellation is reported the same way as a failure, with null.
                @Override
                protected void onCancelled() {
                    if (callback != null) {
                        callback.onFileReady(null);
                    }
                }
            });
        }
    }

    private static List<HttpHeader> createHeaderList() {
        // Always empty, so downloads send no headers beyond Accept-Encoding.
        List<HttpHeader> headerList = new ArrayList<HttpHeader>();
        return headerList;
    }

    /**
     * A name and value pair that FileDownloader applies as a request property; the getters only
     * return the fields.
     */
    public static class HttpHeader {
        private String name;
        private String value;

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
