/*
 * Keeps one bridge between the app and a download service reached through a bound binder. Requests
 * go out as binder transactions with integer codes: 1 registers a callback and returns saved
 * downloads as JSON, 2 adds an item, 3 to 6 pause, resume, cancel and remove, and 7 reports exit.
 * The service answers through a local Binder whose codes 8 to 17 carry log records and per-item
 * updates. Those updates are posted to the main thread and applied to items kept in a SparseArray
 * keyed by task unique id. Downloads asked for while no live binder exists wait in a pending list
 * and are sent from onServiceConnected, after the saved downloads are restored.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.browser.webview.downloads.DownloadService;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.downloads.DownloadConfirmDialog;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.PermissionUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * INSTANCE is built when the class is first loaded, and the private constructor registers the app
 * event listener at that moment, so the listener is registered once for the whole process.
 */
public class DownloadServiceBridge {

    /**
     * A download requested while the remote service is not connected.
     * It is sent to the service in the onServiceConnected callback.
     */
    static class PendingDownload {
        final ManagedDownloadItem item;
        /**
         * Delay in milliseconds written into the add command; addDownload uses 1000 and restored
         * downloads use 0.
         */
        final long delayMs;
        /**
         * Only notify and the delay are kept here, so a queued item is later sent with startNow
         * false and showToastOnFailure true, whatever addDownload chose.
         */
        final boolean notify;

        PendingDownload(ManagedDownloadItem item, long delayMs, boolean notify) {
            this.item = item;
            this.delayMs = delayMs;
            this.notify = notify;
        }
    }

    /**
     * scheduleItem fills this list whenever isRemoteConnected is false, and onServiceConnected
     * drains it in insertion order.
     */
    private final List<PendingDownload> pendingDownloads = new ArrayList<>();

    private static final DownloadServiceBridge INSTANCE = new DownloadServiceBridge();

    public static DownloadServiceBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Binder calls to onTransact arrive on a binder thread, so every item update is posted here
     * and activeItems and the items are only touched on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Keyed by the task's unique id and filled only by sendAddItem after a successful add
     * transaction; cancelItem and removeItem drop entries, and callbacks for ids not present are
     * ignored.
     */
    private final SparseArray<ManagedDownloadItem> activeItems = new SparseArray<>();
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; isRemoteConnected also
     * requires isBinderAlive, so a dead binder counts as disconnected even before it is cleared.
     */
    private IBinder remoteBinder;
    /**
     * True from bindRemoteService until onServiceConnected, or until starting or binding the
     * service fails; while true, further bindRemoteService calls return at once.
     */
    private boolean binding;
    /**
     * Set by start when interrupted downloads exist, and read and cleared in restoreFromJson.
     */
    private boolean resumeOnStart;
    /**
     * Set only by the positive button of the continue dialog, and consumed in restoreFromJson,
     * where it resumes paused tasks.
     */
    private boolean continueConfirmed;
    /**
     * Makes start run its body at most once per process.
     */
    private boolean started;
    /**
     * Sent to the service in transaction 1 so the service can call back; codes outside 8 to 17
     * return false and are not handled.
     */
    private final IBinder callbackBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
            switch (code) {
                case 8: // log event sent by the service
                    // The int is an enum ordinal, so the service must use the same Scope order; 0
                    // maps to the first constant, and an int outside the range throws an index
                    // exception.
                    EventLogger.Scope scope = EventLogger.Scope.values()[data.readInt()];
                    // Any nonzero int reads as true.
                    boolean highPriority = data.readInt() != 0;
                    String event = data.readString();
                    String json = data.readString();
                    try {
                        EventLogger.logRecord(scope, highPriority, event, new JSONObject(json));
                    } catch (JSONException e) {
                        // JSON that fails to parse drops the record and reports the transaction as
                        // unhandled.
                        return false;
                    }
                    return true;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    // Every code from 9 to 17 starts with the item id, which handleCallback reads
                    // first.
                    handleCallback(code, data);
                    return true;
                default:
                    return false;
            }
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Stored before the first transaction because transactRemote checks this field and
            // would otherwise send nothing.
            remoteBinder = service;

            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            // The callback binder is the only payload of code 1.
            data.writeStrongBinder(callbackBinder);
            // register the callback binder, the reply holds the saved downloads
            if (transactRemote(1, data, reply, 0)) {
                // The reply is read only when the transact call did not throw; restoring first
                // puts saved downloads into activeItems before queued ones are sent.
                restoreFromJson(reply.readString());

                // send downloads queued while the service was not connected
                for (Iterator<PendingDownload> iterator = pendingDownloads.iterator(); iterator.hasNext(); ) {
                    // Each pass checks the binder again; if it has died, the loop stops and the
                    // remaining items stay queued for the next connection.
                    if (isRemoteConnected()) {
                        PendingDownload pending = iterator.next();
                        sendAddItem(pending.item, pending.delayMs, pending.notify, true, false);
                        iterator.remove();
                    } else {
                        break;
                    }
                }
            }
            // Only the reply is recycled here, because transactRemote already recycled the data
            // parcel on every path.
            reply.recycle();

            // Cleared whether or not transaction 1 succeeded, so later bindRemoteService calls can
            // try again.
            binding = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is dropped; the connection stays registered, so the platform may
            // call onServiceConnected again when the service returns, which registers the callback
            // again.
            remoteBinder = null;
        }
    };

    private DownloadServiceBridge() {
        // Subscribes AppEventListener on the Main group so exit and fragment events reach this
        // bridge.
        EventDispatcher.register(new AppEventListener(), EventDispatcher.Group.Main);
    }

    /**
     * Order: the started flag, then an already live binder, then a running service, then the skip
     * setting, then interrupted downloads. Example: the service is not running, skipping is off,
     * interrupted downloads exist and the dialog is supported; resumeOnStart becomes true, the
     * dialog shows, and binding waits for a button click.
     */
    public void start() {
        if (started) return;
        started = true;

        if (isRemoteConnected()) return;

        Context context = SystemUtil.getAppContext();
        // A running service is joined at once, without the skip setting or the continue dialog.
        if (SystemUtil.isServiceRunning(context, DownloadService.class.getName())) {
            bindRemoteService();
            return;
        }

        // When skipping is on, the service is neither started nor bound here; a later addDownload
        // or fragment suggestion event binds it.
        if (SettingsManager.getInstance().skipDownloadServiceOnStart()) return;

        if (SettingsManager.getInstance().hasInterruptedDownloads()) {
            resumeOnStart = true;
            // Without dialog support, resumeOnStart stays true and binding goes ahead, so
            // restoreFromJson starts the in-progress items itself.
            if (DeviceInfoUtils.isContinueDialogSupported(context)) {
                showContinueDialog();
                return;
            }
        }

        bindRemoteService();
    }

    private void showContinueDialog() {
        // Both buttons share this listener, and which tells them apart; either choice binds the
        // service, but only the positive one sets continueConfirmed.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean clickCont = (which == DialogInterface.BUTTON_POSITIVE);
                // The choice is logged as "1" for continue and "0" otherwise.
                EventLogger.logRecord(
                        EventLogger.Scope.UI,
                        true,
                        EventLogger.EventName.DOWNLOAD_CONTINUE_DIALOG.getString(),
                        (clickCont ? "1" : "0")
                );
                DrarinoStatsReporter.logEvent(new DownloadDialogEvent(
                        DownloadDialogEvent.DownloadDialogType.DOWNLOAD_CONTINUE_DIALOG, clickCont
                ));
                if (clickCont) {
                    // Set before bindRemoteService so that restoreFromJson, which runs once the
                    // service connects, sees it.
                    continueConfirmed = true;
                }
                bindRemoteService();
                dialog.dismiss();
            }
        };

        OperaDialog dialog = new OperaDialog(SystemUtil.getMainActivity());
        dialog.setTitle(R.string.file_download);
        dialog.setMessage(R.string.continue_download_when_browser_start);
        dialog.setPositiveButton(R.string.continue_download_dialog_positive_button, listener);
        dialog.setNegativeButton(R.string.continue_download_dialog_negative_button, listener);
        // Touches outside the dialog do not dismiss it, so a button click is what leads to the
        // bind.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void bindRemoteService() {
        // Guards against a second start and bind while a connection is pending or already live.
        if (binding || isRemoteConnected()) return;

        Context context = SystemUtil.getAppContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra("Drarino", true);
        // Set before starting so that a failure at any later step can clear it.
        binding = true;
        try {
            // The service is started before it is bound; a null result from startService is
            // treated as failure and stops the bind.
            if (SystemUtil.startService(context, intent) == null) {
                binding = false;
            }
        } catch (Exception e) {
            // Any exception from starting the service is printed and treated like a null result.
            e.printStackTrace();
            binding = false;
        }

        if (!binding) return;

        // BIND_AUTO_CREATE creates the service if needed, and BIND_ABOVE_CLIENT raises its
        // importance above this app; if bindService returns false, onServiceConnected never fires,
        // so binding is cleared here.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_ABOVE_CLIENT)) {
            binding = false;
        }
    }

    private void handleCallback(int cmd, Parcel data) {
        // All fields are read right away on the binder thread, before the runnable is posted,
        // since the parcel is only valid during onTransact; only the copied values reach the main
        // thread.
        final int id = data.readInt();
        switch (cmd) {
            case 9: // percent
                // Boxed so the runnable can capture it; it is unboxed in setPercent.
                final Double percent = data.readDouble();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagedDownloadItem item = activeItems.get(id);
                        if (item != null) {
                            item.setPercent(percent);
                        }
                    }
                });
                break;
            case 10: // state and error index
                // The state is an ordinal into DownloadState; errorIndex is an ordinal into
                // ErrorType when zero or more, and a negative value means no error data.
                final DownloadItem3.DownloadState status = DownloadItem3.DownloadState.values()[data.readInt()];
                final int errorIndex = data.readInt();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagedDownloadItem item = activeItems.get(id);
                        if (item != null) {
                            DownloadItem3.DownloadState oldState = item.getState();
                            // Checked before setState because it needs the old state: a move from
                            // FILE_BROKEN to IN_PROGRESS posts a CompactCardB event for the item.
                            if (oldState == DownloadItem3.DownloadState.FILE_BROKEN
                                    && status == DownloadItem3.DownloadState.IN_PROGRESS) {
                                EventDispatcher.post(new CompactCardB(item));
                            }
                            item.setState(status);

                            // The stats step is derived after the new state is applied; a null
                            // step logs nothing.
                            DownloadEvent.DownloadStep step = DownloadEvent.DownloadStep.fromDownloadStatus(item);
                            if (step != null) {
                                DrarinoStatsReporter.logEvent(new DownloadEvent(
                                        step,
                                        item.getFile()
                                ));
                            }

                            if (errorIndex >= 0) {
                                if (status == DownloadItem3.DownloadState.FAILED
                                        || status == DownloadItem3.DownloadState.FILE_BROKEN
                                        || status == DownloadItem3.DownloadState.PAUSED) {
                                    // error happened
                                    DownloadException.ErrorType errorType = DownloadException.ErrorType.values()[errorIndex];
                                    // Only these three error types show a toast; others, such as
                                    // NET_IOEXCEPTION, arrive here without one, even though
                                    // showErrorToast has a string for them.
                                    if (errorType == DownloadException.ErrorType.FILE_IOEXCEPTION
                                            || errorType == DownloadException.ErrorType.NET_WIFI_IS_OFF
                                            || errorType == DownloadException.ErrorType.FILE_BROKEN) {
                                        showErrorToast(errorType);
                                    }
                                } else if (status == DownloadItem3.DownloadState.IN_PROGRESS) {
                                    // With IN_PROGRESS, an error index of exactly 1 shows the
                                    // Wi-Fi-on toast, and any other value shows nothing.
                                    if (errorIndex == 1) {
                                        DownloadUtils.showToast(R.string.download_wifi_is_on);
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            case 11: // file
                final File file = new File(data.readString());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagedDownloadItem item = activeItems.get(id);
                        if (item != null) {
                            item.setFile(file);
                        }
                    }
                });
                break;
            case 12: // mime type
                final String mimeType = data.readString();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagedDownloadItem item = activeItems.get(id);
                        if (item != null) {
                            item.setMimeType(mimeType);
                        }
                    }
                });
                break;
            case 14: // total size
                final long totalSize = data.readLong();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagedDownloadItem item = activeItems.get(id);
                        if (item != null) {
                            item.setTotalSize(totalSize);
                        }
                    }
                });
                break;
            case 13: // downloaded bytes
                final long bytes = data.readLong();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagedDownloadItem item = activeItems.get(id);
                        if (item != null) {
                            item.setDownloadedBytes(bytes);
                        }
                    }
                });
                break;
            case 15: // completed
                // Code 15 carries only the id; the completed item goes to the task manager, and
                // the item stays in activeItems.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagedDownloadItem item = activeItems.get(id);
                        if (item != null) {
                            DownloadTaskManager.getInstance().onTaskCompleted(item);
                        }
                    }
                });
                break;
            case 16: // speed
                final long speed = data.readLong();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagedDownloadItem item = activeItems.get(id);
                        if (item != null) {
                            item.setSpeed(speed);
                        }
                    }
                });
                break;
            case 17: // ranges
                // Ranges arrive as an int count followed by that many longs; a count of 3 reads
                // three longs into a 3-element array.
                int length = data.readInt();
                final long[] ranges = new long[length];
                for (int i = 0; i < ranges.length; i++) {
                    ranges[i] = data.readLong();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ManagedDownloadItem item = activeItems.get(id);
                        if (item != null) {
                            item.setRanges(ranges);
                        }
                    }
                });
                break;
        }
    }

    void pauseItem(int id) {
        // The result is ignored, so a pause sent with no live binder is dropped silently.
        sendIntCommand(3, id);
    }

    void resumeItem(int id) {
        sendIntCommand(4, id);
    }

    void cancelItem(int id) {
        if (sendIntCommand(5, id)) {
            // The local entry is dropped only when the command was sent without a RemoteException;
            // with no live binder the item stays in activeItems.
            activeItems.remove(id);
        }
    }

    void removeItem(int id) {
        if (sendIntCommand(6, id)) {
            activeItems.remove(id);
        }
    }

    private boolean sendIntCommand(int what, int arg) {
        // The payload is the single int argument, and no reply is read; transactRemote recycles
        // the parcel.
        Parcel data = Parcel.obtain();
        data.writeInt(arg);
        return transactRemote(what, data, null, 0);
    }

    /**
     * Its methods marked with Subscribe receive events posted on the Main group that the
     * constructor registered.
     */
    class AppEventListener {

        private AppEventListener() {
        }

        @Subscribe
        public void onExit(ExitEvent event) {
            Parcel data = Parcel.obtain();
            // Code 7 carries whether the exit was forced as 1 or 0; with no live binder nothing is
            // sent.
            data.writeInt(event.forced ? 1 : 0);
            transactRemote(7, data, null, 0);
        }

        @Subscribe
        public void onFragmentSuggestion(FragmentSuggestionView event) {
            // Binds when a fragment suggestion event arrives; bindRemoteService ignores this while
            // binding or already connected.
            bindRemoteService();
        }
    }

    public void enqueueDownload(final String referer, final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        //在6.0机型上，需要动态获取权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and above the download runs only from onGranted, so the call returns
            // before any download work begins.
            PermissionUtils.requestStoragePermissions(new PermissionUtils.ChangeHmgListener() {
                @Override
                public void onGranted() {
                    enqueueChecked(referer, url, userAgent, contentDisposition, mimeType, contentLength);
                }

                @Override
                public void onDenied() {
                    //权限被拒绝，不下载
                }
            });
            return;
        }

        enqueueChecked(referer, url, userAgent, contentDisposition, mimeType, contentLength);
    }

    private void enqueueChecked(final String referer, final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        // When downloads are unavailable, a message dialog is posted and nothing is logged or
        // added.
        if (!SystemUtil.canDownload()) {
            //下载不可用的时候，我们给出提示，并且返回
            EventDispatcher.post(new ItemPair2(new MessageDialogFactory(-1, R.string.download_not_avaliable_dialog_message), null));
            return;
        }

        //统计按下“下载”按钮
        DrarinoStatsReporter.logEvent(new DownloadEvent(DownloadEvent.DownloadStep.TRIGGER));

        // With confirmation on, addDownload runs only when the dialog's positive button is
        // pressed, with the user's file name and the silent flag passed as noprompt; CONFIRM is
        // logged when the dialog is shown, not when it is accepted.
        if (SettingsManager.getInstance().isDownloadConfirmationEnabled()) {
            String suggestedFilename = DownloadUtils.resolveFileName(contentDisposition, url, mimeType);

            DownloadConfirmDialog dialog = new DownloadConfirmDialog(suggestedFilename, contentLength, new DownloadConfirmDialog.PositiveButtonListener() {

                @Override
                public void onPositiveButtonClicked(String fileName, boolean filenameDetermined, boolean silentDownload) {
                    // A file name that parses from Content-Disposition also counts as determined,
                    // even if the dialog says it is not.
                    filenameDetermined = filenameDetermined ||
                            !TextUtils.isEmpty(DownloadUtils.parseContentDispositionFileName(contentDisposition));
                    DownloadServiceBridge.this.addDownload(fileName, null,
                            filenameDetermined, referer, url, userAgent, contentDisposition,
                            mimeType, contentLength, null, silentDownload);
                }
            });
            EventDispatcher.post(new ShowFragmentOperation(dialog, ShowFragmentOperation.Type.Add, 4097));

            //记录确认事件
            DrarinoStatsReporter.logEvent(new DownloadEvent(DownloadEvent.DownloadStep.CONFIRM));
        } else {
            // Without confirmation, the item is added only when hasFreeSpace accepts
            // contentLength.
            if (DownloadUtils.hasFreeSpace(contentLength)) {
                //如果可用，则直接创建并且添加任务
                DownloadServiceBridge.this.addDownload(null, null, false, referer,
                        url, userAgent, contentDisposition, mimeType, contentLength, null, false);
            }
        }
    }

    /**
     * Creates a download item and schedules it at the download service.
     *
     * @param filename    The filename the file is saved to. If the parameter is empty,
     *                    a filename is generated from the disposition, url and mime type.
     * @param path        The path to save to; ignored if empty.
     * @param filenameDetermined
     *                    Whether the filename is already determined.
     * @param referer     The referrer of the HTTP Header
     * @param url         The url of the file
     * @param userAgent   The User-Agent HTTP header
     * @param disposition The Content-Disposition HTTP header
     * @param mimeType    The mimetype of the file
     * @param contentLength
     *                    The total size of the file in bytes
     * @param tag         may be empty
     * @param noprompt    If this parameter is set to true, the download is passed to
     *                    queueDownload and null is returned.
     * @return the created DownloadItem, or null if noprompt is set.
     */
    public DownloadItem3 addDownload(String filename, String path,
                                  boolean filenameDetermined, String referer, String url,
                                  String userAgent, String disposition, String mimeType,
                                  long contentLength, String tag, boolean noprompt) {

        // When noprompt is true, no item is created or scheduled here, and null is returned.
        if ( noprompt ) {
            queueDownload(url, filename, mimeType, contentLength);
            return null;
        }
        // An empty or null file name is replaced by one resolved from the disposition, url and
        // mime type.
        DownloadItem2 item = new DownloadItem2(url, referer, TextUtils.isEmpty(filename) ?
                DownloadUtils.resolveFileName(disposition, url, mimeType) : filename, filenameDetermined,
                userAgent, contentLength);
        if (!TextUtils.isEmpty(path)) {
            item.setPath(path);
        }
        if (!TextUtils.isEmpty(mimeType)) {
            item.setMimeType(mimeType);
        }
        if (!TextUtils.isEmpty(tag)) {
            item.setTag(tag);
        }

        // START is logged before the managed item is created and before the Wi-Fi check.
        DrarinoStatsReporter.logEvent(new DownloadEvent(DownloadEvent.DownloadStep.START));

        final ManagedDownloadItem item1 = createItem(item, item.getPath(), item.getState(),
                item.getProgress(), item.getTotalSize(), item.getStartTime(),
                item.getEndTime(), item.getPartSizes());
        // The check uses a name resolved from the item's source url and mime type, with a null
        // disposition.
        final boolean shouldCheckWifi = DownloadUtils.shouldPromptForSave(
                DownloadUtils.resolveFileName(null, item1.getSourceUrl(), item1.getMimeType()));
        boolean startNow = false;
        // Example: when the check and the no-Wi-Fi alert are both on, the dialog is shown and
        // scheduleItem gets notify false and startNow true; in every other case it gets notify
        // true and startNow false, with a toast only when the check is on and the alert is off.
        if (shouldCheckWifi) {
            if (SettingsManager.getInstance().isDownloadNoWifiAlertEnabled()) {
                showWifiPauseDialog(item1);
                startNow = true;
            } else {
                DownloadUtils.showToast(R.string.download_paused_since_no_wifi);
            }
        }
        final boolean finalStartNow = startNow;
        // The runnable is run at once on the calling thread, not posted.
        new Runnable() {
            @Override
            public void run() {
                if (!scheduleItem(item1, 1000, !finalStartNow, true,
                        finalStartNow)) {
                    // bind the service; queued items are sent once connected
                    bindRemoteService();
                }
            }
        }.run();

        // The item is returned even when it was only queued and is not yet in activeItems.
        return item1;
    }

    /*
     * Dialog shown when downloading without WiFi
     */
    private void showWifiPauseDialog(final DownloadItem3 item) {
        // The dialog shows on the main activity; the listener reads the checkbox through the
        // dialog at click time, using the same id as the checkbox in the inflated custom view.
        final OperaMainActivity activity = SystemUtil.getMainActivity();
        final OperaDialog dialog = new OperaDialog(activity);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int which) {
                CheckBox do_not_notify = (CheckBox) dialog.findViewById(R.id.delete_local_files);

                boolean boolean_DLAlways = do_not_notify.isChecked();
                boolean boolean_DLNow;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    boolean_DLNow = true;
                } else {
                    boolean_DLNow = false;
                }
                // Example: checkbox ticked and negative button pressed saves
                // download_not_wifi_alert false and download_wifi_only true, then shows the paused
                // toast.
                if (boolean_DLAlways) {
                    SettingsManager.getInstance().setBoolean("download_not_wifi_alert", false);
                    SettingsManager.getInstance().setBoolean("download_wifi_only", !boolean_DLNow);
                }
                if (boolean_DLNow) {
                    // The positive button calls pause on the item; the negative button shows the
                    // paused toast instead.
                    item.pause();
                } else {
                    DownloadUtils.showToast(R.string.download_paused_since_no_wifi);
                }
                di.dismiss();
            }
        };

        dialog.setTitle(R.string.downloads_title);
        View dialogRoot = View.inflate(SystemUtil.getMainActivity(), R.layout.download_clear_confirm_dialog, null);
        TextView message = (TextView) dialogRoot.findViewById(R.id.dialog_message);
        message.setText(R.string.download_no_wifi_alert_message);
        com.opera.android.custom_views.CheckBox doNotNotify = (com.opera.android.custom_views.CheckBox) dialogRoot.findViewById(R.id.delete_local_files);
        doNotNotify.setText(R.string.do_not_notify_any_more);

        dialog.setCustomView(dialogRoot);

        // Not cancelable, so the dialog closes only through one of its two buttons.
        dialog.setCancelable(false);

        dialog.setPositiveButton(R.string.ok_button, listener);
        dialog.setNegativeButton(R.string.cancel_button, listener);

        dialog.show();
    }

    private void queueDownload(String url, String filename, String mimeType, long contentLength) {
    }

    /**
     * Logs TRIGGER, then adds with the file name marked as determined, no path, disposition, mime
     * type or tag, and a content length of -1.
     */
    public DownloadItem3 addDownloadSimple(String suggestedFilename, String referer, String url, String userAgent, boolean noprompt) {
        DrarinoStatsReporter.logEvent(new DownloadEvent(DownloadEvent.DownloadStep.TRIGGER));
        return addDownload(suggestedFilename, null, true, referer, url,
                userAgent, null, null, -1, null, noprompt);
    }

    private ManagedDownloadItem createItem(final DownloadItem2 downloadItem2, String url,
                                           DownloadTask.Status status, long percent, long length,
                                           long timestamp, long finishTimestamp, long[] ranges) {
        // The task status is converted to a download state before the managed item is built.
        return new ManagedDownloadItem(downloadItem2, url, DownloadTask.Status.toDownloadStatus(status),
                percent, length, timestamp, finishTimestamp, ranges);
    }

    private boolean scheduleItem(ManagedDownloadItem item, long delayMs,
                                 boolean notify, boolean showToastOnFailure,
                                 boolean startNow) {
        // When queued, startNow and showToastOnFailure are dropped; the false result tells
        // addDownload to bind.
        if (!isRemoteConnected()) {
            // not connected: keep the item until the service is connected
            PendingDownload pendingDownload = new PendingDownload(item, delayMs, notify);
            pendingDownloads.add(pendingDownload);
            return false;
        }
        sendAddItem(item, delayMs, notify, showToastOnFailure, startNow);
        return true;
    }

    private void sendAddItem(ManagedDownloadItem item, long delayMs,
                             boolean notify, boolean showToastOnFailure,
                             boolean startNow) {
        int uniqueId = item.getTask().getUniqueId();
        // The fields are written in a fixed order, the task parcelable, notify, delay, then
        // startNow, and the service must read them in that order.
        Parcel data = Parcel.obtain();
        data.writeParcelable(item.getTask(), 0);
        data.writeInt(notify ? 1 : 0);
        data.writeLong(delayMs);
        data.writeInt(startNow ? 1 : 0);
        if (transactRemote(2, data, null, 0)) {
            // The item is registered only after a successful transaction, and only once per unique
            // id, so a second add of the same task neither replaces the first item nor adds
            // another task manager entry.
            if (activeItems.get(uniqueId) == null) {
                activeItems.put(uniqueId, item);
                DownloadTaskManager.getInstance().addTask(item, showToastOnFailure);
            }
        }
    }

    /**
     * Data is recycled on every path, also when not connected; reply stays with the caller.
     * True means transact threw no RemoteException.
     */
    private boolean transactRemote(int code, Parcel data, Parcel reply, int flags) {
        // A null reply is allowed, and flags 0 makes the call synchronous.
        if (!isRemoteConnected()) {
            if (data != null) {
                data.recycle();
            }
            return false;
        }

        try {
            remoteBinder.transact(code, data, reply, flags);
        } catch (RemoteException e) {
            return false;
        } finally {
            if (data != null) {
                data.recycle();
            }
        }

        return true;
    }

    private boolean isRemoteConnected() {
        // The field is copied once so that a disconnect between the null check and isBinderAlive
        // cannot cause a null dereference.
        IBinder binder = remoteBinder;
        return binder != null && binder.isBinderAlive();
    }

    private void restoreFromJson(String json) {
        // An empty or null reply returns before the flags are touched, so resumeOnStart and
        // continueConfirmed keep their values.
        if (TextUtils.isEmpty(json)) return;

        List<JSONObject> list = new ArrayList<JSONObject>();
        try {
            JSONObject root = new JSONObject(json);
            if (!root.isNull("webview_downloads")) {
                // Null entries in the array are skipped; a JSON error keeps whatever entries were
                // collected before the error.
                JSONArray array = root.getJSONArray("webview_downloads");
                for (int i = 0; i < array.length(); i++) {
                    if (!array.isNull(i)) {
                        list.add(array.getJSONObject(i));
                    }
                }
            }
        } catch (JSONException e) {
            // ignore json error
        }

        for (JSONObject obj : list) {
            DownloadItem2 item = DownloadItem2.fromJson(obj);
            if (item != null) {
                // Restored items are sent with delay 0, no notification, no toast and no start;
                // only those the service accepts enter activeItems.
                scheduleItem(createItem(item, item.getPath(), item.getState(),
                        item.getProgress(), item.getTotalSize(), item.getStartTime(),
                        item.getEndTime(), item.getPartSizes()),
                        0, false, false, false);
            }
        }
        // This covers start without dialog support and a declined dialog: items reported
        // IN_PROGRESS are started locally.
        if (resumeOnStart && !continueConfirmed) {
            for (int i = 0, size = activeItems.size(); i < size; i++) {
                ManagedDownloadItem download = activeItems.valueAt(i);
                if (download.getState() == DownloadItem3.DownloadState.IN_PROGRESS) {
                    download.start();
                }
            }
        }
        resumeOnStart = false;
        if (continueConfirmed) {
            // A confirmed dialog resumes paused tasks through the task manager, and the flag is
            // cleared so it applies only once.
            DownloadTaskManager.getInstance().resumePaused();
            continueConfirmed = false;
        }
    }

    private static void showErrorToast(DownloadException.ErrorType errorType) {
        int textId;
        switch (errorType) {
            case FILE_IOEXCEPTION:
                textId = R.string.downloading_file_io_exception;
                break;
            case NET_IOEXCEPTION:
                textId = R.string.downloading_connection_aborted;
                break;
            case NET_WIFI_IS_OFF:
                textId = R.string.download_wifi_is_off;
                break;
            case FILE_BROKEN:
                textId = R.string.downloading_file_broken;
                break;
            default:
                // Types without a case pass -1 to showToast.
                textId = -1;
                break;
        }
        DownloadUtils.showToast(textId);
    }
}
