/*
 * Downloads one HTTP or HTTPS resource into a local file on its own background thread, resuming
 * from the bytes already on disk with a Range request and an optional byte limit. run() loops over
 * attempts: openConnection picks a proxy and calls connect, which applies the headers and
 * connects; checkResponse maps the status to a DownloadException type; downloadBody unwraps gzip
 * or deflate, and writeToFile streams chunks into the file. run() turns each failure type into one
 * of these: a retry with growing backoff, a credential retry, a pause awaiting resume(), or a
 * final listener report. Other threads steer the loop through pause, pauseAndDisconnect, resume,
 * cancel and drainPendingBytes, which share paused, retryRequested, interrupted and pendingBytes
 * under the object's monitor.
 */
package unnamed;

import com.opera.android.PasswordStorage;
import android.content.Context;
import android.os.Process;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.URLUtil;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DeviceInfoUtils.NetworkStatus;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SystemUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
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

import unnamed.DownloadException.ErrorType;

class DownloadThread extends Thread {

    /**
     * Hook that gets the connection after the status check and before the body is read, while the
     * thread is paused; see run().
     */
    interface RequestConfigurer {

        void configure(HttpURLConnection connection);
    }

    /**
     * Receives progress deltas and outcomes; onError with a null type signals a finished download,
     * and a non-null type signals a failure or a network stop.
     */
    interface DownloadListener2 {

        /**
         * downloadSize is the number of bytes written since the previous call, not a running
         * total.
         */
        void onProgress(int taskId, long downloadSize);

        void onError(int taskId, DownloadException.ErrorType errorType);
    }

    /**
     * Null when setFile got an empty name; run() then connects and checks the status but skips the
     * body.
     */
    private File file;
    private Proxy proxy;
    private URL url;
    /**
     * Connection of the current attempt; it is replaced on each pass of run() and disconnected in
     * run()'s finally block.
     */
    private HttpURLConnection connection;
    private final DownloadListener2 listener;
    /**
     * Loop flag of run(): true makes it start another attempt. pauseAndDisconnect and resume(true)
     * also set it from outside, so that checkState throws DOWNLOAD_RESTART and the current
     * connection is dropped.
     */
    private boolean retryRequested;
    /**
     * Offset passed to setFile; a negative value there means resume from the file's current
     * length.
     */
    private long startOffset;
    //下载源文件
    private final String sourceUrl;
    /**
     * Location of the last 3xx response, used instead of sourceUrl on the next attempt; cleared
     * after any failure that is not a redirect.
     */
    private String redirectUrl;
    private int retryCount;
    //第一次重试间隔
    private long retryDelay = 1000;
    /**
     * Delay of the retry before the last one; together with retryDelay it forms the sequence
     * traced in scheduleRetry.
     */
    private long retryTotalDelay;
    private final String referer;
    private final String ifMatch;
    private final String ifUnmodifiedSince;
    /**
     * Set by pause() and pauseAndDisconnect(); checkState blocks on the monitor while it is true.
     */
    private boolean paused;
    /**
     * Set by cancel() or by an interrupted wait; checkState then throws INTERRUPTED, which run()
     * reports once before ending.
     */
    private boolean interrupted;
    /**
     * Absolute file offset reached so far: both the seek position in writeToFile and the start of
     * the Range header.
     */
    private long downloadedBytes;
    /**
     * Value of downloadedBytes at the last onProgress call, so each call reports only the
     * difference.
     */
    private long lastReportedBytes;
    /**
     * Wall-clock time in milliseconds of the last onProgress call, used for the 200 ms throttle.
     */
    private long lastProgressTime;
    //用来判断网络状态
    private DeviceInfoUtils.NetworkStatus networkStatus
            = DeviceInfoUtils.NetworkStatus.DISCONNECTED;
    // 下载的范围：rangeEnd
    private long rangeEnd = -1;

    private final String userAgent;
    // 当前响应的内容长度
    private long contentLength;
    /**
     * Each allows one credential retry per thread; a second 401 or 407 is reported as a failure.
     */
    private boolean authTried;
    private boolean proxyTried;
    private String authInfo;
    private String proxyInfo;
    /**
     * Bytes written during the current request, compared against contentLength and bytesLimit;
     * zeroed when a body starts and by setLimit.
     */
    private long requestBytes;
    // the limitation of the downloading file
    private long bytesLimit = -1L;
    private int taskId = -1;
    /**
     * Delay waited once at the start of run(), before the first connection.
     */
    private long initialDelay;
    /**
     * Bytes written since the last drainPendingBytes call; guarded by the monitor because another
     * thread drains it.
     */
    private long pendingBytes;
    /**
     * Set by resume(false) so that the next drainPendingBytes returns -1 and discards the count
     * once.
     */
    private boolean skipPending;
    private RequestConfigurer callback;

    /**
     * endOffset becomes rangeEnd, the inclusive last byte of the Range header, or -1 to request up
     * to the end of the resource.
     */
    DownloadThread(
            int taskId,
            DownloadListener2 listener,
            String fileName,
            String referer,
            String url,
            String userAgent,
            String ifMatch,
            String ifUnmodifiedSince,
            long startOffset,
            long endOffset) {
        this.taskId = taskId;
        this.listener = listener;
        this.referer = referer;
        this.sourceUrl = url;
        this.userAgent = userAgent;
        this.ifMatch = ifMatch;
        this.ifUnmodifiedSince = ifUnmodifiedSince;

        this.setFile(fileName, startOffset);

        this.rangeEnd = endOffset;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    DownloadThread setCallback(RequestConfigurer callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Does nothing for an empty name, leaving file null. For a negative startOffset, the file's
     * current length is the resume point: a 5000-byte file with startOffset -1 gives
     * downloadedBytes 5000 and a request for bytes=5000-. lastReportedBytes gets the same value,
     * so the first progress report counts only new bytes.
     */
    void setFile(String fileName, long startOffset) {
        if (!TextUtils.isEmpty(fileName)) {
            file = new File(fileName);
            this.downloadedBytes = (startOffset >= 0) ? startOffset : file.length();
            this.lastReportedBytes = this.downloadedBytes;
            this.startOffset = startOffset;
        }
    }

    /**
     * A positive limit caps the bytes of this download, 0 makes run() finish at once without
     * connecting, and a negative value means no cap. requestBytes is cleared so downloadBody
     * subtracts nothing on the first request.
     */
    void setLimit(long bytesLimit) {
        this.bytesLimit = bytesLimit;
        this.requestBytes = 0;
    }

    /**
     * Must run after the connection object is opened and before connect(), because request
     * properties can only be set before the request is sent. The cookie lookup uses sUrl, so after
     * a redirect the cookies of the redirect target are sent.
     */
    private void applyRequestHeaders(final String sUrl) {

        final HttpURLConnection conn = this.connection;
        conn.setConnectTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        conn.setReadTimeout(30000);

        if (!TextUtils.isEmpty(referer)) {
            conn.setRequestProperty("Referer", referer);
        }
        // Add cookie header if cookie is not null
        String cookie = CookieManager.getInstance().getCookie(sUrl);
        if (!TextUtils.isEmpty(cookie)) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (!TextUtils.isEmpty(userAgent)) {
            conn.setRequestProperty("User-Agent", userAgent);
        }

        // authInfo and proxyInfo hold user:password from buildCredentials and are only set after a
        // 401 or 407, so the first attempt goes out without them.
        if (!TextUtils.isEmpty(authInfo)) {
            conn.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(authInfo.getBytes(),
                            Base64.NO_WRAP));
        }

        if (!TextUtils.isEmpty(proxyInfo)) {
            conn.setRequestProperty("Proxy-Connection",
                    "Keep-Alive");
            conn.setRequestProperty("Proxy-Authorization",
                    "Basic "
                            + Base64.encodeToString(proxyInfo.getBytes(),
                                    Base64.NO_WRAP));
        }

        // If-Match wins over If-Unmodified-Since; a failed precondition returns 412, which
        // checkResponseCode maps to PRECONDITION_FAILED.
        if (!TextUtils.isEmpty(this.ifMatch)) {
            conn.setRequestProperty("If-Match", this.ifMatch);
        } else if (!TextUtils.isEmpty(this.ifUnmodifiedSince)) {
            conn.setRequestProperty("If-Unmodified-Since", this.ifUnmodifiedSince);
        }

        // The range is inclusive: downloadedBytes 5000 and rangeEnd 9999 give bytes=5000-9999, and
        // rangeEnd -1 gives bytes=5000-. It is rebuilt on every attempt, so a retry continues
        // after the bytes already written.
        conn.setRequestProperty("Range", "bytes=" + this.downloadedBytes + "-"
                + (this.rangeEnd < 0 ? "" : this.rangeEnd));

        // downloadBody unwraps compressed responses according to their Content-Encoding.
        conn.setRequestProperty("Accept-Encoding", "gzip, identity, deflate");
    }

    /**
     * Any failure in creating or initialising the context becomes UNHANDLED_ERROR, which run()
     * reports once before ending.
     */
    private static void setupSslContext(HttpsURLConnection httpsUrlConnection)
            throws DownloadException {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Default trust managers: server certificates are verified
            sslContext.init(null, null, new SecureRandom());
            httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            throw new DownloadException(ErrorType.UNHANDLED_ERROR,
                    "SSLContext ceate failed.");
        }
    }

    /**
     * A bad proxy argument, an unsupported openConnection(Proxy) or a URL whose connection is not
     * HTTP becomes UNHANDLED_ERROR. An IOException goes to handleIoError instead and becomes a
     * network error that run() retries.
     */
    private void connect(Proxy newProxy, String sUrl)
            throws DownloadException {
        boolean failed = false;
        try {
            connection = (newProxy == Proxy.NO_PROXY) ? (HttpURLConnection) url.openConnection()
                    : (HttpURLConnection) url.openConnection(newProxy);
            if (URLUtil.isHttpsUrl(sUrl)
                    && connection instanceof HttpsURLConnection) {
                setupSslContext((HttpsURLConnection) connection);
            }
            proxy = newProxy;
            applyRequestHeaders(sUrl);
            connection.connect();
        } catch (IllegalArgumentException e) {
            failed = true;
        } catch (UnsupportedOperationException e) {
            failed = true;
        } catch (ClassCastException e) {
            failed = true;
        } catch (IOException e) {
            handleIoError(e);
        }
        if (failed) {
            throw new DownloadException(ErrorType.UNHANDLED_ERROR,
                    "Failed to establish net connection.");
        }
    }

    /**
     * handleIoError always throws, so checkResponseCode never sees the initial -1.
     */
    private void checkResponse()
            throws DownloadException {
        int code = -1;
        try {
            code = this.connection.getResponseCode();
        } catch (IOException e) {
            handleIoError(e);
        }
        checkResponseCode(code);
    }

    /**
     * Returns normally only for 200 and 206; every other code throws, and run() picks its reaction
     * by the exception type.
     */
    private void checkResponseCode(int code)
            throws DownloadException {
        switch (code) {
            case HttpURLConnection.HTTP_OK:
                // On the network kind that DownloadUtils.isCmwap detects, a WML content type in
                // place of the file triggers DOWNLOAD_RESTART, which run() retries at once without
                // backoff.
                if (DownloadUtils.isCmwap(SystemUtil.getContext())) {
                    final String cType = connection.getContentType();
                    if (cType != null
                            && "application/vnd.wap.wmlc".equalsIgnoreCase(DownloadUtils
                                    .getFirstToken(cType))) {
                        throw new DownloadException(ErrorType.DOWNLOAD_RESTART,
                                "CMCC pushs vnd.wap.wmlc");
                    }
                }
                // A 200 after a Range request from a nonzero offset means the whole resource came
                // back; writing it at offset downloadedBytes would repeat its start, so it is
                // rejected, and run() reports it and ends.
                if (this.downloadedBytes > 0) {
                    throw new DownloadException(ErrorType.RANGE_NOT_SATISFIABLE,
                            "Range request got 200 response");
                }
                break;
            case HttpURLConnection.HTTP_PARTIAL:
                break;
            // Redirects reach here when HttpURLConnection did not follow them itself, for example
            // between http and https. A missing Location keeps the previous redirectUrl.
            case HttpURLConnection.HTTP_MOVED_TEMP: // 302
            case HttpURLConnection.HTTP_MOVED_PERM: // 301
            case 307:
                String value = this.connection.getHeaderField("Location");
                if (!TextUtils.isEmpty(value)) {
                    this.redirectUrl = value;
                }
                throw new DownloadException(ErrorType.HTTP_NEED_REDIRECT,
                        "Got " + code + ", need redirect");
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw new DownloadException(ErrorType.HTTP_AUTHENTICATE_FAILED,
                        "Got " + code + ", need basic authentication");
            case HttpURLConnection.HTTP_PROXY_AUTH:
                throw new DownloadException(ErrorType.PROXY_AUTHENTICATE_FAILED,
                        "Got " + code + ", need http proxy authentication");
            case 416:
                throw new DownloadException(ErrorType.RANGE_NOT_SATISFIABLE,
                        "Requested range is not satisfiable");
            case 412:
                throw new DownloadException(ErrorType.PRECONDITION_FAILED,
                        "Precondition failed");
            default: // Something else failed.
                throw new DownloadException(ErrorType.UNHANDLED_SERVER_STATUS,
                        "Something error " + code);
        }
    }

    /**
     * Proxy.NO_PROXY from DownloadUtils.getProxy selects the plain openConnection() in connect.
     */
    private void openConnection(String sUrl)
            throws DownloadException {
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e1) {
            throw new DownloadException(ErrorType.UNHANDLED_ERROR,
                    "Generate URL failed");
        }
        final Context c = SystemUtil.getContext();
        final Proxy newProxy = DownloadUtils.getProxy(c, sUrl);
        connect(newProxy, sUrl);
        return;
    }

    /**
     * getContentLength gives -1 when the length is unknown, and the end-of-stream check in
     * writeToFile then always passes.
     */
    private void downloadBody() throws DownloadException {
        this.contentLength = this.connection.getContentLength();

        // Example: limit 10000, and a previous attempt wrote 4000 bytes before failing; this
        // request gets a limit of 6000, and downloadedBytes has already moved the Range start by
        // 4000.
        long limit = this.bytesLimit;
        if (limit > 0) {
            // Subtract what the previous request has already received
            this.bytesLimit -= this.requestBytes;
        }

        // Zeroed after the subtraction so the next attempt subtracts only what this one writes.
        this.requestBytes = 0;
        InputStream in = null;

        try {
            final String contentEncoding = this.connection.getHeaderField("Content-Encoding");

            if ("gzip".equalsIgnoreCase(contentEncoding)) {
                in = new GZIPInputStream(
                        this.connection.getInputStream());
            } else if ("deflate".equalsIgnoreCase(contentEncoding)) {
                // deflate stands for zlib, not raw, and default now is ZLIB.
                in = new InflaterInputStream(
                        this.connection.getInputStream());
            } else {
                in = this.connection.getInputStream();
            }
            writeToFile(new BufferedInputStream(in));
        } catch (IOException ioe) {
            handleIoError(ioe);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Called before every chunk write, so a file deleted during the download stops it with
     * FILE_IOEXCEPTION, which run() reports once.
     */
    private void checkFileExists() throws DownloadException {
        if (this.file == null || ! this.file.exists()) {
            throw new DownloadException(ErrorType.FILE_IOEXCEPTION, "FILE_NOT_EXISTS");
        }
    }

    /**
     * Always throws. If wifi was seen at the start of the attempt and is gone now, the type is
     * NET_WIFI_IS_OFF, which run() reports before waiting for resume(); anything else is
     * NET_IOEXCEPTION and goes through backoff. networkStatus is updated so the next failure is
     * compared with the current state.
     */
    private void handleIoError(IOException ioe)
            throws DownloadException {
        // Detect wifi going down
        final Context c = SystemUtil.getContext();
        final NetworkStatus current = DeviceInfoUtils.getNetworkStatus(c);
        ErrorType et = ErrorType.NET_IOEXCEPTION;
        String msg = ioe.getMessage();
        if (this.networkStatus == NetworkStatus.WIFI && current != NetworkStatus.WIFI) {
            et = ErrorType.NET_WIFI_IS_OFF;
            msg = "Wifi goes down";
        }
        this.networkStatus = current;
        throw new DownloadException(et, msg);
    }

    /**
     * @param instream response stream.
     */
    private void writeToFile(InputStream instream)
            throws DownloadException {
        // Writes at offset downloadedBytes through the RandomAccessFile's descriptor in 8192-byte
        // chunks; checkState runs before each read, so pause, pauseAndDisconnect and cancel take
        // effect between chunks.
        int newSize;
        byte[] buff = new byte[8192];
        RandomAccessFile rate = null;
        OutputStream out = null;
        OutputStream fout = null;
        try {
            final File f = this.file;
            rate = new RandomAccessFile(f, "rw");
            rate.seek(this.downloadedBytes);
            fout = new FileOutputStream(rate.getFD());
            out = new BufferedOutputStream(fout);
            while (true) {
                checkState();

                newSize = instream.read(buff);
                if (newSize == -1) { // download finish
                    // Fewer bytes than Content-Length means the stream was cut, so the attempt is
                    // retried from the new offset; with an unknown length of -1 this never fires.
                    if (this.requestBytes < this.contentLength) {
                        throw new DownloadException(ErrorType.DOWNLOAD_NEED_RETRY,
                                "Error: size is -1"
                                + ", maybe end of stream");
                    }
                    // The forced report flushes bytes still held back by the 200 ms throttle.
                    reportProgress(0, true);
                    break;
                }
                // Trims the last chunk to the limit: with limit 10000, 8192 already written and
                // 8192 more read, newSize becomes 1808, and the equality check below then ends the
                // loop.
                if (this.bytesLimit > 0 && this.requestBytes + newSize >= this.bytesLimit) {
                    newSize = (int) (this.bytesLimit - this.requestBytes);
                }

                // Check if file has been deleted
                checkFileExists();
                out.write(buff, 0, newSize);
                // Synchronized because drainPendingBytes reads and clears the counter from another
                // thread.
                synchronized (this) {
                    this.pendingBytes += newSize;
                }
                this.requestBytes += newSize;
                reportProgress(newSize, false);

                if (this.bytesLimit > 0) {
                    if (this.bytesLimit == this.requestBytes) {
                        break;
                    }
                }

                // Each written chunk resets the backoff, so the five-retry budget counts only
                // consecutive failed attempts.
                if (newSize > 0) {
                    resetRetry();
                }
            } // while(true)
        } catch (FileNotFoundException fe) {
            // Raised when the RandomAccessFile cannot be opened; FILE_IOEXCEPTION is reported once
            // and ends the thread.
            throw new DownloadException(ErrorType.FILE_IOEXCEPTION,
                    fe.getMessage());
        } catch (SocketTimeoutException e) {
            // Socket timeouts and resets go through the network check; any other I/O error is
            // logged and retried with backoff.
            handleIoError(e);
        } catch (SocketException e) {
            handleIoError(e);
        } catch (IOException ioe) {
            OpLog.logException(ioe);
            throw new DownloadException(ErrorType.DOWNLOAD_NEED_RETRY,
                    ioe.getMessage());
        } finally {
            // If the BufferedOutputStream was never built, fout is closed directly; otherwise
            // closing out also closes fout.
            if (out == null) {
                IOUtils.closeQuietly(fout);
            }
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(rate);
        }
    }

    /**
     * Always advances downloadedBytes, but calls the listener at most once every 200 ms unless
     * forced. Example: for chunks 50 ms and 250 ms after a report, the first is held back and the
     * second reports both chunks' bytes as one delta.
     */
    private void reportProgress(int bytes, boolean force) {
        this.downloadedBytes += bytes;

        final long now = System.currentTimeMillis();
        if (now - this.lastProgressTime < 200 && !force) {
            return;
        }
        this.lastProgressTime = now;
        this.listener.onProgress(taskId, this.downloadedBytes - this.lastReportedBytes);
        this.lastReportedBytes = this.downloadedBytes;
    }

    /**
     * Looks up credentials for the host of the connection's final URL; if some are found,
     * retryRequested makes run() reconnect with the Authorization header. authTried is never
     * cleared, so a second 401 is reported as a failure and the thread ends.
     */
    private void handleHttpAuth() {
        if (this.authTried) {
            this.listener.onError(this.taskId, ErrorType.HTTP_AUTHENTICATE_FAILED);
        } else {
            this.authTried = true;
            final URL url1 = this.connection.getURL();
            authInfo = buildCredentials(url1.getHost());
            this.retryRequested = authInfo != null;
            if (!this.retryRequested)
                this.listener.onError(this.taskId, ErrorType.HTTP_AUTHENTICATE_FAILED);
        }
    }

    /**
     * Prefers a two-element array from DownloadUtils.getCachedFileInfo and otherwise falls back to
     * a non-empty PasswordStorage entry. It may return null, or a cached array of another length
     * when PasswordStorage has no entry.
     */
    private String[] parseCredentials(String host) {
        if (host == null)
            return null;

        String[] userInfo =
                DownloadUtils.getCachedFileInfo(host);
        if (userInfo == null || userInfo.length != 2) {
            final PasswordStorage.Entry credentials = PasswordStorage.getEntry(host);
            if (credentials != null && !credentials.isEmpty()) {
                userInfo = new String[2];
                userInfo[0] = credentials.username;
                userInfo[1] = credentials.password;
            }
        }
        return userInfo;
    }

    /**
     * Joins the pair as user:password, the form that Basic authentication encodes; returns null
     * when no usable pair exists.
     */
    private String buildCredentials(String host) {
        final String[] userInfo = parseCredentials(host);

        if (userInfo == null || userInfo.length != 2) {
            return null;
        } else {
            return userInfo[0] + ":" + userInfo[1];
        }
    }

    /**
     * Same single retry as handleHttpAuth, using credentials stored for the configured proxy host.
     */
    private void handleProxyAuth() {

        if (this.proxyTried)
            this.listener.onError(this.taskId, ErrorType.PROXY_AUTHENTICATE_FAILED);
        else {
            this.proxyTried = true;
            final Context c = SystemUtil.getContext();
            this.proxyInfo
                    = buildCredentials(DownloadUtils.getProxyHost(c));
            this.retryRequested = this.proxyInfo != null;
            if (!this.retryRequested)
                this.listener.onError(this.taskId, ErrorType.PROXY_AUTHENTICATE_FAILED);
        }
    }

    /**
     * Each pass makes one attempt: connect, check the status, optionally hand the connection to
     * the callback, download the body, then report. A DownloadException decides both whether
     * another pass follows and what the listener hears; the loop ends when a pass leaves
     * retryRequested false.
     */
    @Override
    public void run() {
        // 在断点续传时, 用户会暂停下载，然后Range为bytes=xxx-xxx, 设置endPosition,
        // 已经下载到设置的endPosition, 那下面可以直接跳到下载完成, 否则, 会出现416错误(字节截取错误).
        if (this.bytesLimit == 0 || (this.rangeEnd >= 0 && this.downloadedBytes > this.rangeEnd)) {
            // End Position is not 0, but have downloaded all: complete
            this.listener.onError(this.taskId, null);
            return;
        }
        // Background priority keeps the transfer from competing with foreground threads for the
        // CPU.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        // The wait is on this object's monitor, so the notifyAll in resume() can end it early.
        waitBackoff(this.initialDelay);
        resetRetry(); /* Reset for current run */
        do {
            // Cleared first, so only this pass's failure handling or a call from outside decides
            // whether another pass follows.
            this.retryRequested = false;
            try {
                // Blocks here while paused, for example after a network stop, and throws
                // DOWNLOAD_RESTART if resume(true) asked for a fresh pass.
                checkState();
                final Context c = SystemUtil.getContext();
                // Snapshot that handleIoError compares against to detect wifi going away during
                // this attempt.
                this.networkStatus = DeviceInfoUtils.getNetworkStatus(c);

                final String connectUrl = (this.redirectUrl != null)
                                ? this.redirectUrl : this.sourceUrl;

                openConnection(connectUrl);
                checkResponse();
                // The second checkState blocks until resume(): resume(false) lets the body
                // download on this same connection, while resume(true) throws DOWNLOAD_RESTART and
                // reconnects.
                if (callback != null) {
                    // Pause after handing the connection to the callback; wait until resumed
                    checkState();
                    pause();
                    callback.configure(this.connection);
                    checkState();
                }
                // Without a file this pass is only a status check, and a limit of 0 means nothing
                // remains to fetch; either way the pass counts as a success.
                if (this.file != null && this.bytesLimit != 0) {
                    downloadBody();
                }

                // success
                this.listener.onError(this.taskId, null);
            } catch (DownloadException e1) {
                // Restarts loop at once; redirects back off up to five times, then report and end;
                // network errors back off up to five times, then report, pause and wait for
                // resume(); other errors end the thread after one report.
                switch (e1.type) {
                    // Redirects use the shared retry budget and wait out the backoff before the
                    // next pass follows redirectUrl.
                    case HTTP_NEED_REDIRECT:
                        if (!scheduleRetry()) {
                            this.listener.onError(this.taskId, e1.type);
                        }
                        break;
                    // No backoff here: any waiting for outside pauses and for resume(true) happens
                    // in checkState on the next pass.
                    case DOWNLOAD_RESTART:
                        this.retryRequested = true;
                        break;
                    case HTTP_AUTHENTICATE_FAILED:
                        handleHttpAuth();
                        break;
                    case PROXY_AUTHENTICATE_FAILED:
                        handleProxyAuth();
                        break;
                    // pause() together with a retry makes the next pass block in checkState until
                    // resume().
                    case NET_WIFI_IS_OFF:
                        this.listener.onError(this.taskId, e1.type);
                        pause();
                        this.retryRequested = true;
                        break;
                    case NET_IOEXCEPTION:
                        // Fall through
                    case DOWNLOAD_NEED_RETRY:
                        if (scheduleRetry()) {
                        } else {
                            this.listener.onError(this.taskId, e1.type);
                            pause();
                            this.retryRequested = true;
                        }
                        break;
                    // Unknown status codes get the same five backoff retries but end the thread
                    // once those are used up.
                    case UNHANDLED_SERVER_STATUS:

                        if (scheduleRetry()) {
                        } else {
                            this.listener.onError(this.taskId, e1.type);
                            break;
                        }
                        break;
                    // Types such as UNHANDLED_ERROR, FILE_IOEXCEPTION, RANGE_NOT_SATISFIABLE,
                    // PRECONDITION_FAILED and INTERRUPTED get one report, and the loop ends
                    // because retryRequested stays false.
                    default:
                        this.listener.onError(this.taskId, e1.type);
                        break;
                }
                // Any other outcome sends the next connection back to sourceUrl.
                if (e1.type != ErrorType.HTTP_NEED_REDIRECT){
                    this.redirectUrl = null;
                }
            } finally {
                // Make sure the connection is closed even if an exception
                // happens on connect()
                if (this.connection != null) {
                    this.connection.disconnect();
                }
            }
        } while (this.retryRequested);
    }

    /**
     * Runs on the download thread under the monitor. Order matters: a restart requested while
     * paused throws before waiting, so the connection is dropped rather than held open through the
     * pause; run() then calls this again with retryRequested cleared and waits there. After the
     * wait, an interruption outranks a restart request.
     */
    private synchronized void checkState()
            throws DownloadException {
        if (this.paused && this.retryRequested) {
            // Paused from outside: the connection ends first (run() waits for the resume there).
            throw new DownloadException(ErrorType.DOWNLOAD_RESTART, "");
        }
        // wait() releases the monitor so resume() and cancel() can get in; the loop waits again
        // after any wakeup that leaves paused set.
        while (this.paused) {
            try {
                wait();
            } catch (InterruptedException e) {
                // cancel() interrupts the thread while it waits here; the flag makes the check
                // below throw INTERRUPTED.
                this.interrupted = true;
                break;
            }
        }
        if (this.interrupted) {
            throw new DownloadException(ErrorType.INTERRUPTED,
                    "Downloading has been interrupted!");
        } else if (this.retryRequested) {
            throw new DownloadException(ErrorType.DOWNLOAD_RESTART, "");
        }
    }

    /**
     * Takes effect at the next checkState. run() uses it after network stops and before the
     * callback; from outside it holds the transfer with its connection left open.
     */
    synchronized void pause() {
        this.paused = true;
    }

    /**
     * A pause from outside: the transfer also ends its connection at its next chunk and, once
     * resumed, connects again from the bytes written (a Range request).
     */
    synchronized void pauseAndDisconnect() {
        this.paused = true;
        this.retryRequested = true;
    }

    /**
     * When not paused, the flag alone ends the transfer at the next checkState; when paused the
     * thread is blocked in wait(), so it is interrupted to wake it.
     */
    synchronized void cancel() {
        this.interrupted = true;
        if (this.paused) {
            interrupt();
        }
    }

    /**
     * Ignored unless paused. retry true forces a new connection through DOWNLOAD_RESTART in
     * checkState, while false continues where the thread waited. networkStatus is refreshed so a
     * later failure is compared with the network at resume time.
     */
    synchronized void resume(boolean retry) {
        if (!this.paused)
            return;
        this.paused = false;
        this.retryRequested = retry;
        this.skipPending = !retry; // has not started again, ignore pending bytes
        final Context c = SystemUtil.getContext();
        this.networkStatus = DeviceInfoUtils.getNetworkStatus(c);
        notifyAll();
    }

    /**
     * A timed wait on the monitor rather than a sleep, so the notifyAll in resume() cuts it short;
     * an interrupt also just ends the wait.
     */
    private void waitBackoff(long delay) {
        if (delay > 0) {
            try {
                synchronized (this) {
                    wait(delay);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Returns to the start of the delay sequence traced in scheduleRetry.
     */
    private void resetRetry() {
        this.retryCount = 0;
        this.retryTotalDelay = 0;
        this.retryDelay = 1000;
    }

    /**
     * Allows five retries, each after a delay equal to the sum of the previous two. Starting from
     * retryDelay 1000 and retryTotalDelay 0, the waits are 1000, 2000, 3000, 5000 and 8000 ms, and
     * the sixth call returns false. It sets retryRequested itself and blocks the download thread
     * during the wait.
     */
    private boolean scheduleRetry() {
        if (this.retryCount < 5) {
            // Retry after a growing delay
            this.retryRequested = true;
            this.retryCount++;
            long delay = this.retryDelay;
            long newDelay = this.retryTotalDelay + delay;
            this.retryTotalDelay = delay;
            this.retryDelay = newDelay;
            waitBackoff(newDelay);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the bytes written since the previous drain: three 8192-byte chunks give 24576, and
     * an immediate second call gives 0. Returns -1 when reset is true, or once after
     * resume(false); the counter is cleared in every case.
     */
    synchronized long drainPendingBytes(boolean reset) {
        long pendings = -1;
        if (!reset) {
            if (!this.skipPending) {
                pendings = this.pendingBytes;
            } else {
                this.skipPending = false;
            }
        }
        this.pendingBytes = 0;
        return pendings;
    }
}
