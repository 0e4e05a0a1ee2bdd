/*
 * Downloads one URL to a file on its own background thread. The work can resume a partial file
 * with a Range request, decode gzip or deflate bodies, and report progress and results to an
 * Observer. run() loops over openUrl, readResponseHeaders and transfer. Every failure becomes a
 * DownloadStoppedException whose cause decides whether the loop goes again: a plain retry, a retry
 * with delay, a redirect, or one try with credentials. Other threads control the download through
 * pauseDownload, resumeDownload, cancelDownload and takeBytesRead. These share the paused,
 * interrupted and byte-count fields under this object's monitor, which the download thread also
 * waits on.
 */
package com.opera.android.browser.webview.downloads;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.opera.android.PasswordStorage;
import com.opera.android.downloads.DownloadsUtils;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Fields set by the control methods (paused, interrupted, skipNextCount, unreportedBytes) are read
 * or changed by the download thread only inside methods or blocks synchronized on this object.
 * wait and notifyAll use the same monitor.
 */
class WebviewDownloadThread extends Thread {

    private final Observer observer;
    private final String referer;
    private final String originalUrl;
    private final String userAgent;
    private final String etag;
    private final String lastModified;
    private final String savePath;
    private final boolean nameFromContentType;

    /**
     * retryDelay and previousDelay hold the last two retry waits in milliseconds, and
     * scheduleRetry adds them to get the next wait; resetRetry puts them back to 1000 and 0.
     */
    private long retryDelay = 1000;
    private long startDelay;
    private int retryCount;
    private long previousDelay;
    /**
     * Bytes already in the file, counting any resumed prefix; it is the offset sent in the Range
     * header and the numerator of progress.
     */
    private long downloadedLength;
    /**
     * Body length of the current response, or -1 when unknown or when the body is encoded;
     * bytesRead counts the body bytes actually read against it.
     */
    private long contentLength;
    private long bytesRead;
    /**
     * Bytes read since the last takeBytesRead call, kept under the monitor because another thread
     * drains it.
     */
    private long unreportedBytes;
    /**
     * Expected final file size: contentLength plus any resumed prefix, or -1 when unknown.
     */
    private long totalSize;
    private File file;
    private boolean interrupted;
    private boolean paused;
    /**
     * Set by resumeDownload so that the first chunk read after a resume is left out of
     * unreportedBytes.
     */
    private boolean skipNextCount;
    /**
     * Tells the do/while loop in run() to make another pass; it is cleared at the start of each
     * pass and set only by the retry and auth handlers.
     */
    private boolean shouldRetry;
    private long lastProgressTime;
    private boolean proxyAuthTried;
    private boolean hostAuthTried;
    private URL url;
    private Proxy proxy;
    private HttpURLConnection connection;
    private String hostCredentials;
    private String proxyCredentials;
    /**
     * Location taken from a 3xx reply; it is used instead of originalUrl on the next pass and
     * cleared after any other stop cause.
     */
    private String redirectUrl;
    /**
     * Network type seen at the start of the pass or at the last resume, compared by
     * handleNetworkError to tell a Wi-Fi loss from other IO errors.
     */
    private DeviceInfoUtils.NetworkStatus networkStatus =
            DeviceInfoUtils.NetworkStatus.DISCONNECTED;

    WebviewDownloadThread(Observer observer, String savePath,
                          boolean nameFromContentType, boolean resume,
                          String referer, String originalUrl,
                          String userAgent,
                          String etag, String lastModified) {
        // Both paths must be non-empty; savePath also needs a separator, because resolveFileName
        // cuts the directory out of it.
        assert !TextUtils.isEmpty(savePath);
        assert !TextUtils.isEmpty(originalUrl);

        this.observer = observer;
        this.referer = referer;
        this.originalUrl = originalUrl;
        this.userAgent = userAgent;
        this.etag = etag;
        this.lastModified = lastModified;

        // When resuming, the existing file at savePath is reused and its length becomes the Range
        // offset. Otherwise file stays null until prepareFile picks one.
        if (resume) {
            file = new File(savePath);
            downloadedLength = file.length();
        } else {
            downloadedLength = 0;
        }
        this.savePath = savePath;
        this.nameFromContentType = nameFromContentType;
    }

    /**
     * Returns normally only for 200 and 206; every other status becomes a DownloadStoppedException
     * whose cause run() maps to a recovery step.
     */
    private void checkResponseCode(int responseCode)
            throws DownloadStoppedException {

        switch (responseCode) {
        case HttpURLConnection.HTTP_OK:
            // On a cmwap connection, a WML content type in a 200 reply triggers DOWNLOAD_RESTART,
            // so run() immediately makes a new request.
            if (DownloadsUtils.isCmwap(SystemUtil.getContext())) {
                // CMCC push wml via http get directly :(
                String contentType = connection.getContentType();
                if (contentType != null &&
                    "application/vnd.wap.wmlc".equalsIgnoreCase(
                        DownloadsUtils.getMimeType(contentType))) {
                    throw new DownloadStoppedException(
                        DownloadStoppedException.Cause.DOWNLOAD_RESTART,
                        "CMCC pushs vnd.wap.wmlc");
                }
            }
            // A 200 during a resume means the server sent the whole body, so the partial file is
            // deleted and counting restarts at 0. The case then falls through into the 206 return.
            // prepareFile will then choose a new file, since the old one no longer exists.
            if (downloadedLength > 0) {
                downloadedLength = 0;
                file.delete();
            }
        // A 206 keeps downloadedLength, so saveStream appends after the existing bytes.
        case HttpURLConnection.HTTP_PARTIAL:
            return;
        case HttpURLConnection.HTTP_MOVED_PERM:
        case HttpURLConnection.HTTP_MOVED_TEMP:
        case 307: /* Temporary Redirect */
            // The connection follows redirects itself, so these statuses arrive only for redirects
            // it did not follow. The Location header, when present, is kept for the next pass.
            String loc = connection.getHeaderField("Location");
            if (!TextUtils.isEmpty(loc)) {
                redirectUrl = loc;
            }
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.HTTP_NEED_REDIRECT,
                "Got " + responseCode + ", need redirect");
        case HttpURLConnection.HTTP_UNAUTHORIZED:
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.HTTP_AUTHENTICATE_FAILED,
                "Got " + responseCode + ", need basic authentication");
        case 407: /* Proxy Authentication Required */
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.PROXY_AUTHENTICATE_FAILED,
                "Got " + responseCode + ", need http proxy authentication");
        case 416: /* Requested Range Not Satisfiable */
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.RANGE_NOT_SATISFIABLE,
                "Requested range is not satisfiable");
        default:
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.UNHANDLED_SERVER_STATUS,
                "Something error " + responseCode);
        }
    }

    /**
     * Always throws. The cause is NET_WIFI_IS_OFF when the last seen status was Wi-Fi and the
     * current one is not, otherwise NET_IOEXCEPTION. run() stops on the first and retries with
     * delay on the second.
     */
    private void handleNetworkError(IOException e)
            throws DownloadStoppedException {

        DeviceInfoUtils.NetworkStatus curNetworkStatus =
            DeviceInfoUtils.getNetworkStatus(SystemUtil.getContext());

        DownloadStoppedException.Cause cause =
            DownloadStoppedException.Cause.NET_IOEXCEPTION;
        String errorMsg = e.getMessage();

        if (networkStatus == DeviceInfoUtils.NetworkStatus.WIFI
            && curNetworkStatus != DeviceInfoUtils.NetworkStatus.WIFI) {
            cause = DownloadStoppedException.Cause.NET_WIFI_IS_OFF;
            errorMsg = "Wifi goes down";
        }
        // The new status becomes the baseline, so one Wi-Fi loss is reported once and a later
        // error on mobile data counts as a plain IO error.
        networkStatus = curNetworkStatus;

        throw new DownloadStoppedException(cause, errorMsg);
    }

    /**
     * Copies the body into file in 8192-byte chunks until end of stream. It appends when
     * downloadedLength is positive and truncates otherwise. Each chunk first passes the
     * pause/cancel check and the file-exists check before it is written.
     */
    private void saveStream(InputStream in)
            throws DownloadStoppedException {

        FileOutputStream fileOut = null;
        OutputStream out = null;
        byte[] buf = new byte[8192];
        try {
            fileOut = new FileOutputStream(file, downloadedLength > 0);

            out = new BufferedOutputStream(fileOut);

            int read;
            while (true) {
                // A pause blocks here between chunks; a cancel throws INTERRUPTED from here.
                awaitResume();

                read = in.read(buf);
                if (read == -1) {
                    // An early end of stream is retried only when the length is known. With
                    // contentLength -1, bytesRead is never below it, so any end is accepted.
                    if (bytesRead < contentLength) {
                        throw new DownloadStoppedException(
                            DownloadStoppedException.Cause.DOWNLOAD_NEED_RETRY,
                            "Error: size is -1, maybe end of stream");
                    }
                    break;
                }

                bytesRead += read;

                synchronized (this) {
                    if (!skipNextCount) {
                        unreportedBytes += read;
                    } else {
                        skipNextCount = false;
                    }
                }

                // Deleting the file from outside stops the download at the next chunk with
                // FILE_IOEXCEPTION, which run() passes to onStopped.
                checkFileExists();

                out.write(buf, 0, read);

                updateProgress(read);
            }
        } catch (FileNotFoundException e) {
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.FILE_IOEXCEPTION,
                e.getMessage());
        } catch (SocketTimeoutException e) {
            handleNetworkError(e);
        } catch (SocketException e) {
            handleNetworkError(e);
        } catch (IOException e) {
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.DOWNLOAD_NEED_RETRY,
                e.getMessage());
        } finally {
            // Closing the buffered stream flushes it and closes fileOut too; fileOut is closed
            // alone only when the buffer was never created.
            if (out == null) {
                IOUtils.closeQuietly(fileOut);
            }
            IOUtils.closeQuietly(out);
        }
        // Reached only after a clean end of stream, because every catch above throws. It gives the
        // final count that the 200 ms throttle in updateProgress may have skipped.
        observer.onBytesDownloaded(downloadedLength);
    }

    @TargetApi(9)
    static class GingerbreadCompatLayer {
        private GingerbreadCompatLayer() {}

        /**
         * Called only when the SDK level is at least Gingerbread, which the TargetApi annotation
         * records for lint.
         */
        public static InputStream wrap(InputStream in) {
            return new InflaterInputStream(in);
        }
    }

    /**
     * Builds the request before connect(). Credentials are sent as Basic auth, which is Base64 of
     * "user:password". On a resume the Range header asks for bytes from downloadedLength on; for
     * example, 4000 bytes on disk gives "bytes=4000-".
     */
    private void setRequestHeaders(String urlString) {
      connection.setConnectTimeout(30000);
      connection.setInstanceFollowRedirects(true);
      connection.setReadTimeout(30000);
      if (!TextUtils.isEmpty(referer)) {
        connection.setRequestProperty("Referer", referer);
      }

      String cookie = CookieManager.getInstance().getCookie(urlString);
      if (!TextUtils.isEmpty(cookie)) {
        connection.setRequestProperty("Cookie", cookie);
      }

      if (!TextUtils.isEmpty(userAgent)) {
        connection.setRequestProperty("User-Agent", userAgent);
      }

      if (!TextUtils.isEmpty(hostCredentials)) {
        connection.setRequestProperty("Authorization",
                "Basic " + Base64.encodeToString(hostCredentials.getBytes(),
                        Base64.NO_WRAP));
      }

      if (!TextUtils.isEmpty(proxyCredentials)) {
        connection.setRequestProperty("Proxy-Connection", "Keep-Alive");
        connection.setRequestProperty("Proxy-Authorization",
                "Basic " + Base64.encodeToString(proxyCredentials.getBytes(),
                        Base64.NO_WRAP));
      }

      if (downloadedLength > 0) {
        // If-Range makes the server send the whole file with 200 when the validator no longer
        // matches; checkResponseCode then discards the partial file. The ETag is preferred over
        // Last-Modified.
        if (!TextUtils.isEmpty(etag)) {
          connection.setRequestProperty("If-Range", etag);
        } else if (!TextUtils.isEmpty(lastModified)) {
          connection.setRequestProperty("If-Range", lastModified);
        }
        connection.setRequestProperty("Range",
                "bytes=" + downloadedLength + "-");
      }

      // A Range counts the bytes of the body as sent, so a resumed request asks for them
      // unencoded, as the file on disk holds them.
      if (downloadedLength > 0) {
          connection.setRequestProperty("Accept-Encoding", "identity");
      } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
          // deflate is decoded through GingerbreadCompatLayer (SDK level 9 and above)
          connection.setRequestProperty("Accept-Encoding",
                                        "gzip, identity, deflate");
      } else {
          connection.setRequestProperty("Accept-Encoding",
                                        "gzip, identity");
      }
  }

    /**
     * Opens the connection directly or through the given proxy, then sets headers and connects.
     * IOExceptions go through handleNetworkError. The caught runtime exceptions leave errored set,
     * so they end as UNHANDLED_ERROR.
     */
    private void connect(Proxy proxy, String urlString)
            throws DownloadStoppedException {
        boolean errored = true;
        try {
            if (proxy == Proxy.NO_PROXY) {
                connection = (HttpURLConnection) url.openConnection();
            } else {
                connection = (HttpURLConnection) url.openConnection(proxy);
            }
            // Only HTTPS connections get the TLS socket factory from configureSsl.
            if (URLUtil.isHttpsUrl(urlString)
                    && connection instanceof HttpsURLConnection) {
                configureSsl((HttpsURLConnection) connection);
            }

            this.proxy = proxy;

            setRequestHeaders(urlString);
            connection.connect();

            errored = false;
        } catch(IllegalArgumentException e) {
        } catch(UnsupportedOperationException e) {
        } catch(ClassCastException e) {
        } catch(IOException e) {
            handleNetworkError(e);
        }

        if (errored) {
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.UNHANDLED_ERROR,
                "Failed to establish net connection.");
        }
    }

    /**
     * Any failure while building the TLS context becomes UNHANDLED_ERROR, which run() reports
     * through onStopped with no retry.
     */
    private static void configureSsl(HttpsURLConnection connection)
            throws DownloadStoppedException {
        SSLContext sc;

        try {
            sc = SSLContext.getInstance("TLS");
            // Null trust managers select the platform's default certificate checks
            sc.init(null, null, new SecureRandom());
            connection.setSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.UNHANDLED_ERROR,
                "SSLContext ceate failed.");
        }
    }

    /**
     * Adds the chunk to downloadedLength on every call but notifies the observer at most every 200
     * ms. With a known total it sends a fraction, such as 2500 / 10000 = 0.25. With totalSize -1
     * it sends the raw byte count.
     */
    private void updateProgress(int size) {
        downloadedLength += size;
        long now = System.currentTimeMillis();
        if ((now - lastProgressTime) >= 200) {
            lastProgressTime = now;
            if (this.totalSize > 0) {
                observer.onProgress(downloadedLength * 1.0 / this.totalSize);
            } else {
                observer.onBytesDownloaded(downloadedLength);
            }
        }
    }

    /**
     * Waits on this object's monitor, so a resumeDownload call that finds the download paused cuts
     * the wait short. An interrupt also ends the wait, but no flag is set here.
     */
    private void waitFor(long ms) {
        if (ms > 0) {
            try {
                synchronized (this) {
                    wait(ms);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Asks DownloadsUtils for a name from Content-Disposition, the URL and Content-Type, and
     * places it in savePath's directory. For example, "/sdcard/Download/a.bin" gives the directory
     * "/sdcard/Download".
     */
    private void resolveFileName(String urlFileName) {
        String contentDispo = connection.getHeaderField("Content-Disposition");
        String contentType = connection.getHeaderField("Content-Type");
        String fileName = DownloadsUtils.getFileName(contentDispo,
                urlFileName, contentType);
        int pos = this.savePath.lastIndexOf(File.separatorChar);
        assert pos != -1;
        String saveDir = this.savePath.substring(0, pos);
        file = DownloadsUtils.uniqueFile(saveDir, fileName);
    }

    /**
     * A malformed URL ends the download with UNHANDLED_ERROR. Otherwise DownloadsUtils picks the
     * proxy for this URL, which may be Proxy.NO_PROXY.
     */
    private void openUrl(String urlString) throws DownloadStoppedException {
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.UNHANDLED_ERROR,
                "Generate URL failed");
        }
        Proxy proxy = DownloadsUtils.getProxy(SystemUtil.getContext(), urlString);
        connect(proxy, urlString);
    }

    /**
     * Tries DownloadsUtils.getCredentials first and falls back to a non-empty PasswordStorage
     * entry. When neither yields a two-element array, the first result is returned unchanged, so
     * callers must check its length.
     */
    private String[] findCredentials(String url) {
        String[] formatedCr;
        if (url == null) {
            formatedCr = null;
        } else {
            formatedCr = DownloadsUtils.getCredentials(url);
            if (formatedCr == null || formatedCr.length != 2) {
                PasswordStorage.Entry entry;
                entry = PasswordStorage.getEntry(url);
                if (entry != null && !entry.isEmpty()) {
                    formatedCr = new String[]{entry.username, entry.password};
                }
            }
        }

        return formatedCr;
    }

    /**
     * Joins user and password as "user:password" for the Basic auth header, or returns null when
     * no valid pair exists.
     */
    private String formatCredentials(String url) {
        String[] c = findCredentials(url);
        if (c == null || c.length != 2) return null;
        return c[0] + ':' + c[1];
    }

    private boolean fileExists() {
        return file != null && file.exists();
    }

    /**
     * Keeps an existing file, which is the resume case. Otherwise it names a new file, creates it
     * and reports its path. When the connection ended at a URL other than originalUrl, the name
     * comes from that final URL.
     */
    private void prepareFile() throws DownloadStoppedException {
        if (fileExists()) {
            return;
        }

        URL url = connection.getURL();
        String urlStrOfCon = url != null ? url.toString() : null;

        // connection.getURL() gives the address after any redirects the connection followed
        // itself.
        boolean redirected = urlStrOfCon != null
                && !urlStrOfCon.equals(this.originalUrl);
        if (nameFromContentType) resolveFileFromContentType();
        else resolveFileName(redirected ? urlStrOfCon : this.originalUrl);

        try {
            file.createNewFile();
        } catch (Exception e) {
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.FILE_IOEXCEPTION,
                e.getMessage());
        }

        // Called only when a new file was created, so a resumed download does not report its path
        // again.
        this.observer.onFilePath(file.getAbsolutePath());
    }

    /**
     * Adds an extension chosen from Content-Type to savePath, then asks DownloadsUtils.uniqueFile
     * for a file in the same directory under that name.
     */
    private void resolveFileFromContentType() {
        String contentType = connection.getHeaderField("Content-Type");
        String path = DownloadsUtils.appendExtension(savePath, contentType);
        file = new File(path);
        file = DownloadsUtils.uniqueFile(file.getParent(), file.getName());
    }

    /**
     * Reads the status first. A network error throws there, so checkResponseCode never sees the -1
     * default.
     */
    private void readResponseHeaders() throws DownloadStoppedException {
        int responseCode = -1; // HTTP Status-Code
        try {
            responseCode = connection.getResponseCode();
        } catch (IOException e) {
            handleNetworkError(e);
        }

        // ETag and Last-Modified reach the observer before the status check, so a redirect or auth
        // reply that carries them still updates the saved validators.
        String etagHeader = connection.getHeaderField("ETag");
        if (!TextUtils.isEmpty(etagHeader)) observer.onEtag(etagHeader);
        String lmHeader = connection.getHeaderField("Last-Modified");
        if (!TextUtils.isEmpty(lmHeader)) observer.onLastModified(lmHeader);
        checkResponseCode(responseCode);

        // Content-Type is reported only for accepted 200 and 206 replies.
        String contentTypeHeader = connection.getHeaderField("Content-Type");
        if (!TextUtils.isEmpty(contentTypeHeader)) {
            observer.onContentType(contentTypeHeader);
        }
    }

    /**
     * Works out the sizes, makes sure a target file exists, then streams the decoded body into it.
     * It must run after readResponseHeaders, because a 200 during a resume sets downloadedLength
     * to 0 there, and the totals here rely on that value.
     */
    private void transfer() throws DownloadStoppedException {

        // A gzip or deflate body is saved decoded, so its Content-Length, which counts the encoded
        // bytes, is not the file's and the length stays unknown (-1).
        String enc = connection.getHeaderField("Content-Encoding");
        contentLength = "gzip".equalsIgnoreCase(enc) || "deflate".equalsIgnoreCase(enc)
                ? -1 : connection.getContentLength();

        bytesRead = 0;

        // On a resume the reply length covers only the remaining bytes. For example, 4000 bytes on
        // disk plus a Content-Length of 6000 gives a totalSize of 10000.
        totalSize = contentLength;
        if (contentLength != -1 && downloadedLength > 0) {
            totalSize = contentLength + downloadedLength;
        }
        observer.onTotalSize(totalSize);

        prepareFile();

        InputStream in = null;
        try {
            // The stream must match the encoding offered in setRequestHeaders; deflate is wrapped
            // only at the SDK level where it was requested.
            if ("gzip".equalsIgnoreCase(enc)) {
                in = new GZIPInputStream(connection.getInputStream());
            } else if ("deflate".equalsIgnoreCase(enc)
                       && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                in = GingerbreadCompatLayer.wrap(connection.getInputStream());
            } else {
                in = connection.getInputStream();
            }

            saveStream(new BufferedInputStream(in));
        } catch (IOException e) {
            handleNetworkError(e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    private void checkFileExists() throws DownloadStoppedException {
        if (!file.exists()) {
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.FILE_IOEXCEPTION,
                "FILE_NOT_EXISTS");
        }
    }

    /**
     * On the first 401, credentials for the host are looked up and the request is retried once,
     * with no delay, if any were found. A second 401, or none found, ends with onStopped.
     * hostAuthTried is never reset, so the thread gets only one try.
     */
    private void handleHostAuth() {
          if (hostAuthTried) {
            observer.onStopped(
                DownloadStoppedException.Cause.HTTP_AUTHENTICATE_FAILED);
        } else {
            hostAuthTried = true;
            URL url = connection.getURL();
            assert url != null;
            hostCredentials = formatCredentials(url.getHost());
            shouldRetry = hostCredentials != null;
            if (!shouldRetry) {
                observer.onStopped(
                   DownloadStoppedException.Cause.HTTP_AUTHENTICATE_FAILED);
            }
        }
    }

    /**
     * Same single-attempt rule as handleHostAuth, but for a 407. Credentials are looked up by the
     * configured proxy host and sent as Proxy-Authorization.
     */
    private void handleProxyAuth() {
        if (proxyAuthTried) {
            observer.onStopped(
              DownloadStoppedException.Cause.PROXY_AUTHENTICATE_FAILED);
        } else {
            proxyAuthTried = true;
            proxyCredentials = formatCredentials(
                DownloadsUtils.getProxyHost(SystemUtil.getContext()));
            shouldRetry = proxyCredentials != null;
            if (!shouldRetry) {
                observer.onStopped(
                  DownloadStoppedException.Cause.PROXY_AUTHENTICATE_FAILED);
            }
        }
    }

    /**
     * Blocks while paused until resumeDownload notifies. An interrupt during the wait counts as a
     * cancel. Either form of cancel throws INTERRUPTED, which run() passes to onStopped.
     */
    private synchronized void awaitResume() throws DownloadStoppedException {
        while (paused) {
            try {
                wait();
            } catch (InterruptedException e) {
                interrupted = true;
                break;
            }
        }

        if (interrupted) {
            throw new DownloadStoppedException(
                DownloadStoppedException.Cause.INTERRUPTED,
                "Downloading has been interrupted!");
        }
    }

    private void resetRetry() {
        retryCount = 0;
        previousDelay = 0;
        retryDelay = 1000;
    }

    /**
     * Allows at most 5 delayed retries per run, because resetRetry is called only once at the
     * start. Each wait is the sum of the two before it: 1000, 2000, 3000, 5000 and 8000 ms, or
     * 19000 ms in all. After waiting it takes the file length as the new resume offset.
     */
    private boolean scheduleRetry() {
        if (retryCount < 5) {
            shouldRetry = true;
            retryCount++;

            // FIBONACCI RETRY
            long retryLaterTime = previousDelay + retryDelay;
            previousDelay = retryDelay;
            retryDelay = retryLaterTime;

            waitFor(retryLaterTime);

            downloadedLength = fileExists() ? file.length() : 0;
            return true;
        }
        return false;
    }

    /**
     * Returns the bytes counted since the previous call and resets the count, so each byte is
     * handed out once.
     */
    synchronized long takeBytesRead() {
        long tmp = unreportedBytes;
        unreportedBytes = 0;
        return tmp;
    }

    /**
     * Read once at the start of run(), so it takes effect only if called before the thread starts.
     */
    void setStartDelay(long delay) {
        startDelay = delay;
    }


    /**
     * Callbacks run on the download thread. onStopped(null) marks a finished transfer before the
     * file check, and onBrokenFile carries the check's failure message.
     */
    public interface Observer {
        public void onCompleted();
        public void onProgress(double percent);
        public void onBytesDownloaded(long bytes);
        public void onStopped(DownloadStoppedException.Cause cause);
        public void onFilePath(String filePath);
        public void onTotalSize(long totalSize);
        public void onEtag(String etag);
        public void onLastModified(String lastModified);
        public void onContentType(String contentType);
        public void onBrokenFile(String ex);
    }

    synchronized void pauseDownload() {
        paused = true;
    }

    /**
     * The read loop notices the flag at its next awaitResume. Only a paused thread, which is
     * blocked in wait(), needs interrupt() to wake it.
     */
    synchronized void cancelDownload() {
        interrupted = true;
        if (paused) interrupt();
    }

    /**
     * The network status is read again here, so a Wi-Fi loss during the pause is not later
     * reported as NET_WIFI_IS_OFF. notifyAll wakes awaitResume and any waitFor.
     */
    synchronized void resumeDownload() {
        if (paused) {
            paused = false;
            skipNextCount = true;
            networkStatus = DeviceInfoUtils.getNetworkStatus(SystemUtil.getContext());
            notifyAll();
        }
    }

    @Override
    public void run() {

        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);

        // Waits for the start delay before the first request and resets the retry schedule once
        // for the whole run.
        waitFor(startDelay);
        resetRetry();

        do  {
            shouldRetry = false;

            try {
                awaitResume();
                networkStatus = DeviceInfoUtils.getNetworkStatus(SystemUtil.getContext());
                // After a redirect the pass goes to the stored Location; otherwise it always
                // starts again from originalUrl.
                openUrl(redirectUrl != null ? redirectUrl : originalUrl);
                readResponseHeaders();
                transfer();

                observer.onStopped(null);

                // Basic file verification before reporting download success.
                try {
                    // Any exception here, including the one thrown for a file that is not a valid
                    // zip, becomes FILE_BROKEN and goes to onBrokenFile.
                    if (!DownloadsUtils.isValidZip(file)) {
                        throw new DownloadStoppedException(
                            DownloadStoppedException.Cause.FILE_BROKEN,
                            "no zip entry");
                    }
                    observer.onCompleted();
                } catch (Exception e) {
                    throw new DownloadStoppedException(
                        DownloadStoppedException.Cause.FILE_BROKEN,
                        e.getMessage());
                }
            } catch (DownloadStoppedException e) {
                // Each stop cause maps to one recovery step. Auth causes get one try with
                // credentials. A range error deletes the file and restarts from byte 0 at once.
                // Restarts retry at once. Redirects, server errors and IO errors use the delayed,
                // capped retry. Any other cause ends with onStopped.
                switch (e.cause) {
                    case HTTP_AUTHENTICATE_FAILED:
                        handleHostAuth();
                        break;
                    case PROXY_AUTHENTICATE_FAILED:
                        handleProxyAuth();
                        break;
                    case RANGE_NOT_SATISFIABLE:
                        file.delete();
                        downloadedLength = 0;
                        shouldRetry = true;
                        break;
                    case DOWNLOAD_RESTART:
                        shouldRetry = true;
                        break;
                    case HTTP_NEED_REDIRECT:
                        if (!scheduleRetry()) observer.onStopped(e.cause);
                        break;
                    case UNHANDLED_SERVER_STATUS:
                    case NET_IOEXCEPTION:
                    case DOWNLOAD_NEED_RETRY:
                        if (!scheduleRetry()) observer.onStopped(e.cause);
                        break;
                    case FILE_BROKEN:
                        observer.onBrokenFile(e.getMessage());
                        break;
                     default:
                        observer.onStopped(e.cause);
                        break;
                }

                // Keeping redirectUrl only for a redirect makes later retries go back to
                // originalUrl.
                if (e.cause !=
                        DownloadStoppedException.Cause.HTTP_NEED_REDIRECT) {
                    redirectUrl = null;
                }
            }
            finally {
                // Each pass ends by disconnecting the last connection, so a retry always opens a
                // new one.
                if (connection != null) connection.disconnect();
            }
        } while (shouldRetry);
    }
}
