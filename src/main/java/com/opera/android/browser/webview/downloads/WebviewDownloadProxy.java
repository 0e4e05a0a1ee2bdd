/*
 * Bridges WebView downloads to a separately bound download service using raw Binder transactions,
 * and mirrors the service's per-download updates into local download objects. Page requests pass
 * through optional confirm and data-free dialogs and become WebviewDownload objects. Each object
 * is registered with the service at once, or parked in pendingTasks until the bind completes. On
 * connect, the proxy hands the service its callback binder, restores the stored download list from
 * the reply, then drains the parked tasks. Outgoing codes are 1 connect, 2 register, 3 pause, 4
 * resume, 5 remove, 6 cancel and 7 exit; incoming codes 9–16 are reposted to the main looper
 * before they touch any download.
 */
package com.opera.android.browser.webview.downloads;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.opera.android.BrowserExitingEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.OperaMainActivity;
import com.opera.android.RequestDialogOperation;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.browser.dialog.MessageDialog;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.downloads.Download.Status;
import com.opera.android.downloads.DownloadConfirmDialog;
import com.opera.android.downloads.DownloadManager;
import com.opera.android.downloads.DownloadsUtils;
import com.opera.android.downloads.PCSDownloadManager;
import com.opera.android.downloads.ShowDownloadsFragmentOperation;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.webpass.WebPassManager;
import com.drarino.browser.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebviewDownloadProxy {
    /**
     * Registered with the Main event group by the proxy's constructor, so it exists for the whole
     * life of the singleton.
     */
    static class EventHandler {
        final WebviewDownloadProxy proxy;

        EventHandler(WebviewDownloadProxy proxy) {
            this.proxy = proxy;
        }

        /**
         * Opening the downloads screen binds the service, which also restores the stored list
         * through onServiceConnected.
         */
        public void onShowDownloads(ShowDownloadsFragmentOperation operation) {
            this.proxy.bindDownloadService();
        }

        /**
         * Sends code 7 with 1 for a forced exit and 0 otherwise, and expects no reply; when the
         * service is not bound, transact only recycles the parcel.
         */
        public void onBrowserExiting(BrowserExitingEvent event) {
            Parcel data = Parcel.obtain();
            data.writeInt(event.forceExit ? 1 : 0);
            this.proxy.transact(7, data, null, 0);
        }
    }

    // A download that waits until the download service is bound.
    static class PendingTask {
        /**
         * The download to register once the service binder arrives.
         */
        final WebviewDownload download;
        /**
         * Passed through to registerDownload as its check value, which is written as a long after
         * the info and the autoFile flag.
         */
        final long delay;
        /**
         * Holds queueDownload's autoFile argument; the interactive flag is not stored, and replay
         * in onServiceConnected always passes true.
         */
        final boolean silent;

        PendingTask(WebviewDownload download, long delay, boolean silent) {
            this.download = download;
            this.delay = delay;
            this.silent = silent;
        }
    }

    /**
     * Eagerly created singleton, so the EventHandler is registered as soon as the class is
     * initialised.
     */
    private static final WebviewDownloadProxy instance = new WebviewDownloadProxy();
    /**
     * True from the bind request until onServiceConnected finishes, and cleared early if
     * startService or bindService fails; bindDownloadService checks it to avoid a second bind.
     */
    boolean bindingService;
    /**
     * Keyed by the download info id and filled only after a successful code-2 send; callbacks for
     * ids not present here are dropped.
     */
    final SparseArray<WebviewDownload> downloads = new SparseArray();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Set when the user confirms the continue dialog and consumed, then cleared, at the end of a
     * non-empty restoreDownloads.
     */
    boolean resumeAllPending;
    /**
     * Null until connected and cleared on disconnect; isServiceBound also requires the binder to
     * still be alive.
     */
    IBinder serviceBinder;
    final List<PendingTask> pendingTasks = new ArrayList();
    /**
     * Set at startup when the service was not running; restoreDownloads turns only the first
     * IN_PROGRESS entry into PAUSED, then clears it.
     */
    private boolean pausePending;
    /**
     * Makes onBrowserStart act only once per proxy.
     */
    private boolean startupChecked;
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is stored first because transact refuses to send while isServiceBound is
            // false.
            WebviewDownloadProxy.this.serviceBinder = service;
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            data.writeStrongBinder(WebviewDownloadProxy.this.clientBinder);
            // Handshake code 1 carries the client binder for callbacks, and the reply carries the
            // stored download JSON; restore and drain happen only when the send succeeded.
            if (WebviewDownloadProxy.this.transact(1, data, reply, 0)) {
                WebviewDownloadProxy.this.restoreDownloads(reply.readString());
                Iterator<PendingTask> iterator = WebviewDownloadProxy.this.pendingTasks.iterator();
                while (iterator.hasNext()) {
                    // If the service dies mid-drain, the loop stops and the remaining tasks stay
                    // queued for the next connection.
                    if (!WebviewDownloadProxy.this.isServiceBound()) {
                        break;
                    }
                    PendingTask task = iterator.next();
                    WebviewDownloadProxy.this.registerDownload(task.download, task.delay, task.silent, true);
                    iterator.remove();
                }
            }
            // Only the reply is recycled here; transact has already recycled the data parcel.
            reply.recycle();
            // Cleared whether or not the handshake succeeded, so a later bindDownloadService may
            // try again.
            WebviewDownloadProxy.this.bindingService = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the binder is dropped; the downloads map and pendingTasks are kept for a later
            // reconnect.
            WebviewDownloadProxy.this.serviceBinder = null;
        }
    };
    // Receives callbacks from the download service.
    final IBinder clientBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            boolean handled = true;
            switch (code) {
                // Reads a scope ordinal, a check-enable int, an event name and a JSON string, in
                // that order, matching the service's writer; malformed JSON makes the transaction
                // report false.
                case 8:
                    EventLogger.Scope scope = EventLogger.Scope.values()[data.readInt()];
                    boolean checkEnable = data.readInt() != 0;
                    String eventName = data.readString();
                    String value = data.readString();
                    try {
                        EventLogger.postEvent(scope, checkEnable, eventName, new JSONObject(value));
                    } catch (JSONException e) {
                        handled = false;
                    }
                    return handled;
                // All per-download updates share one path and report handled without writing to
                // reply.
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                    WebviewDownloadProxy.this.dispatchCallback(code, data);
                    return true;
                // Unknown codes return false so that Binder treats them as unhandled.
                default:
                    return false;
            }
        }
    };

    private WebviewDownloadProxy() {
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
    }

    public static WebviewDownloadProxy getInstance() {
        return instance;
    }

    // Applies a per-download update from the service on the main thread.
    private void dispatchCallback(int code, Parcel data) {
        final int id = data.readInt();
        switch (code) {
            case 9:
                final Double progress = Double.valueOf(data.readDouble());
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebviewDownload download = (WebviewDownload) WebviewDownloadProxy.this.downloads.get(id);
                        if (download != null) {
                            download.setProgress(progress.doubleValue());
                        }
                    }
                });
                return;
            case 10:
                // Reads the status ordinal, then a cause index, where a negative index means no
                // cause.
                final Status status = Status.values()[data.readInt()];
                final int causeIndex = data.readInt();
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebviewDownload download = (WebviewDownload) WebviewDownloadProxy.this.downloads.get(id);
                        if (download != null) {
                            download.setStatus(status);
                            if (causeIndex >= 0) {
                                // For FAILED, FILE_BROKEN and PAUSED, a toast appears only for the
                                // three causes listed; for example, PAUSED with NET_WIFI_IS_OFF
                                // shows download_wifi_is_off, while other causes stay silent.
                                if (status == Status.FAILED || status == Status.FILE_BROKEN || status == Status.PAUSED) {
                                    DownloadStoppedException.Cause cause = DownloadStoppedException.Cause.values()[causeIndex];
                                    if (cause == DownloadStoppedException.Cause.FILE_IOEXCEPTION || cause == DownloadStoppedException.Cause.NET_WIFI_IS_OFF || cause == DownloadStoppedException.Cause.FILE_BROKEN) {
                                        WebviewDownloadProxy.showStopReason(cause);
                                        return;
                                    }
                                    return;
                                } else if (status == Status.IN_PROGRESS && causeIndex == 1) {
                                    DownloadsUtils.showToast(R.string.download_wifi_is_on);
                                }
                            }
                        }
                    }
                });
                return;
            case 11:
                // The service sends the file as a path string.
                final File file = new File(data.readString());
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebviewDownload download = (WebviewDownload) WebviewDownloadProxy.this.downloads.get(id);
                        if (download != null) {
                            download.setFile(file);
                        }
                    }
                });
                return;
            case 12:
                final String title = data.readString();
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebviewDownload download = (WebviewDownload) WebviewDownloadProxy.this.downloads.get(id);
                        if (download != null) {
                            download.setTitle(title);
                        }
                    }
                });
                return;
            case 13:
                final long position = data.readLong();
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebviewDownload download = (WebviewDownload) WebviewDownloadProxy.this.downloads.get(id);
                        if (download != null) {
                            download.setPosition(position);
                        }
                    }
                });
                return;
            case 14:
                final long offset = data.readLong();
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebviewDownload download = (WebviewDownload) WebviewDownloadProxy.this.downloads.get(id);
                        if (download != null) {
                            download.setOffset(offset);
                        }
                    }
                });
                return;
            case 15:
                // Code 15 carries only the id and hands the finished download to DownloadManager.
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebviewDownload download = (WebviewDownload) WebviewDownloadProxy.this.downloads.get(id);
                        if (download != null) {
                            DownloadManager.getInstance().onDownloadCompleted(download);
                        }
                    }
                });
                return;
            case 16:
                final long downloadedSize = data.readLong();
                this.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        WebviewDownload download = (WebviewDownload) WebviewDownloadProxy.this.downloads.get(id);
                        if (download != null) {
                            download.setDownloadedSize(downloadedSize);
                        }
                    }
                });
                return;
            default:
                return;
        }
    }

    /**
     * Converts the task-level status into the Download status that WebviewDownload expects.
     */
    private WebviewDownload createDownload(WebviewDownloadInfo info, String downloadUrl, WebviewDownloadTask.Status status, long downloadedBytes, long totalBytes, long estimatedBytes, long completeTime) {
        return new WebviewDownload(info, downloadUrl, WebviewDownloadTask.Status.toDownloadStatus(status), downloadedBytes, totalBytes, estimatedBytes, completeTime);
    }

    /**
     * Both buttons share one listener, so the "no notification any more" checkbox is saved on
     * either choice (checked stores false); only the positive button runs performAction.
     */
    private void showDataFreeDialog(final Runnable performAction) {
        OperaMainActivity context = SystemUtil.getMainActivity();
        final OperaDialog dialog = new OperaDialog(context);
        dialog.setTitle(R.string.attention);
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int index) {
                boolean notificationEnabled = true;
                SettingsManager sm = SettingsManager.getInstance();
                if (((CheckBox) dialog.findViewById(R.id.no_notification_any_more)).isChecked()) {
                    notificationEnabled = false;
                }
                sm.setBoolean("download_notification_in_data_free_mode", notificationEnabled);
                // -1 is DialogInterface.BUTTON_POSITIVE.
                if (index == -1) {
                    performAction.run();
                }
                dialogInterface.dismiss();
            }
        };
        dialog.setPositiveButton(R.string.download_no_free_dialog_positive, dialogListener);
        dialog.setNegativeButton(R.string.download_no_free_dialog_negative, dialogListener);
        int layoutRes = R.layout.download_notification_in_data_free_mode;
        View dialogContent = LayoutInflater.from(context).inflate(layoutRes, null);
        dialog.hideMessage();
        TextView message = (TextView) dialogContent.findViewById(R.id.dialog_message);
        message.setText(R.string.download_no_free_dialog_msg);
        dialog.setCustomView(dialogContent);
        dialog.show();
    }

    /**
     * Expects an object with a "webview_downloads" array and skips null entries. A JSON error ends
     * parsing but keeps the entries already collected. Each decoded entry is queued with check 0,
     * autoFile false and interactive false. An empty string skips everything, including the
     * resumeAllPending step.
     */
    private void restoreDownloads(String storedDownloads) {
        if (!TextUtils.isEmpty(storedDownloads)) {
            List<JSONObject> downloadArray = new ArrayList();
            try {
                JSONObject host = new JSONObject(storedDownloads);
                if (!host.isNull("webview_downloads")) {
                    JSONArray tempDownloadArray = host.getJSONArray("webview_downloads");
                    for (int i = 0; i < tempDownloadArray.length(); i++) {
                        if (!tempDownloadArray.isNull(i)) {
                            downloadArray.add(tempDownloadArray.getJSONObject(i));
                        }
                    }
                }
            } catch (JSONException e) {
            }
            for (JSONObject downloadData : downloadArray) {
                WebviewDownloadInfo downloadInfo = WebviewDownloadInfo.fromJson(downloadData);
                if (downloadInfo != null) {
                    // Because pausePending is cleared on the first match, a second IN_PROGRESS
                    // entry stays IN_PROGRESS.
                    if (this.pausePending && downloadInfo.getStatus() == WebviewDownloadTask.Status.IN_PROGRESS) {
                        downloadInfo.setStatus(WebviewDownloadTask.Status.PAUSED);
                        this.pausePending = false;
                    }
                    queueDownload(createDownload(downloadInfo, downloadInfo.getUrl(), downloadInfo.getStatus(), downloadInfo.getDownloadedBytes(), downloadInfo.getTotalBytes(), downloadInfo.getEstimatedSize(), downloadInfo.getCompleteTime()), 0, false, false);
                }
            }
            // Resuming runs after every restored download has been queued, so DownloadManager can
            // see them all.
            if (this.resumeAllPending) {
                DownloadManager.getInstance().resumePausedDownloads();
                this.resumeAllPending = false;
            }
        }
    }

    private void addPcsDownload(String url, String name, String source, long size) {
        // Cloud downloads bypass the service entirely and go to the PCS manager with the referer
        // as source.
        PCSDownloadManager.getInstance().addCloudDownload(url, name, source, size, null);
    }

    /**
     * Sends only the download id. A true result means the binder call did not throw, not that the
     * service acted on it.
     */
    private boolean sendRequest(int code, int targetId) {
        Parcel data = Parcel.obtain();
        data.writeInt(targetId);
        return transact(code, data, null, 0);
    }

    // Sends a request to the download service; the data parcel is recycled once sent.
    private boolean transact(int code, Parcel data, Parcel reply, int flags) {
        boolean sent = false;
        if (isServiceBound()) {
            try {
                this.serviceBinder.transact(code, data, reply, flags);
                sent = true;
                if (data != null) {
                    data.recycle();
                }
            } catch (RemoteException e) {
                if (data != null) {
                    data.recycle();
                }
            } catch (Throwable th) {
                if (data != null) {
                    data.recycle();
                }
                throw th;
            }
        } else if (data != null) {
            data.recycle();
        }
        return sent;
    }

    /**
     * Returns true when the download was registered now. Otherwise it stores the download and
     * returns false so that the caller binds; the interactive flag is lost in that case.
     */
    private boolean queueDownload(WebviewDownload download, long check, boolean autoFile, boolean interactive) {
        if (isServiceBound()) {
            registerDownload(download, check, autoFile, interactive);
            return true;
        }
        this.pendingTasks.add(new PendingTask(download, check, autoFile));
        return false;
    }

    /**
     * Maps a stop cause to a string resource; a cause outside the switch leaves resId at -1, which
     * is passed to showToast unchanged.
     */
    private static void showStopReason(DownloadStoppedException.Cause cause) {
        int resId = -1;
        switch (cause) {
            case NET_IOEXCEPTION:
                resId = R.string.downloading_connection_aborted;
                break;
            case FILE_IOEXCEPTION:
                resId = R.string.downloading_file_io_exception;
                break;
            case NET_WIFI_IS_OFF:
                resId = R.string.download_wifi_is_off;
                break;
            case FILE_BROKEN:
                resId = R.string.downloading_file_broken;
                break;
        }
        DownloadsUtils.showToast(resId);
    }

    /**
     * Writes the info parcelable, the autoFile int and the check long, in that order, as code 2. A
     * repeated id is still sent, but the first WebviewDownload stays in the map and
     * DownloadManager is not told twice.
     */
    final void registerDownload(WebviewDownload download, long check, boolean autoFile, boolean interactive) {
        int id = download.getInfo().getId();
        Parcel data = Parcel.obtain();
        data.writeParcelable(download.getInfo(), 0);
        data.writeInt(autoFile ? 1 : 0);
        data.writeLong(check);
        if (transact(2, data, null, 0) && this.downloads.get(id) == null) {
            this.downloads.put(id, download);
            DownloadManager.getInstance().addDownload(download, interactive);
        }
    }

    /**
     * Asked at startup when the service is not running. Both buttons log "1" or "0". Confirming
     * binds the service, through the data-free dialog if needed, and sets resumeAllPending so that
     * the next restore resumes the paused downloads.
     */
    private void showContinueDialog() {
        DialogInterface.OnClickListener positiveButtonListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean confirm = false;
                if (which == -1) {
                    confirm = true;
                }
                // The same listener serves both buttons, so which == -1 (BUTTON_POSITIVE) is the
                // only confirm signal.
                EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.DOWNLOAD_CONTINUE_DIALOG.getValue(), confirm ? "1" : "0");
                if (confirm) {
                    if (isDataFreeMode()) {
                        showDataFreeDialog(new Runnable() {
                            @Override
                            public void run() {
                                WebviewDownloadProxy.this.bindDownloadService();
                                WebviewDownloadProxy.this.resumeAllPending = true;
                            }
                        });
                    } else {
                        WebviewDownloadProxy.this.bindDownloadService();
                        WebviewDownloadProxy.this.resumeAllPending = true;
                    }
                }
                dialog.dismiss();
            }
        };
        final OperaDialog dialog = new OperaDialog(SystemUtil.getMainActivity());
        dialog.setTitle(R.string.file_download);
        dialog.setMessage(R.string.continue_download_when_browser_start);
        dialog.setPositiveButton(R.string.continue_download_dialog_positive_button, positiveButtonListener);
        dialog.setNegativeButton(R.string.continue_download_dialog_negative_button, positiveButtonListener);
        // Only the buttons close it, so every dismissal is logged with a choice.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The positive button exists only after show, which is why its styling is applied
                // in the show listener.
                Button positiveButton = dialog.getButton(-1);
                if (positiveButton != null) {
                    positiveButton.setTextColor(SystemUtil.getContext().getResources().getColorStateList(R.color.blue_button_text));
                    positiveButton.setBackgroundResource(R.drawable.blue_button);
                }
            }
        });
        dialog.show();
    }

    /**
     * Starts the service before binding it, so it remains a started service beyond the binding.
     * Flag 9 is BIND_AUTO_CREATE (1) plus BIND_ABOVE_CLIENT (8). A failure of either call clears
     * bindingService so that a later call can retry.
     */
    final void bindDownloadService() {
        if (!this.bindingService && !isServiceBound()) {
            Context context = SystemUtil.getContext();
            Intent intent = new Intent(context, DownloadService.class);
            intent.putExtra("Drarino", true);
            this.bindingService = true;
            if (context.startService(intent) == null) {
                this.bindingService = false;
            } else if (!context.bindService(intent, this.serviceConnection, 9)) {
                this.bindingService = false;
            }
        }
    }

    /**
     * Both the notice setting and WebPass availability must hold before the data-free dialog is
     * shown.
     */
    final boolean isDataFreeMode() {
        return SettingsManager.getInstance().isDataFreeDownloadNoticeEnabled() && WebPassManager.getInstance().isAvailable();
    }

    final boolean isServiceBound() {
        // isBinderAlive catches a service process that died before onServiceDisconnected cleared
        // the field.
        return this.serviceBinder != null && this.serviceBinder.isBinderAlive();
    }

    void pauseDownload(int id) {
        // Pause is fire-and-forget; the local map is not changed, and state arrives later through
        // status callbacks.
        sendRequest(3, id);
    }

    /**
     * When downloading is not possible, a message dialog is shown instead. With confirmation
     * enabled, the dialog's positive button enqueues with the user's filename, notify and cloud
     * choices. Without it, the download is enqueued only if checkFreeSpace accepts the size.
     */
    public void requestDownload(final String url, final String userAgent, final String mimeType, final String cookie, final String referer, final long bytes) {
        if (SystemUtil.canDownload()) {
            DownloadConfirmDialog dialog;
            if (SettingsManager.getInstance().isDownloadConfirmationEnabled()) {
                dialog = new DownloadConfirmDialog(DownloadsUtils.getFileName(cookie, userAgent, referer), bytes, new DownloadConfirmDialog.PositiveButtonListener() {
                    @Override
                    public void onPositiveButtonClicked(String filename, boolean notifyOnFinish, boolean cloud) {
                        enqueueDownload(filename, notifyOnFinish, url, userAgent, mimeType, cookie, referer, bytes, cloud);
                    }
                });
                EventDispatcher.post(new ShowFragmentOperation(dialog, ShowFragmentOperation.Type.Add, 4097));
            } else if (DownloadsUtils.checkFreeSpace(bytes)) {
                enqueueDownload(null, false, url, userAgent, mimeType, cookie, referer, bytes, false);
            }
        } else {
            EventDispatcher.post(new RequestDialogOperation(new MessageDialog(-1, R.string.download_not_avaliable_dialog_message), null));
        }
    }

    /**
     * Skips confirmation and the free-space check, always asks to notify on finish, and passes -1
     * as the size with no cookie or referer.
     */
    public void requestDownloadSilently(String url, String userAgent, String contentDisposition, String mimeType, boolean cloud) {
        enqueueDownload(url, true, userAgent, contentDisposition, mimeType, null, null, -1, cloud);
    }

    /**
     * Cloud requests go straight to the PCS manager. Otherwise a WebviewDownloadInfo is built,
     * with a derived filename when none was given, and queued with check 1000, autoFile true and
     * interactive true. In data-free mode this waits for the positive button of the data-free
     * dialog.
     */
    public void enqueueDownload(String filename, boolean notifyOnFinish, String userAgent, String url, String mimeType, String cookie, String referer, long bytes, boolean cloud) {
        if (cloud) {
            addPcsDownload(url, filename, referer, bytes);
            return;
        }
        WebviewDownloadInfo info = new WebviewDownloadInfo(url, userAgent, TextUtils.isEmpty(filename) ? DownloadsUtils.getFileName(cookie, url, referer) : filename, notifyOnFinish, mimeType, bytes);
        if (!TextUtils.isEmpty(referer)) {
            info.setReferrer(referer);
        }
        final WebviewDownload download = createDownload(info, info.getUrl(), info.getStatus(), info.getDownloadedBytes(), info.getTotalBytes(), info.getEstimatedSize(), info.getCompleteTime());
        Runnable startDownload = new Runnable() {
            @Override
            public void run() {
                // When the download is only queued, a bind is started; onServiceConnected later
                // registers it from pendingTasks.
                if (!queueDownload(download, 1000, true, true)) {
                    bindDownloadService();
                }
            }
        };
        if (isDataFreeMode()) {
            showDataFreeDialog(startDownload);
        } else {
            startDownload.run();
        }
    }

    /**
     * If the service is still running, it just binds, and downloads carry on. Otherwise, unless
     * the skip setting is on, it marks pausePending and asks whether to continue, but only when
     * the network is up. startupChecked is set even when nothing was done.
     */
    public void onBrowserStart() {
        if (!this.startupChecked) {
            if (!isServiceBound()) {
                if (SystemUtil.isServiceRunning(SystemUtil.getContext(), DownloadService.class.getName())) {
                    bindDownloadService();
                } else if (!SettingsManager.getInstance().skipDownloadServiceOnStart()) {
                    // Without a network no dialog appears, yet pausePending stays set, so a later
                    // restore, for example from the downloads screen, still pauses the first
                    // in-progress entry.
                    this.pausePending = true;
                    if (DeviceInfoUtils.isNetworkAvailable(SystemUtil.getContext())) {
                        showContinueDialog();
                    }
                }
            }
            this.startupChecked = true;
        }
    }

    void resumeDownload(int id) {
        // Resume is fire-and-forget, like pause.
        sendRequest(4, id);
    }

    void removeDownload(int id) {
        // The entry is dropped only if the request was sent; otherwise it stays so that later
        // callbacks still reach it.
        if (sendRequest(5, id)) {
            this.downloads.remove(id);
        }
    }

    void cancelDownload(int id) {
        // Same rule as removeDownload, using code 6.
        if (sendRequest(6, id)) {
            this.downloads.remove(id);
        }
    }
}
