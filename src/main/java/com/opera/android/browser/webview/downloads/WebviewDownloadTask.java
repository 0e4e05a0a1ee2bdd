/*
 * Runs one download through a WebviewDownloadThread, keeps its state in a WebviewDownloadInfo and
 * reports each change to an Observer. The thread's callbacks are posted through a Handler on the
 * main looper, so the task's fields are updated on that thread rather than on the download thread.
 * start launches the thread once, and pause, resume, retry, delete and remove move the download
 * between Status values through setStatus. setStatus also starts or stops a 1.5 second speed timer
 * and logs completion and failure events as JSON. handleStop turns the thread's stop cause into
 * completion, pause, broken-file or failure.
 */
package com.opera.android.browser.webview.downloads;

import android.os.Handler;
import android.text.TextUtils;

import com.opera.android.downloads.Download;
import com.opera.android.downloads.DownloadsUtils;
import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WebviewDownloadTask {

    /**
     * Non-null only while a sampling timer is scheduled; stopSpeedTimer cancels it and sets it
     * back to null.
     */
    private Timer speedTimer;

    enum Status {
        NOT_START,
        IN_PROGRESS,
        PAUSED,
        FAILED,
        COMPLETED,
        REMOVED,
        DELETED,
        FILE_BROKEN;

        /**
         * REMOVED and DELETED both map to COMPLETED, and NOT_START maps to the default NOT_START;
         * for example, DELETED yields Download.Status.COMPLETED.
         */
        static Download.Status toDownloadStatus(Status status) {
            Download.Status downloadState = Download.Status.NOT_START;
            if (status == Status.IN_PROGRESS) {
                downloadState = Download.Status.IN_PROGRESS;
            } else if (status == Status.PAUSED) {
                downloadState = Download.Status.PAUSED;
            } else if (status == Status.FAILED) {
                downloadState = Download.Status.FAILED;
            } else if (status == Status.COMPLETED) {
                downloadState = Download.Status.COMPLETED;
            } else if (status == Status.FILE_BROKEN) {
                downloadState = Download.Status.FILE_BROKEN;
            } else if(status == Status.REMOVED || status == Status.DELETED) {
                downloadState = Download.Status.COMPLETED;
            }

            return downloadState;
        }
    }

    public interface Observer {
        void logEvent(EventLogger.Scope scope, boolean success, String name, String message);
        void onSpeedReported(int downloadId, double speed);

        void onDownloadUpdated(int id);

        void onNameChanged(String name);
        void onContentTypeChanged(String contentType);
        void onEtagChanged(String etag);

        /**
         * setStatus passes the status from before the change here, not the new one.
         */
        void onStatusChanged(int downloadId, Download.Status status, int reason);

        void onFilePathChanged(int downloadId, String filePath);

        void onSpeedSampled(int downloadId, long speed);
        void onReceived(int downloadId, long received);
        void onTotalLengthChanged(int downloadId, long totalBytes);
    }

    final WebviewDownloadInfo info;
    final Observer observer;
    final Handler handler;
    private boolean started;
    /**
     * Built from the stored path in the constructor and rebuilt when the thread resolves the real
     * path.
     */
    private File file;
    /**
     * Null when no thread is running; handleStop clears it so that a later retry starts a fresh
     * thread.
     */
    WebviewDownloadThread thread;
    /**
     * Set only when pause() is reached for a network cause; setStatus clears it on any status
     * other than PAUSED.
     */
    private boolean resumeOnWifi;
    /**
     * Network seen at the last speed report; retry compares it with the current network.
     */
    DeviceInfoUtils.NetworkStatus networkStatus = DeviceInfoUtils.NetworkStatus.DISCONNECTED;

    // Forwards the download thread's callbacks to the main thread
    class DownloadThreadObserver implements WebviewDownloadThread.Observer {
        final WebviewDownloadTask task;
        DownloadThreadObserver(WebviewDownloadTask task) {
            this.task = task;
        }

        @Override
        public void onUpdated() {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    task.observer.onDownloadUpdated(task.info.getId());
                }
            });
        }

        @Override
        public void onFileBroken(final String message) {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    // The broken-file event is logged before handleStop changes the status to
                    // FILE_BROKEN.
                    task.reportFileBroken(task.info.getUrl(), message);
                    task.handleStop(DownloadStoppedException.Cause.FILE_BROKEN);
                }
            });
        }

        @Override
        public void onFilePathResolved(final String filePath) {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    task.setFilePath(filePath);
                }
            });
        }

        @Override
        public void onReceived(final long received) {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Received byte counts are forwarded only when the total length is unknown,
                    // because progress cannot then be worked out from the file length.
                    if (task.hasNoLength()) {
                        task.reportReceived(received);
                    }
                }
            });
        }

        @Override
        public void onTotalLength(final long totalLength) {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    task.setTotalLength(totalLength);
                }
            });
        }

        @Override
        public void onContentType(final String contentType) {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    task.setContentType(contentType);
                }
            });
        }

        @Override
        public void onStopped(final DownloadStoppedException.Cause cause) {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    task.handleStop(cause);
                }
            });
        }

        @Override
        public void onSpeed(final double speed) {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Refreshing the network status on every speed report gives retry the network
                    // that was in use before a change.
                    task.networkStatus = DeviceInfoUtils.getNetworkStatus(SystemUtil.getContext());
                    task.reportSpeed(speed);
                }
            });
        }

        @Override
        public void onName(final String name) {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    task.setName(name);
                }
            });
        }

        @Override
        public void onEtag(final String etag) {
            task.handler.post(new Runnable() {
                @Override
                public void run() {
                    task.setEtag(etag);
                }
            });
        }
    }

    private void reportSpeed(double speed) {
        observer.onSpeedReported(info.getId(), speed);
    }

    /**
     * A null cause means the thread finished normally; any other cause is mapped to a status, and
     * its ordinal is kept as the reason.
     */
    private void handleStop(DownloadStoppedException.Cause cause) {
        thread = null;
        // Stopping the timer also drains the thread's sampled bytes, but the thread is already
        // null here, so only the timer is cancelled.
        stopSpeedTimer();
        if (cause == null) {
            info.setCompletedTime(System.currentTimeMillis());
            setStatus(Status.COMPLETED, -1);
        } else {
            switch (cause) {
                case INTERRUPTED:
                    // An aborted thread leaves its file behind; it is removed only if delete() has
                    // marked the download DELETED.
                    if (info.getStatus() == Status.DELETED) {
                        file.delete();
                    }
                    break;
                case NET_IOEXCEPTION:
                case NET_WIFI_IS_OFF:
                    // pause() acts only from IN_PROGRESS, and true lets retry resume automatically
                    // when the network comes back.
                    pause(true, cause.ordinal());
                    break;
                case DOWNLOAD_NEED_RETRY:
                    pause(false, cause.ordinal());
                    break;
                case FILE_BROKEN:
                    setStatus(Status.FILE_BROKEN, cause.ordinal());
                    break;
                default:
                    setStatus(Status.FAILED, cause.ordinal());
                    break;
            }

        }
    }

    /**
     * reason is -1 when there is none; for FAILED it must be a valid Cause ordinal, because it is
     * used to index Cause.values().
     */
    private void setStatus(Status state, int reason) {
        if (state != Status.PAUSED) {
            resumeOnWifi = false;
        }
        // The old status is read before info is updated, because observers are given the previous
        // status.
        Download.Status oldState = getStatus();
        info.setStatus(state);

        if (state == Status.COMPLETED) {
            // For chunked or unknown-length content, the final file size becomes the total length
            // once the download completes.
            if (hasNoLength()) {
                info.setTotalLength(file.length());
            }
            reportCompleted(info.getUrl(), state);
        } else if (state == Status.FAILED) {
            DownloadStoppedException.Cause cause = DownloadStoppedException.Cause.values()[reason];
            reportFailed(cause);
        } else if(state == Status.IN_PROGRESS) {
            // Entering IN_PROGRESS restarts speed sampling from a fresh interval.
            startSpeedTimer();
        }

        observer.onStatusChanged(info.getId(), oldState, reason);
    }

    private void setFilePath(String path) {
        // Requires a non-empty path; the file and info are switched to it together, so getFile and
        // getProgress use the resolved file.
        assert !TextUtils.isEmpty(path);
        file = new File(path);
        info.setFilePath(path);
        info.setFilePathResolved(true);
        observer.onFilePathChanged(info.getId(), info.getFilePath());
    }



    /**
     * Logs a message such as {"<subdomain>":1}; if building the JSON fails, the event is skipped.
     */
    private void reportCompleted(String url, Status state) {
        try {
            String domain = DownloadsUtils.getSubdomain(url);
            JSONObject msg = new JSONObject();
            msg.put(domain, 1);
            observer.logEvent(EventLogger.Scope.UI,
                    true,
                    EventLogger.Name.DOWNLOAD_COMPLETED.getValue(),
                    msg.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Logs {"<message>":["<url>"]}, using "unknown" when the thread gave no message.
     */
    private void reportFileBroken(String url, String message) {
        try {
            JSONArray urls = new JSONArray();
            urls.put(url);
            JSONObject msg = new JSONObject();
            msg.put(message == null ? "unknown" : message, urls);
            observer.logEvent(EventLogger.Scope.UI,
                    true,
                    EventLogger.Name.DOWNLOAD_FILE_BROKEN.getValue(),
                    msg.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * resumeOnWifi is set before setStatus(PAUSED), which is the one status that does not clear
     * it.
     */
    private void pause(boolean netChanged, int reason) {
        if (info.getStatus() == Status.IN_PROGRESS) {
            pauseThread();
            this.resumeOnWifi = netChanged;
            setStatus(Status.PAUSED, reason);
        }
    }

    /**
     * Requires that no thread is running; the thread is built from the current info, so a resolved
     * path, etag and content type are reused when resuming.
     */
    private void startThread(long CPUTicks) {
        assert thread == null;
        thread = new WebviewDownloadThread(new DownloadThreadObserver(this),
                                    info.getFilePath(),
                                    info.getCookies(),
                                    info.canVerifyLength(),
                                    info.getReferrer(),
                                    info.getUrl(),
                                    info.getUserAgent(),
                                    info.getEtag(),
                                    info.getContentType());
        thread.setCPUTicks(CPUTicks);
        thread.start();
    }

    /**
     * Logs {"<cause text>":{"url":["<url>"],"count":1}}, and logs nothing when the URL is empty.
     */
    private void reportFailed(DownloadStoppedException.Cause cause) {
        String url = info.getUrl();
        if (!TextUtils.isEmpty(url)) {
            try {
                JSONArray urls = new JSONArray();
                urls.put(url);
                JSONObject urlInfo = new JSONObject();
                urlInfo.put("url", urls);
                urlInfo.put("count", 1);
                JSONObject msg = new JSONObject();
                msg.put(cause.getText(), urlInfo);
                observer.logEvent(EventLogger.Scope.UI,
                        true,
                        EventLogger.Name.DOWNLOAD_FAILED.getValue(),
                        msg.toString());
            } catch (JSONException ignored) {
            }
        }
    }

    private void setName(String name) {
        info.setName(name);
        observer.onNameChanged(name);
    }

    private void setContentType(String type) {
        info.setContentType(type);
        observer.onContentTypeChanged(type);
    }

    private void reportReceived(long received) {
        observer.onReceived(info.getId(), received);
    }

    private void setTotalLength(long totalLength) {
        info.setTotalLength(totalLength);
        observer.onTotalLengthChanged(info.getId(), totalLength);
    }

    private void setEtag(String etag) {
        info.setEtag(etag);
        observer.onEtagChanged(etag);
    }

    private void abortThread() {
        if (thread != null) {
            thread.abort();
        }
        stopSpeedTimer();
    }

    private void pauseThread() {
        if (thread != null) {
            thread.pauseDownload();
        }
        stopSpeedTimer();
    }

    /**
     * A total length of zero or less is treated as unknown.
     */
    final boolean hasNoLength() {
        // When a content maybe chunked or unknown Length,
        // we think its length is 0.
        return info.getTotalLength() <= 0;
    }

    /**
     * The handler is bound to the main looper, so all posted thread callbacks and timer ticks run
     * there.
     */
    WebviewDownloadTask(WebviewDownloadInfo info, Observer observer) {
        this.info = info;
        this.observer = observer;
        file = new File(this.info.getFilePath());
        handler = new Handler(SystemUtil.getContext().getMainLooper());
    }

    File getFile() {
        return file;
    }

    /**
     * The started flag makes start effective only once per task; later runs go through retry. The
     * thread is created before setStatus starts the timer, so the first sample finds it.
     */
    void start(long CPUTicks) {
        if (!started) {
            started = true;
            startThread(CPUTicks);
            setStatus(Status.IN_PROGRESS, -1);
        }
    }

    void resume(boolean netChanged) {
        retry(netChanged);
    }

    Download.Status getStatus() {
        return Status.toDownloadStatus(info.getStatus());
    }


    /**
     * Acts only from PAUSED, FAILED, FILE_BROKEN or COMPLETED. When netChanged is set, it resumes
     * only a download that was paused for the network, and only when the device is now on WIFI, or
     * on NOT_WIFI and it was NOT_WIFI at the last speed report. Otherwise it returns with no
     * change.
     */
    void retry(boolean netChanged) {
        Status state = info.getStatus();
        if (state == Status.PAUSED
                || state == Status.FAILED
                || state == Status.FILE_BROKEN
                || state == Status.COMPLETED) {
            int resource = -1;
            if (netChanged) {
                DeviceInfoUtils.NetworkStatus networkStatus = DeviceInfoUtils.getNetworkStatus(SystemUtil.getContext());
                // && binds tighter than ||, so the NOT_WIFI branch needs both the current and the
                // last recorded network to be NOT_WIFI.
                if (state == Status.PAUSED
                        && resumeOnWifi
                        && (networkStatus == DeviceInfoUtils.NetworkStatus.WIFI
                        || networkStatus == DeviceInfoUtils.NetworkStatus.NOT_WIFI
                        && this.networkStatus == DeviceInfoUtils.NetworkStatus.NOT_WIFI)) {
                    if (networkStatus == DeviceInfoUtils.NetworkStatus.WIFI) {
                        // The reason tells observers why it resumed: 1 for WIFI, 2 for NOT_WIFI;
                        // manual retries pass -1.
                        resource = 1;
                    } else {
                        resource = 2;
                    }
                } else {
                    return;
                }
            }
            // If the file already has the verified total length, for example 1000 of 1000 bytes,
            // the download is completed without starting a thread. A broken file is always
            // downloaded again.
            if (info.canVerifyLength() && file.length() == info.getTotalLength() && state != Status.FILE_BROKEN) {
                handleStop(null);
            } else {
                if (thread == null) {
                    if (state == Status.FILE_BROKEN) {
                        // A broken file is deleted so that the new thread does not continue from
                        // bad data.
                        file.delete();
                    }
                    startThread(0);
                } else if (state == Status.FILE_BROKEN) {
                    file.delete();
                    startThread(0);
                } else {
                    // An existing, paused thread is told to continue instead of being replaced.
                    thread.resumeDownload();
                }

                setStatus(Status.IN_PROGRESS, resource);
            }
        }
    }

    /**
     * Integer percentage of the file length over the total; for example, 250 of 1000 bytes gives
     * 25. Returns 0 when the length is unknown or cannot be verified.
     */
    long getProgress() {
        return hasNoLength() || !info.canVerifyLength() ?
                0 :  (file.length() * 100 / info.getTotalLength());
    }

    void delete() {
        Status state = info.getStatus();
        switch (state) {
            // For a running or paused download, the file is deleted later, when the aborted thread
            // reports INTERRUPTED to handleStop.
            case IN_PROGRESS:
            case PAUSED:
                abortThread();
                break;
            default:
                file.delete();
                break;
        }
        setStatus(Status.DELETED, -1);
    }

    /**
     * Marks a finished, failed or not-started download as REMOVED without touching its file;
     * running or paused downloads are left unchanged.
     */
    void remove() {
        Status state = info.getStatus();
        if (state != Status.IN_PROGRESS && state != Status.PAUSED) {
            setStatus(Status.REMOVED, -1);
        }
    }

    boolean isRemoved() {
        return info.getStatus() == Status.REMOVED || info.getStatus() == Status.DELETED;
    }

    long getFileLength() {
        return file.length();
    }

    WebviewDownloadInfo getInfo() {
        return info;
    }

    int getId() {
        return info.getId();
    }

    /**
     * Draining the thread's sampled bytes means the next interval does not count bytes received
     * while sampling was stopped.
     */
    private void stopSpeedTimer() {
        if (speedTimer != null) {
            speedTimer.cancel();
            speedTimer = null;
        }
        if (thread != null) {
            thread.drainSampledBytes();
        }
    }

    /**
     * Start of the current sampling interval, in milliseconds.
     */
    long lastSampleTime;

    /**
     * Any earlier timer is cancelled first, so there is never more than one timer.
     */
    private void startSpeedTimer() {
        stopSpeedTimer();

        lastSampleTime = System.currentTimeMillis();
        speedTimer = new Timer();
        // The timer fires on its own thread after 1500 ms and then every 1500 ms, and posts the
        // calculation to the handler.
        speedTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(thread != null) {
                            long now = System.currentTimeMillis();
                            long interval = now - lastSampleTime;
                            // Bytes per second: 3000 bytes drained over 1500 ms gives 3000 × 1000
                            // / 1500 = 2000. The result is -1 if no time has passed.
                            long speed = interval > 0 ? thread.drainSampledBytes() * 1000 / interval : -1;
                            observer.onSpeedSampled(info.getId(), speed);
                            lastSampleTime = now;
                        }
                    }
                });
            }
        }, 1500, 1500);
    }
}
