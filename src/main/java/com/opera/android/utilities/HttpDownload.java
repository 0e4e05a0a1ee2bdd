package com.opera.android.utilities;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * Runs one download attempt per thread. A Thread can be started only once, so a restart or retry
 * needs a new instance, with offsets passed in through setResumeState. Handler messages use what 1
 * for progress, 2 for file info, 3 for status change, 4 for redirect and 5 for reset.
 */
public class HttpDownload extends Thread {
    /**
     * Types of Status change message Each constant corresponds to the value of
     * 'status' in the respective Message object that is sent after the said
     * status has been set.
     */
    public enum Status {
        /**
         * This value is set for a paused download.
         */
        PAUSED,

        /**
         * This values is set for downloads in progress.
         */
        IN_PROGRESS,

        /**
         * This value is set when transfer is stopped due to some error. This
         * also ends a run() cycle, meaning that we close the thread.
         * In this case, the obj contains either the exception responsible for
         * the failure, if one could be identified, or simply null.
         */
        FAILED,

        /**
         * This value is set at the successful end of the transfer. This also
         * ends a run() cycle, meaning that we can't restart the download thread.
         */
        COMPLETED,

        /**
         * This is similar to COMPLETED, except that it shows that the content
         * transferred is complete, but not sufficient.
         * This also ends a run() cycle, meaning that we can't restart the
         * download thread.
         */
        PARTIAL_COMPLETED,

        /**
         * This is set whenever the download is to be deleted, as a result of
         * cancelling it.
         */
        DELETED
    }

    /**
     * This class is encloses data about reported progress. This is sent through
     * the response Message, only if 'status' is set to IN_PROGRESS.
     */
    public static class ProgressData {
        /**
         * Ranges from 0 to 100, or is -1 while the total size is unknown.
         */
        public final int percent;
        public final long downloadedBytes;
        public final long totalBytes;

        public ProgressData(int percent, long downloadedBytes, long totalBytes) {
            this.percent = percent;
            this.downloadedBytes = downloadedBytes;
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Sent with what 4. originalUrl is this download's URL, and location is the raw Location
     * header value.
     */
    public static class RedirectData {
        public final String originalUrl;
        public final String location;

        public RedirectData(String originalUrl, String location) {
            this.originalUrl = originalUrl;
            this.location = location;
        }
    }

    /**
     * This class encloses data about the total size and the last modification
     * date of the file, read from the response headers. This object is sent
     * through the Message after the response headers have been read.
     */
    public static class FileInfoData {
        /**
         * the total size of the file
         */
        public final long size;
        /**
         * last modification date
         */
        public final long lastModified;

        /**
         * Standard constructor
         * @param s the total size
         * @param lm the last modification date
         */
        public FileInfoData(long s, long lm) {
            // lastModified is in milliseconds since the epoch, or 0 when the response had no
            // Last-Modified header.
            size = s;
            lastModified = lm;
        }
    }

    /**
     * Identifies the owner of the download. This value is sent back in the
     * status change Message.
     */
    private final int downloadId;

    private final String url;
    private final File file;
    private final Handler handler;
    private volatile Status status;
    private long totalSize;
    private long downloadedBytes;
    private int lastPercent;

    private HttpURLConnection connection;
    private Proxy proxy;
    private boolean resuming;
    private Exception error;
    private long ifRangeTime;
    private long rangeLength;
    private long retryDelay = 0;

    /**
     * Proxy hosts in this set count as local. See setProxy for the effect.
     */
    private static final Set<String> localProxyHosts = new HashSet<String>();
    static {
        // add local proxy hosts
        localProxyHosts.add("10.0.0.172");
        localProxyHosts.add("10.0.0.200");
    }

    /**
     * Creates a new Download object.
     *
     * @param downloadId
     *            identifies the owner of the download
     * @param handler
     *            a Handler object, where messages will be sent for the client
     *            object
     * @param url
     *            the URL string
     * @param file
     *            the file the data is written to
     * @param totalSize
     *            the estimated size of the final download
     */
    public HttpDownload(int downloadId, Handler handler, String url, File file, long totalSize) {
        setPriority(Thread.MIN_PRIORITY);
        this.downloadId = downloadId;
        this.handler = handler;
        this.url = url;
        this.file = file;
        this.totalSize = totalSize;
        // A new download stays PAUSED until run() moves it to IN_PROGRESS.
        this.status = Status.PAUSED;
        // This matches the -1 reported for an unknown total, so no progress message is sent while
        // the size stays unknown.
        this.lastPercent = -1;
    }

    /**
     * Used to specify a range of bytes for a Range conditional request. The
     * range will be set to start at the specified byte index.
     *
     * @param lastModified
     *            the value of the Last-Modified response header that was
     *            received at the time most of the file was downloaded.
     * @param byteIndex
     *            byte index for the Range request
     */
    public void setResumeState(long lastModified, long byteIndex) {
        // byteIndex must equal the current file length. Otherwise configureRequest drops the Range
        // header and the file is rewritten from the start.
        ifRangeTime = lastModified;
        downloadedBytes = byteIndex;
    }

    /**
     * Used to set a specific non-null range length for the download. This will
     * be used during Range requests.
     *
     * @param length
     *            the length diff of the range
     */
    public void setRangeLength(long length) {
        // 0 disables the cap. A positive length limits each Range request to that many bytes past
        // downloadedBytes.
        this.rangeLength = length;
    }

    /**
     * Only HTTP proxies with a socket address qualify. The address matches as resolved IP text or,
     * when unresolved, as the host name.
     */
    private boolean isLocalProxy(Proxy proxy) {
        if (proxy == null || proxy.type() != Proxy.Type.HTTP
                || !(proxy.address() instanceof InetSocketAddress)) {
            return false;
        }
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        InetAddress inetAddress = address.getAddress();
        String hostAddress = inetAddress != null ? inetAddress.getHostAddress() : address.getHostName();
        if (localProxyHosts.contains(hostAddress)) {
            return true;
        }
        if (inetAddress != null) {
            return localProxyHosts.contains(inetAddress.getHostAddress());
        }
        return false;
    }

    /**
     * Sets the proxy object to be used in connecting to the remote host. A
     * local proxy limits the range length of the requests.
     *
     * @param proxy
     *            a Proxy object
     */
    public void setProxy(Proxy proxy) {
        this.proxy = proxy;
        if (isLocalProxy(proxy)) {
            // 2 << 20 is 2,097,152 bytes (2 MiB). This overrides any earlier setRangeLength, so
            // call setRangeLength afterwards to change it.
            setRangeLength(2 << 20);
        }
    }

    /**
     * Aborts the transfer and disposes of any previous progress data.
     */
    public void cancel() {
        // No message is sent here. The transfer loop sees DELETED at its next chunk and stops
        // without posting a final status.
        setStatus(Status.DELETED, false);
    }

    /**
     * Sends responses to the owner Handler, together with the current status.
     *
     * @param what
     *            the id of the message to send
     * @param obj
     *            the object to be sent with the Message
     */
    private void postMessage(int what, Object obj) {
        // arg1 carries downloadId and arg2 the status ordinal, so receivers decode status by
        // position. Reordering Status changes what they read.
        handler.obtainMessage(what, downloadId, status.ordinal(), obj).sendToTarget();
    }

    /**
     * Gets the current status of the download.
     */
    private synchronized Status getStatus() {
        return status;
    }

    /**
     * Sets a new status value.
     *
     * @param status
     *            the new status to be set
     * @param notifyClient
     *            true if the client should be notified
     */
    private synchronized void setStatus(Status status, boolean notifyClient) {
        // The status message's obj is the last recorded error, which is null until a failure is
        // caught.
        this.status = status;
        if (notifyClient)
            postMessage(3, error); // status changed
    }

    /**
     * Gets the total length of the file being downloaded using the "Content-Range"
     * response header (if any).
     */
    private long getRangeTotal() {
        // Example: "bytes 1000-4999/5000" yields "5000", the full file size.
        String contentRange = connection.getHeaderField("Content-Range");
        if (null != contentRange) {
            try {
                return DrarinoUtils.parseLongOrDefault(
                        contentRange.substring(contentRange.lastIndexOf('/') + 1),
                        0L);
            } catch (IndexOutOfBoundsException e) {
                // invalid Content-Range header, ignore
            }
        }
        return 0;
    }

    /**
     * Reads the total size and the last modification date of the file from
     * the response headers and sends them to the Handler.
     */
    private void readResponseHeaders() {
        long length = connection.getContentLength();
        // On a resumed 206, Content-Length covers only the requested slice, so the full size must
        // come from Content-Range. If neither header gives a size, the estimate from the
        // constructor is kept.
        if (length > 0 && !resuming) {
            totalSize = length;
        }
        else {
            long rangeTotal = getRangeTotal();
            if (rangeTotal > 0)
                totalSize = rangeTotal;
        }

        long lastModified = connection.getLastModified();

        postMessage(2, new FileInfoData(totalSize, lastModified)); // file info
    }

    /**
     * Sends progress response messages based on recently downloaded data.
     */
    private void updateProgress() {
        int percent;
        if (totalSize > 0) {
            // Example: 2,500 of 10,000 bytes gives 25.
            percent = (int) (downloadedBytes * 100 / totalSize);
            if (percent >= 100)
                percent = 100;
        } else
            percent = -1;

        // Posting only on a change limits progress messages to about 102 per run, whatever the
        // file size.
        if (percent != lastPercent && getStatus() == Status.IN_PROGRESS) {
            lastPercent = percent;
            postMessage(1, // progress
                    new ProgressData(percent, downloadedBytes, totalSize));
        }
    }

    /**
     * Main thread function. This is run after a download has been created or
     * restarted.
     */
    @Override
    public void run() {
        // Clients see IN_PROGRESS before the retry delay has elapsed.
        synchronized (this) {
            if (status == Status.DELETED)
                return;
            setStatus(Status.IN_PROGRESS, true);
        }
        waitDelay(retryDelay);

        // already downloaded
        if (downloadedBytes > 0 && downloadedBytes == totalSize) {
            setStatus(Status.COMPLETED, true);
            return;
        }

        try {
            if (null != proxy) {
                connection = (HttpURLConnection) new URL(url)
                        .openConnection(proxy);
            } else {
                connection = (HttpURLConnection) new URL(url)
                        .openConnection();
            }

            configureRequest();
            connection.connect();
            handleResponseCode(connection.getResponseCode());
        } catch (IOException e) {
            error = e;
            setStatus(Status.FAILED, true);
        } finally {
            if (null != connection) {
                // Runs on every path, including after a cancel, a redirect or a reset.
                connection.disconnect();
            }
        }
    }

    private void configureRequest() {
        // Redirects are reported to the owner as message 4 instead of being followed here.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(60 * 1000);
        connection.setReadTimeout(120 * 1000);
        // Range is sent only when the file on disk holds exactly downloadedBytes. Otherwise
        // resuming stays false and the file is overwritten from byte 0.
        if ((rangeLength > 0 || downloadedBytes > 0)
                && file.length() == downloadedBytes) {
            // set range
            if (ifRangeTime > 0) {
                // HTTP date format in GMT. Locale.US keeps day and month names in English whatever
                // the device locale.
                SimpleDateFormat df = new SimpleDateFormat(
                        "EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                final String ifRangeDate = df.format(new Date(ifRangeTime));
                connection.setRequestProperty("If-Range", ifRangeDate);
            }
            // Example: downloadedBytes 1000, totalSize 5000 and rangeLength 2097152 give
            // "bytes=1000-5000". With rangeLength 0 the range is open, "bytes=1000-".
            long rangeEnd = totalSize > 0 ? totalSize
                    : downloadedBytes + 1;
            // Add length value to the Range property
            String endValue = rangeLength > 0 ? Long.toString(Math.min(
                    rangeEnd, downloadedBytes + rangeLength)) : "";
            connection.setRequestProperty("Range", "bytes="
                    + Long.toString(downloadedBytes) + "-" + endValue);
            // Makes transferData append to the file and makes a 200 reply mean a reset.
            resuming = true;
        }
    }

    private void handleResponseCode(int code) {
        switch (code) {
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_MOVED_PERM:
            case 307: // "Temporary redirect"
            case 303: // "See other"
                // Redirect
                String newLocation = connection.getHeaderField("Location");
                if (null != newLocation) {
                    postMessage(4, // redirect
                            new RedirectData(url, newLocation));
                } else {
                    setStatus(Status.FAILED, true);
                }
                break;
            case HttpURLConnection.HTTP_PARTIAL:
                readResponseHeaders();
                updateProgress();
                transferData();
                break;
            case HttpURLConnection.HTTP_OK:
                // A full 200 reply to a Range request means the server ignored the range or the
                // If-Range date no longer matched. Nothing is written, and status stays
                // IN_PROGRESS.
                if (resuming) {
                    // Server returned a full document, the download has to be reset.
                    postMessage(5, null); // reset download
                    break;
                }
                readResponseHeaders();
                updateProgress();
                transferData();
                break;
            default:
                setStatus(Status.FAILED, true);
                break;
        }
    }

    /**
     * Transfers data from the remote host to the client.
     *
     */
    private void transferData() {
        Status finalStatus = getStatus();
        InputStream ins = null;
        OutputStream os = null;
        try {
            ins = connection.getInputStream();
            // Appends only when a Range was sent. Otherwise any old content is truncated.
            os = new FileOutputStream(file, resuming);
            // Repeatedly read from the input stream.
            byte[] buf = new byte[8192];
            int len;
            // If the stream ends short of totalSize the result is PARTIAL_COMPLETED. With
            // totalSize 0, the end of the stream always counts as COMPLETED.
            while ((len = ins.read(buf)) != -1) {
                // Checked once per 8 KB chunk. Returning here still closes both streams in finally
                // but skips the final status message.
                synchronized (this) {
                    if (status == Status.DELETED)
                        return;
                }

                downloadedBytes += len;
                os.write(buf, 0, len);
                updateProgress();
            }

            // End of stream reached, set final status
            if (downloadedBytes < totalSize)
                finalStatus = Status.PARTIAL_COMPLETED;
            else
                finalStatus = Status.COMPLETED;
        } catch (IOException e) { // Input Stream Exception
            finalStatus = Status.FAILED;
            error = e;
        } finally {
            IOUtils.closeQuietly(ins);
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    // A failed close replaces any earlier outcome with FAILED.
                    finalStatus = Status.FAILED;
                    error = e;
                }
            }
        }
        setStatus(finalStatus, true);
    }

    /**
     * Waits for a specified delay
     *
     * @param delay
     *            the delay to lapse
     */
    private void waitDelay(long delay) {
        // Non-positive delays return at once. An interrupt ends the wait early and is swallowed.
        if (delay > 0)
            try {
                synchronized (this) {
                    wait(delay);
                }
            } catch (InterruptedException e) {
        }
    }

    /**
     * Sets the delay before the beginning of the receiving operation.
     *
     * @param delay
     *            the delay to be waited before starting the transfer
     */
    public void setRetryDelay(long delay) {
        retryDelay = delay;
    }
}
