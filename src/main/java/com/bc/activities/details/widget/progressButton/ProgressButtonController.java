/*
 * Ties one download button to the download and install life cycle of a single app, keyed by the
 * uuid in its AppDetails. Clicks read the download state stored as a tag on the button and, with
 * the requested action, check the network and start a download, cancel it or install the cached
 * package. Starting registers downloadListener with AdInfoCache under the uuid, marks it
 * downloading and fires the callback; the listener then posts each status change to the main
 * thread to redraw the button. refreshProgressButton sets the initial look from install status,
 * version codes and whether the APK is cached.
 */
package com.bc.activities.details.widget.progressButton;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.bc.activities.CloverDialogActivity;
import com.bc.activities.details.cache.AdInfoCache;
import com.bc.activities.details.util.FileSizeFormatter;
import com.bc.aidl.AppDetails;
import com.bc.aidl.IAlertDialogInterface;
import com.bc.aidl.IDownloadAppListener;
import com.bc.cache.downloader.AdCacheFileDownloadManager;
import com.bc.cache.downloader.ApkInstaller;
import com.bc.common.TaskExecutor;
import com.bc.common.util.AdStateUtils;
import com.bc.common.util.Logger;
import com.bc.common.util.ToastHelper;
import com.bc.loader.AdInfo;
import com.bc.loader.R;
import com.bc.loader.TouchPoints;
import com.bc.utils.BundleUtil;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

/**
 * A controller to operate ProgressBtn
 */
public class ProgressButtonController {
    Context context;
    /**
     * Held weakly so that a pending download callback or a posted Runnable does not keep a
     * destroyed view alive; every use re-reads it and skips the work when it is null.
     */
    WeakReference<ProgressButton> buttonRef;
    AppDetails appDetails;
    /**
     * Forwarded unchanged to the ProgressButtonState setters for the install, downloading and
     * pending looks.
     */
    boolean needsConfirm;
    /**
     * Background pool for launching the mobile-data dialog and for the cached-APK check in
     * refreshProgressButton; results come back through mainHandler because the button may only be
     * touched on the main thread.
     */
    private ExecutorService executor = TaskExecutor.getExecutor();
    Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final String TAG = "ProgressButtonController";
    private ProgressButtonCallback callback;

    public static int ACTION_CANCEL = 0;
    public static int ACTION_DOWNLOAD = 1;
    public static int ACTION_PENDING = 2;
    public static int ACTION_INSTALL = 3;

    public ProgressButtonController(Context context, ProgressButton progressButton, AppDetails appDetails, boolean needsConfirm, ProgressButtonCallback callback) {
        this.context = context;
        this.buttonRef = new WeakReference<>(progressButton);
        this.appDetails = appDetails;
        this.needsConfirm = needsConfirm;
        this.callback = callback;
    }

    /**
     * Records the clicked action on the cached AdInfo for this uuid as its download type; does
     * nothing when the details, the uuid or the cached entry are missing.
     */
    private void updateDownloadType(int type) {
        if (appDetails == null) return;
        String uuid = appDetails.getUuid();
        if (TextUtils.isEmpty(uuid)) {
            return;
        }
        AdInfo adInfo = AdInfoCache.getInstance().getAdInfo(uuid);
        if (adInfo != null) {
            adInfo.setDownloadType(type);
        }
    }


    /**
     * Checks connectivity before any download. Network type 0 shows a toast and stops. A download
     * starts at once when the details need no mobile-data prompt or the type is 1. Type 5 with a
     * prompt needed opens the confirmation dialog instead, and any other type is only logged. For
     * example, type 5 with needsMobileNetPrompt true goes to showMobileNetDialog, while type 5
     * with it false downloads directly.
     */
    private void startDownload(Context context) {
        int networkStat = AdStateUtils.getNetworkType(this.context);
        if (0 == networkStat) {
            Toast.makeText(this.context, this.context.getString(R.string.bcad_toast_network_exception), Toast.LENGTH_SHORT).show();
        } else if (!AdStateUtils.needsMobileNetPrompt(appDetails) || networkStat == 1) {
            startDownloadTask();
        } else if (networkStat == 5) {
            // 是手机流量提醒
            showMobileNetDialog(context);
        } else {
            Logger.error(TAG, "networkType is exception");
        }
    }

    /**
     * Builds the dialog text on the calling thread: a non-zero package size, say 1048576 bytes, is
     * formatted into the prompt string, while a size of 0 selects the variant without a size.
     */
    private void showMobileNetDialog(Context context) {
        long pkgSize = appDetails.getPkgSize();
        String message;
        if (pkgSize != 0) {
            String sizeString = FileSizeFormatter.format(pkgSize);
            message = String.format(this.context.getString(R.string.bcad_dialog_mobile_prompt_content), sizeString);
        } else {
            message = this.context.getString(R.string.bcad_dialog_mobile_prompt_content_no_pkg_size);
        }

        // The activity launch runs on the executor and any Throwable is only logged, so a failure
        // to open the dialog never reaches the caller; the download then simply does not start.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intentDialog = new Intent(ProgressButtonController.this.context, CloverDialogActivity.class);
                    Bundle data = new Bundle();
                    // The listener travels as a Binder inside the Bundle, which lets the dialog
                    // activity call back into this controller even from another process; only the
                    // Ok button leads to startDownloadTask.
                    BundleUtil.putBinder(data, "binder_listener", new DialogListenerBinder(message));
                    intentDialog.putExtras(data);
                    // Required because the stored context need not be an Activity, and starting an
                    // activity from a non-Activity context needs a new task.
                    intentDialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ProgressButtonController.this.context.startActivity(intentDialog);
                } catch (Throwable e) {
                    Logger.error(TAG, "showMobileNetDialog Throwable :" + e);
                }
            }
        });
    }

    /**
     * Supplies the dialog's button labels and message over the binder and turns the Ok click into
     * a download start; Cancel leaves everything unchanged.
     */
    class DialogListenerBinder extends IAlertDialogInterface.Stub {
        private String message;

        public DialogListenerBinder(String message) {
            this.message = message;
        }

        @Override
        public String getCancelBtnText() {
            return context.getString(R.string.bcad_cancel);
        }

        @Override
        public String getOkBtnText() {
            return context.getString(R.string.bcad_button_continue);
        }

        @Override
        public String getMessage() {
            return message;
        }

        @Override
        public void onClickCancel() {

        }

        @Override
        public void onClickOk() {
            startDownloadTask();
        }
    }

    /**
     * Common end of every start path: a direct start, the dialog's Ok and a click in state 5. The
     * listener is registered first, so it is already in place when the uuid is marked downloading.
     * The callback runs last, after the download has been started.
     */
    final void startDownloadTask() {
        registerListener();
        AdInfoCache.getInstance().markDownloading(appDetails.getUuid());

        if (callback != null) {
            callback.onDone();
        }
    }

    /**
     * Receives status for this app's uuid from AdInfoCache. Calls may arrive off the main thread,
     * so each method reads the button reference at once and posts the UI change to mainHandler,
     * logging instead when the view has been collected. Error, pause and installed end this
     * registration by removing the listener; a new start registers it again.
     */
    private IDownloadAppListener downloadListener = new IDownloadAppListener.Stub() {
        @Override
        public void onDownloadComplete(final String uuid) {
            Logger.debug(TAG, "onDownloadComplete. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();

            // 回到主线程处理UI上的东西
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        ProgressButtonState.setInstallWithoutSize(context, button, needsConfirm, true);
                    } else {
                        Logger.debug(TAG, "onDownloadComplete. progressButton is null, uuid: " + uuid);
                    }
                }
            });
        }

        @Override
        public void onDownloadProgress(final String uuid, final int progress) {
            Logger.debug(TAG, "onDownloadProgress. uuid: " + uuid + " progress: " + progress);
            final ProgressButton button = buttonRef.get();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Progress also requires a window token, so updates for a button detached from
                    // its window are dropped. The size shown is the package size only when the
                    // details allow it, otherwise 0.
                    if (button != null && button.getWindowToken() != null) {
                        ProgressButtonState.setDownloading(context, button, progress, true, needsConfirm, appDetails.isShowPkgSize() ? appDetails.getPkgSize() : 0);
                    } else {
                        Logger.debug(TAG, "onDownloadProgress. progressButton is null, uuid: " + uuid + " progress: " + progress);
                    }
                }
            });
        }

        @Override
        public void onError(final String uuid, final String msg) {
            Logger.debug(TAG, "onError. uuid: " + uuid + " msg: " + msg);
            final ProgressButton button = buttonRef.get();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        ProgressButtonState.setPaused(context, button);
                    } else {
                        Logger.debug(TAG, "onError. progressButton is null, uuid: " + uuid + " msg: " + msg);
                    }
                }
            });
            // Runs right away on the calling thread, not inside the posted Runnable, so the
            // listener is removed even before the UI update has happened.
            AdInfoCache.getInstance().removeListener(appDetails.getUuid());
        }

        @Override
        public void onInstalling(final String uuid) {
            Logger.debug(TAG, "onInstalling. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        ProgressButtonState.setInstalling(context, button);
                    } else {
                        Logger.debug(TAG, "onInstalling. progressButton is null, uuid: " + uuid);
                    }
                }
            });
        }

        @Override
        public void onInstalled(final String uuid) {
            Logger.debug(TAG, "onInstalled. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        ProgressButtonState.setOpen(context, button);
                    } else {
                        Logger.debug(TAG, "onInstalled. progressButton is null, uuid: " + uuid);
                    }
                }
            });
            AdInfoCache.getInstance().removeListener(appDetails.getUuid());
        }

        @Override
        public void onPending(final String uuid) {
            Logger.debug(TAG, "onPending. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        ProgressButtonState.setPending(context, button, false, needsConfirm);
                    } else {
                        Logger.debug(TAG, "onPending. progressButton is null, uuid: " + uuid);
                    }
                }
            });
        }

        @Override
        public void onInstallFailed(final String uuid) {
            Logger.debug(TAG, "onInstallFailed. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        ProgressButtonState.setInstallWithoutSize(context, button, needsConfirm, true);
                    } else {
                        Logger.debug(TAG, "onInstallFailed. progressButton is null, uuid: " + uuid);
                    }
                }
            });
        }

        @Override
        public void onPaused(final String uuid) {
            Logger.debug(TAG, "onPaused. uuid: " + uuid);
            final ProgressButton button = buttonRef.get();
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (button != null) {
                        ProgressButtonState.setPaused(context, button);
                    } else {
                        Logger.debug(TAG, "onPaused. progressButton is null, uuid: " + uuid);
                    }
                }
            });
            AdInfoCache.getInstance().removeListener(appDetails.getUuid());
        }
    };


    /** 相关状态刷新. 判断顺序概括为：安装、缓存、就绪 */
    public void refreshProgressButton() {
        // Order of checks: installed and current, then a cached APK, then ready to download.
        boolean installed = ApkInstaller.isInstalled(context, appDetails.getPackageName());
        if (installed) {
            int appVersionCode = ApkInstaller.getVersionCode(context, appDetails.getPackageName());
            final int adVersionCode = appDetails.getVersionCode();
            Logger.debug(TAG, "refreshProgressButton. adVersionCode: " + adVersionCode + " appVersionCode: " + appVersionCode);
            // The app counts as installed unless both version codes are known (non-zero) and the
            // installed one is older. For example, ad version 12 with installed version 10 gives
            // false and falls through to the cache check, while an ad version of 0 or an installed
            // version of 12 keeps it true and shows Open.
            installed = !(adVersionCode != 0 && appVersionCode != 0) ||
                    appVersionCode >= adVersionCode;
        }

        if (installed) {
            ProgressButton progressButton = buttonRef.get();
            if (progressButton != null) {
                ProgressButtonState.setOpen(context, progressButton);
            }
        } else {
            // The cached-file check runs on the executor, and every resulting button change is
            // posted back to the main thread.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (appDetails != null) {
                        boolean isApkReady = AdCacheFileDownloadManager.getInstance(context).isApkReady(
                                appDetails.getDownloadUrl(), appDetails.getPackageName(), appDetails.getUuid(), appDetails.getAdType());
                        if (isApkReady) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressButton button = buttonRef.get();
                                    if (button != null) {
                                        ProgressButtonState.setInstallWithoutSize(context, button, needsConfirm, true);
                                    }
                                }
                            });
                        } else {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ProgressButton button = buttonRef.get();
                                    if (button != null) {
                                        int state = button.getState();
                                        Logger.debug(TAG, "refreshProgressButton. state: " + state);
                                        // Only states 0, 4 and 6 are reset to the install look;
                                        // any other state the button is in is left as it is.
                                        if (state == 0 || state == 4 || state == 6) {
                                            ProgressButtonState.setInstall(context, button, needsConfirm, false, appDetails.isShowPkgSize() ? appDetails.getPkgSize() : 0);
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ProgressButton button = buttonRef.get();
                                if (button != null) {
                                    ProgressButtonState.setInstall(context, button, needsConfirm, false, appDetails.isShowPkgSize() ? appDetails.getPkgSize() : 0);
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The display state of the button (see ProgressButtonState), or -1 when it is gone.
     */
    public int getState() {
        ProgressButton button = buttonRef.get();
        return button == null ? -1 : button.getState();
    }

    public void setAppDetails(AppDetails appDetails) {
        this.appDetails = appDetails;
    }

    /**
     * Adding the listener under the uuid lets AdInfoCache route that download's events to
     * downloadListener; it does nothing when there are no details.
     */
    public void registerListener() {
        if (appDetails != null) {
            AdInfoCache.getInstance().addListener(appDetails.getUuid(), downloadListener);
        }
    }

    /**
     * Runs the click handling first, and only then stores the action as the cached download type.
     */
    public void onClickProgressButton(Context context, int action) {
        onClickProgressButton(context, null, action);
        updateDownloadType(action);
    }

    /**
     * 点击详情页，下载按钮
     *
     * @param touchPoints
     */
    private void onClickProgressButton(Context context, TouchPoints touchPoints, int action) {
        // The download state lives in a view tag, not in the controller. A missing button or tag
        // gives -1, which is handled like state 0, with a network check and a fresh start.
        ProgressButton progressButton = buttonRef.get();
        Object stateObj = null;
        if (progressButton != null) {
            stateObj = progressButton.getTag(R.id.bcad_tag_progress_button_download_state);
        }
        int btnState = stateObj != null ? ((int)stateObj) : -1;
        switch (btnState) {
            case 0:
            case 4:
                startDownload(context);
                break;
            case 1:
            case 2:
                // For states 1 and 2, ACTION_PENDING only shows the downloading toast and
                // ACTION_CANCEL cancels the download for this uuid; other actions do nothing.
                if (action == ACTION_PENDING) {
                    ToastHelper.getInstance(this.context).showToast(R.string.bcad_download_status_downloading);
                } else if (action == ACTION_CANCEL){
                    AdInfoCache.getInstance().cancelDownload(appDetails.getUuid());
                }
                break;
            case 3:
                // State 3 restarts through the network check for any action except
                // ACTION_DOWNLOAD.
                if (action != ACTION_DOWNLOAD) {
                    startDownload(context);
                }
                break;
            case 5:
                // State 5 skips the network check and goes straight to startDownloadTask, except
                // for ACTION_INSTALL.
                if (action != ACTION_INSTALL) {
                    startDownloadTask();
                }
                break;
            case 7:
                // State 7 installs the package by name only for actions other than ACTION_DOWNLOAD
                // and ACTION_INSTALL, such as ACTION_CANCEL or ACTION_PENDING.
                if (action != ACTION_DOWNLOAD && action != ACTION_INSTALL) {
                    ApkInstaller.getInstance().installApk(this.context, appDetails.getPackageName());
                }
                break;
            case -1:
                startDownload(context);
                break;
            default:
                break;
        }
    }

}
