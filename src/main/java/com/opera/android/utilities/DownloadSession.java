/*
 * Runs one resumable HTTP download of url into file, writing to a sibling ".part" file that is
 * renamed on completion. Each attempt is an HttpDownload posting messages to messageHandler tagged
 * with requestId, and cancelCurrent bumps that id so late messages from replaced attempts are
 * dropped. Redirects start a new attempt at the given location, failures retry after a delay up to
 * maxRetries, and partial completion restarts. save and load persist the state as JSON, and
 * resuming depends on the part file's modification time still equalling pauseTimestamp.
 */
package com.opera.android.utilities;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadSession {
    /**
     * Callbacks run on the thread whose Looper backs messageHandler, since they are only invoked
     * from handleMessage.
     */
    static public interface Listener {
        public void onProgress(int percent, long downloaded, long total);
        public void onStatusChanged(HttpDownload.Status status, Exception ex);
        public void onFatalError();
    }

    private static final int MAX_REDIRECTS = 5;
    private static final int RETRY_DELAY = 3000;

    /**
     * Returns null if the file can't be read, the JSON is bad, or the saved timestamp is zero,
     * missing or differs from the current last-modified time of the part file (or of file, for a
     * completed session).
     */
    static public DownloadSession load(File nfile) {
        String json = FileUtils.readText(nfile, Charset.defaultCharset());
        if (json == null)
            return null;
        try {
            JSONObject sObject = new JSONObject(json);
            DownloadSession downloadSession= new DownloadSession(sObject.getString("url"), new File(sObject.getString("file")), 0);
            downloadSession.status = HttpDownload.Status.valueOf(sObject.getString("state"));
            // No HttpDownload exists after reloading, so a running session comes back paused.
            if (downloadSession.status == HttpDownload.Status.IN_PROGRESS)
                downloadSession.status = HttpDownload.Status.PAUSED;
            if (!sObject.isNull("total"))
                downloadSession.totalSize = sObject.getLong("total");
            if (!sObject.isNull("timestamp"))
                downloadSession.pauseTimestamp = sObject.getLong("timestamp");
            if (!sObject.isNull("modified"))
                downloadSession.remoteLastModified = sObject.getLong("modified");
            if (downloadSession.pauseTimestamp != 0 && downloadSession.pauseTimestamp == downloadSession.getLastModified())
                return downloadSession;
        } catch (JSONException e) {
            // Corrupted json - no need to do anything
        }
        return null;
    }

    /**
     * Returns true only when the JSON was written; on a failed write nfile is deleted so load will
     * not read a partial record.
     */
    public boolean save(File nfile) {
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("url", url);
            jsObject.put("file", file.getAbsolutePath());
            jsObject.put("state", status.toString());
            jsObject.put("total", totalSize);
            // The current last-modified time is stored, which is exactly what load compares
            // against.
            jsObject.put("timestamp", getLastModified());
            jsObject.put("modified", remoteLastModified);

            if (FileUtils.writeText(jsObject.toString(), nfile, Charset.defaultCharset()))
                return true;
            nfile.delete();
        }  catch (JSONException e) {
        }
        return false;
    }

    /**
     * Starts paused; nothing downloads until restart is called.
     */
    public DownloadSession(String durl, File file, long total) {
        url = durl;
        this.file = file;
        partFile = new File(this.file.getAbsolutePath() + ".part");
        totalSize = total;
        status = HttpDownload.Status.PAUSED;
    }

    public HttpDownload.Status getStatus() {
        return status;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getDownloadedSize() {
        // On completion the part file has been renamed, so the size comes from file.
        return (status == HttpDownload.Status.COMPLETED) ? file.length() : partFile.length();
    }

    private long getLastModified() {
        return (status == HttpDownload.Status.COMPLETED) ? file.lastModified() : partFile.lastModified();
    }

    private void configureDownload(HttpDownload download_) {
        // Resume only if the part file is unchanged since the session was paused
        if (partFile.length() == 0 || partFile.lastModified() != pauseTimestamp) {
            partFile.delete();
        } else {
            // The remote last-modified time and current part length let the download continue
            // where it stopped.
            download_.setResumeState(remoteLastModified, partFile.length());
        }
        try {
            // A malformed URL leaves the proxy unset instead of failing the attempt.
            download_.setProxy(ProxyUtils.selectProxy(SystemUtil.getAppContext(), new URI(url)));
        } catch (URISyntaxException ignored) {
            // ignore
        }
    }

    public void setListener(Listener listener_) {
        listener = listener_;
    }

    public void pause() {
        cancelCurrent();
        // Taken after cancelling so the stamp matches the part file's last write, letting
        // configureDownload resume later.
        pauseTimestamp = getLastModified();
        status = HttpDownload.Status.PAUSED;
    }

    /**
     * Always restarts from the original url; retryCount is not reset here.
     */
    public void restart() {
        redirectCount = 0;
        startDownload(null);
    }

    public void delete() {
        cancelCurrent();
        partFile.delete();
        status = HttpDownload.Status.DELETED;
    }

    private void cancelCurrent() {
        if (download != null) {
            download.cancel();
            download = null;
            // Incrementing invalidates any messages the cancelled download already queued.
            requestId++;
        }
    }

    private void startDownload(String override) {
        cancelCurrent();
        String surl = (override == null) ? url : override;

        // The pre-increment gives the new attempt an id distinct from every cancelled one.
        download = new HttpDownload(++requestId, messageHandler, surl, partFile, totalSize);
        configureDownload(download);
        download.start();
    }

    private void handleProgress(HttpDownload.ProgressData data) {
        // Progress resets the count, so maxRetries limits consecutive failures without progress.
        retryCount = 0;
        if (listener != null) {
            listener.onProgress(data.percent, data.downloadedBytes, data.totalBytes);
        }
    }

    private void handleFileInfo(HttpDownload.FileInfoData data) {
        totalSize = data.size;
        remoteLastModified = data.lastModified;
    }

    private void handleStatus(HttpDownload.Status partialStatus, Exception ex) {
        boolean isPartialCompleted = (partialStatus == HttpDownload.Status.PARTIAL_COMPLETED);
        if (isPartialCompleted) {
            // Stamping first makes restart's configureDownload see an unchanged part file and
            // resume it.
            pauseTimestamp = getLastModified();

            restart();

        } else if (partialStatus == HttpDownload.Status.FAILED && retryCount++ < maxRetries) {
            pauseTimestamp = getLastModified();

            retryWithDelay(RETRY_DELAY);

        } else {
            // A completed download whose rename fails is reported as FAILED.
            if (partialStatus == HttpDownload.Status.COMPLETED && !partFile.renameTo(file)) {
                partialStatus = HttpDownload.Status.FAILED;
            }
            status = partialStatus;

            if (listener != null) {
                listener.onStatusChanged(partialStatus, ex);
            }
        }
    }

    private void handleRedirect(HttpDownload.RedirectData data) {
        cancelCurrent();
        // Post-increment follows five redirects; the sixth reports FAILED through onStatusChanged
        // with a null exception.
        if (redirectCount++ < MAX_REDIRECTS) {
            startDownload(data.location);
        } else {
            status = HttpDownload.Status.FAILED;

            if (listener != null) {
                listener.onStatusChanged(status, null);
            }
        }
    }

    private void handleError() {
        cancelCurrent();

        status = HttpDownload.Status.FAILED;
        if (listener != null) {
            listener.onFatalError();
        }
    }

    private void retryWithDelay(long delay) {
        cancelCurrent();

        // Retries use the original url, not a redirect target.
        download = new HttpDownload(++requestId, messageHandler, url, partFile, totalSize);
        configureDownload(download);
        download.setRetryDelay(delay);
        download.start();
    }

    public final String url;
    private long totalSize;
    final public File file;
    private final File partFile;
    private HttpDownload.Status status;
    private Listener listener;
    private HttpDownload download;
    private int redirectCount;
    private long pauseTimestamp;
    private int maxRetries = 3;
    private int retryCount = 0;
    private long remoteLastModified;
    private int requestId;

    private final Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Ignore messages from downloads that have since been cancelled
            boolean isValidMessage = (msg.arg1 == requestId);
            if (!isValidMessage) return;
            try {
                switch (msg.what) {
                    case 1: // progress
                        handleProgress((HttpDownload.ProgressData)msg.obj);
                        break;
                    case 3: // status change
                        // arg2 carries the Status ordinal.
                        HttpDownload.Status status = HttpDownload.Status.values()[msg.arg2];
                        handleStatus(status, (Exception)msg.obj);
                        break;
                    case 2: // file info
                        handleFileInfo((HttpDownload.FileInfoData)msg.obj);
                        break;
                    case 4: // redirect
                        handleRedirect((HttpDownload.RedirectData)msg.obj);
                        break;
                    case 5: // fatal error
                        handleError();
                        break;
                }
            } catch (ClassCastException ignored) {
                // ignore
            }
        }
    };
}
