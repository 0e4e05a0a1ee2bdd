/*
 * Coordinates upgrades of the app package and its core library. It runs checks through
 * UpgradeChecker, turns each result into an UpgradeInfo2, and keeps that either as currentUpgrade
 * (being downloaded, paused, downloaded or installing) or as pendingUpgrade (offered to the user).
 * It drives the transfer through a DownloadSession and hands the finished file to LibraryUtils for
 * installation. Check results are posted to a Handler so that all state changes run on the
 * handler's thread. init must run first, because it sets the context, prefs and UI controller, and
 * sessionFile is only assigned once the startup event reaches StartupListener. Paused or
 * downloaded state is written to the session file and restored on the next cold start.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.opera.android.EventDispatcher;
import com.opera.android.library_manager.ExpectedLibsInfo;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.HttpDownload;
import com.opera.android.utilities.SystemUtil;

import java.io.File;

public class UpgradeManager implements UpgradeSettingsController.UpgradeCallback,
        DownloadSession.Listener {
    /**
     * Eager singleton. The constructor runs when the class loads, so the Handler binds to the
     * Looper of whichever thread first touches UpgradeManager.
     */
    private static UpgradeManager INSTANCE = new UpgradeManager();

    /**
     * Check modes. They double as the handler message codes for check results and are stored as
     * requestCode on each UpgradeInfo2, which startDownload uses for logging and startInstall
     * saves to settings.
     */
    private static final int CHECK_AUTOMATIC = 1;
    private static final int CHECK_MANUAL = 2;
    private static final int CHECK_RESUME = 3;

    /**
     * Assigned in init. Nothing here works before init has run.
     */
    private UpgradeSettings prefs;
    /**
     * Holds the saved paused or downloaded upgrade. It is assigned only in onStartup, and
     * clearState, loadState and setUpgradeState all rely on it being set.
     */
    private File sessionFile;

    private Context appContext;
    private final Handler handler;
    /**
     * Becomes true only when the host app's version code changed since the last run. For the rest
     * of the process it lets handleCheckResult start a core diff download without asking.
     */
    private boolean wifiAutoUpdate = false;
    /**
     * True when the launching intent had a non-MAIN action. Such launches only schedule a check
     * instead of contacting the server right away.
     */
    private boolean launchedByIntent = false;

    /**
     * ABI sent with every check. Saved sessions requested for a different ABI are thrown away in
     * loadState.
     */
    private final String platformId;
    private final ExpectedLibsInfo platformInfo;
    /**
     * Its library id goes with every check request; an empty string is sent when it is null.
     */
    private final ExpectedLibsInfo accountInfo;

    /**
     * Set by manual and resume checks and cleared when their result is handled. It is read from
     * the checker's callback so that an automatic result arriving during a user check is dropped.
     * Writes are synchronized on the manager.
     */
    private volatile boolean checkInProgress;

    /**
     * currentUpgrade is the upgrade being downloaded or installed, and it is persisted.
     * pendingUpgrade is only offered until onDownloadApp promotes it.
     */
    private UpgradeInfo2 currentUpgrade;
    private UpgradeInfo2 pendingUpgrade;
    private UpgradeSettingsController upgradeUi;

    private final LibraryManager libraryManager;

    private UpgradeManager() {
        // Receives check results as messages 1 to 3, sent by startCheck with the mode as msg.what.
        // It is also passed to the LibraryUtils install helpers.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Automatic check result. The next check is rescheduled from the server
                    // interval in seconds converted to milliseconds, so 3600 becomes 3,600,000 ms.
                    // A null result only shows up to date.
                    case 1:
                        if (msg.obj != null) {
                            UpgradeInfo info = (UpgradeInfo) msg.obj;
                            prefs.scheduleCheck(info.intervalSeconds * 1000L);
                            handleCheckResult(info, CHECK_AUTOMATIC);
                        } else {
                            upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.UP_TO_DATE);
                        }
                        break;
                    case 2:
                        // The flag is cleared before the result is applied, so automatic results
                        // are accepted again from here on.
                        synchronized (UpgradeManager.this) {
                            checkInProgress = false;
                        }
                        if (msg.obj != null) {
                            handleCheckResult((UpgradeInfo) msg.obj, CHECK_MANUAL);
                        } else {
                            upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.UP_TO_DATE);
                        }
                        break;
                    case 3: // result of a resume check
                        synchronized (UpgradeManager.this) {
                            checkInProgress = false;
                        }
                        // The user may have cancelled or the download may have finished while the
                        // check ran; in either case the stale result is ignored.
                        if (currentUpgrade == null ||
                                currentUpgrade.status != UpgradeInfo2.STATUS_DOWNLOADING) {
                            break;
                        }
                        // Stamping the check time keeps onRetryDownload from rechecking again for
                        // the next 24 hours.
                        currentUpgrade.lastResumeCheckTime = System.currentTimeMillis();
                        if (msg.obj != null) {
                            handleCheckResult((UpgradeInfo) msg.obj, CHECK_RESUME);
                        } else { // resume anyway
                            resumeDownload(currentUpgrade);
                        }
                        break;
                    case 4:
                        // Acts only when the current upgrade includes a core, and expects
                        // currentUpgrade to be set. Silent core downloads end without a prompt;
                        // the others ask the user to relaunch. Either way the session is dropped.
                        if (currentUpgrade.hasCore()) {
                            if (!currentUpgrade.isCoreDownload()) {
                                upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.NEED_RELAUNCH);
                            }
                            clearState();
                        }
                        break;
                    case 5:
                        // A core download ends quietly as up to date. Any other upgrade closes the
                        // progress UI and offers installation, with the app taking priority over
                        // the core.
                        if (currentUpgrade.isCoreDownload()) {
                            showUpToDate();
                            clearState();
                        } else {
                            upgradeUi.dismissProgress();
                            if (currentUpgrade.hasApk()) {
                                upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.READY_TO_INSTALL_APP);
                            } else {
                                if (currentUpgrade.hasCore()) {
                                    upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.READY_TO_INSTALL_CORE);
                                }
                            }
                        }
                        break;
                    case 6:
                        upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.READY_TO_INSTALL_APP);
                        break;
                    default:
                        break;
                }
            }
        };
        libraryManager = LibraryManager.getInstance();

        platformInfo = libraryManager.getExpectedLibsInfo();
        accountInfo = libraryManager.getDefaultExpectedLibsInfo();
        // Falls back to the device's first reported ABI when the library manager has no expected
        // libs info.
        platformId = null != platformInfo ? platformInfo.getAbi() : DeviceInfoUtils.getCpuAbis()[0];
    }

    public static UpgradeManager getInstance() {
        return INSTANCE;
    }

    // 1: wifi, 2: 2G, 3: 3G/4G, 0: 其他
    static int getNetworkClass(Context context) {
        // Any other connection type, including none, maps to 0. Callers only compare the result
        // with 1 (wifi).
        DeviceInfoUtils.ConnectionType nt = DeviceInfoUtils.getConnectionType(context);
        if (nt == DeviceInfoUtils.ConnectionType.WIFI) {
            return 1;
        } else if (nt == DeviceInfoUtils.ConnectionType.TYPE_2G) {
            return 2;
        } else if (nt == DeviceInfoUtils.ConnectionType.TYPE_3G ||
                nt == DeviceInfoUtils.ConnectionType.TYPE_4G) {
            return 3;
        } else {
            return 0;
        }
    }

    // 非主入口启动时只安排检查
    private void startUpdateCheck() {
        if (launchedByIntent) {
            // A zero delay hands the check to the prefs schedule rather than running it during
            // this launch.
            prefs.scheduleCheck(0L);
        } else {
            startCheck(CHECK_AUTOMATIC);
        }
    }

    /**
     * One-shot listener for the cold-start event. It sets up the session file, decides whether to
     * check for updates, and either restores or discards the saved upgrade.
     */
    class StartupListener { // 冷启动监听器

        private StartupListener() {}

        @Subscribe
        public void onStartup(StartupCompleteEvent event) {
            // Unregistering first means the handler runs once per registration, even if the event
            // is dispatched again.
            EventDispatcher.unregister(this);

            sessionFile = new File(appContext.getFilesDir(), "drarino_upgrade.session");

            // 先标示状态是否改变
            boolean stateChanged;
            // First run and version change count as a fresh start. stateChanged stays false, so
            // any saved session file is deleted below rather than restored.
            if (prefs.isFirstRun()) {
                prefs.saveVersionCode();
                startUpdateCheck();
                stateChanged = false;
            } else if (prefs.hasVersionChanged()) {
                prefs.saveVersionCode();
                wifiAutoUpdate = true;  //宿主app升级后允许wifi下自动下载
                startUpdateCheck();
                stateChanged = false;
            } else {
                if (prefs.shouldCheckUpdate()) {
                    startUpdateCheck();
                } else {
                    prefs.isDisabled();
                }
                stateChanged = true;
            }

            // Only a normal restart restores the saved upgrade and redraws the UI for it.
            // loadState may still discard it if it cannot be resumed.
            if (stateChanged) {
                loadState();
                updateUiForState(currentUpgrade);
            } else if (sessionFile.exists()) {
                sessionFile.delete();
            }
            if (currentUpgrade == null) {
                deleteUpgradeFiles(); // clear any orphaned files
            }
        }
    }

    class SettingsListener {
        private final boolean initialWifiState;
        private boolean pendingWifiCheck = false;

        SettingsListener(boolean initialWifiState) {
            this.initialWifiState = initialWifiState;
        }

        // 污染，疯狂的污染！强烈要求re流量管理模块代码
        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            // 自动下载关闭时清除正在下载的差量升级
            if (event.key.equals("wifi_auto_update")) {
                // Turning wifi auto-update off cancels an unfinished diff download. A diff that is
                // already downloaded is kept so it can still be installed.
                if (!SettingsManager.getInstance().isWifiAutoUpdateEnabled() && currentUpgrade != null &&
                        currentUpgrade.isDiffDownload() &&
                        currentUpgrade.status != UpgradeInfo2.STATUS_DOWNLOADED) {
                    clearState();
                }
            }
        }

        @Subscribe
        public void onNetworkChanged(NetworkState networkState) {
            // Only background, non-app downloads that have not finished react to connectivity, and
            // only when the event reports a live connection.
            if (currentUpgrade == null) {
                return;
            }
            if (!currentUpgrade.isAppDownload() &&
                    currentUpgrade.status != UpgradeInfo2.STATUS_DOWNLOADED &&
                    networkState.hasInfo && networkState.connected) {
                // Diff downloads run only on wifi. They resume when wifi returns and pause with
                // reason 5 on any other network.
                if (currentUpgrade.isDiffDownload()) {
                    int networkClass = getNetworkClass(appContext);
                    if (networkClass == 1) {
                        if (currentUpgrade.status == UpgradeInfo2.STATUS_PAUSED) {
                            resumeDownload(currentUpgrade);
                        }
                    } else {
                        if (currentUpgrade.status == UpgradeInfo2.STATUS_DOWNLOADING) {
                            pauseUpgrade(5);
                        }
                    }
                } else if (currentUpgrade.isCoreDownload()) {
                    // A core download larger than 1 MiB (1,048,576 bytes) is abandoned off wifi
                    // and reported as up to date, not paused.
                    if (currentUpgrade.size > 1*1024*1024 &&
                            getNetworkClass(appContext) != 1) {
                        showUpToDate();
                        clearState();
                    }
                }
            }
        }
    }

    /**
     * Returns true only for an intent whose action is set and is not MAIN. A null intent or a null
     * action counts as a normal launcher start.
     */
    private boolean hasNonMainAction(Intent i) {
        if (i == null) return false;
        String a = i.getAction();
        return a != null && !a.equals(Intent.ACTION_MAIN);
    }

    /**
     * Must be called before the startup event arrives. prefs.init has to run before
     * SettingsListener reads isFirstRun, and the startup listener then finishes setup using
     * appContext and prefs.
     */
    public void init(Activity activity) {
        appContext = activity.getApplicationContext();
        prefs = UpgradeSettings.getInstance();
        prefs.init(appContext);

        // UI required
        upgradeUi = UpgradeSettingsController.getInstance();
        upgradeUi.init(activity, this);

        Intent launchIntent = activity.getIntent();
        launchedByIntent = hasNonMainAction(launchIntent);

        EventDispatcher.register(new SettingsListener(prefs.isFirstRun()));
        EventDispatcher.register(new StartupListener()); // 监听冷启动
    }

    /**
     * On a warm resume, a core download is always dropped. A running download that has a session
     * is paused with reason 4 and saved through setUpgradeState.
     */
    public void onResume() { // 监听热启动
        if (currentUpgrade == null) {
            return;
        }
        if (currentUpgrade.isCoreDownload()) {
            clearState();
        } else if (currentUpgrade.status == UpgradeInfo2.STATUS_DOWNLOADING &&
                currentUpgrade.downloadSession != null) {
            pauseUpgrade(4);
        }
    }

    public void reportUpgradeSuccess() { //记录升级成功的version和方式
        // Reads the request code that startInstall stored before installing. The version code
        // passed next is that of the app running now.
        int requestCode = SettingsManager.getInstance().getInt("upgrade_request_code");
        int pre_app_version = DeviceInfoUtils.getAppVersionCode(SystemUtil.getContext());
        UpgradeEvent upgradeEvent = new UpgradeEvent(requestCode, pre_app_version, DeviceInfoUtils.getAppVersionName(SystemUtil.getContext()), UpgradeEvent.UpgradeStep.UPGRADE_SUCCESS);
        DrarinoStatsReporter.logEvent(upgradeEvent);
    }

    @Override
    public void onRetryCheck() {
        // Clears state first so the new check does not compare against an old upgrade. The manual
        // check then starts after 300 ms.
        clearState(); // 确保无状态
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startCheck(CHECK_MANUAL);
            }
        }, 300);
    }

    @Override
    public void onDownloadApp() {
        // Does nothing without a pending upgrade, or when its type is NONE. Otherwise the pending
        // upgrade becomes current and downloads as type 0.
        if (pendingUpgrade != null && pendingUpgrade.type != UpgradeInfo2.UpgradeType.NONE) {
            currentUpgrade = pendingUpgrade;
            startDownload(0);
        }
    }

    @Override
    public void onInstallApp() {
        startInstall();
    }

    @Override
    public void onRetryDownload() {
        // Acts as a toggle. A running download pauses with reason 3. A paused one resumes, but
        // first triggers a resume check if the last check is more than 86,400,000 ms (24 h) old.
        if (currentUpgrade.status == UpgradeInfo2.STATUS_DOWNLOADING) {
            pauseUpgrade(3);
        } else if (currentUpgrade.status == UpgradeInfo2.STATUS_PAUSED) {
            // 上次检查超过一天时，重新请求一次再恢复下载。
            if (System.currentTimeMillis() - currentUpgrade.lastResumeCheckTime > 24*3600_000L) {
                startCheck(CHECK_RESUME);
            } else {
                resumeDownload(currentUpgrade);
            }
            // The state shows as downloading at once, even when a resume check is still in flight.
            // Message 3 later resumes the same download or restarts it with newer info.
            setUpgradeState(UpgradeInfo2.STATUS_DOWNLOADING);
        }
    }

    @Override
    public void onProgress(int percent, long bytes, long totalBytes) {
        // Only app downloads report progress to the UI. When the server gives no total (0 or
        // less), the size from the check result is used.
        if (currentUpgrade.isAppDownload()) {
            upgradeUi.updateProgress(percent, bytes, totalBytes > 0 ? totalBytes : currentUpgrade.size);
        }
    }

    @Override
    public void onStatusChanged(HttpDownload.Status status, Exception e) {
        switch (status) {
            case COMPLETED:
                EventLogger.logScoped(EventLogger.Scope.UI, true, EventLogger.EventName.UPGRADE_DOWNLOAD.getString());
                UpgradeEvent upgradeEvent = new UpgradeEvent(0,
                        DeviceInfoUtils.getAppVersionCode(SystemUtil.getContext()),
                        currentUpgrade.hasApk() ? currentUpgrade.newAppVersion : currentUpgrade.newCoreVersion,
                        UpgradeEvent.UpgradeStep.DOWNLOAD_FINISH);
                DrarinoStatsReporter.logEvent(upgradeEvent);

                // Saving DOWNLOADED persists the session before install starts. A diff download
                // waits for the user through a dialog; every other type installs immediately.
                setUpgradeState(UpgradeInfo2.STATUS_DOWNLOADED);
                if (currentUpgrade.isDiffDownload()) {
                    if (currentUpgrade.hasApk()) {
                        upgradeUi.showNewAppDialog(true);
                    } else {
                        upgradeUi.showNewCoreDialog(true);
                    }
                } else {
                    startInstall();
                }
                break;
            case FAILED:
                EventLogger.logScoped(EventLogger.Scope.UI, true, EventLogger.EventName.UPGRADE_DOWNLOAD_FAIL.getString());
                // A failed core download is reported as up to date and dropped. Other downloads
                // show the failure dialog for app downloads, then pause with reason 2 and are
                // saved so they can be retried.
                if (currentUpgrade.isCoreDownload()) {
                    // 下载core失败时提示用户已是最新版本
                    showUpToDate();
                    clearState();
                    break;
                }
                if (currentUpgrade.isAppDownload()) {
                    upgradeUi.showDownloadFailedDialog();
                }
                pauseUpgrade(2);
                break;
            case PAUSED:
                break;
        }
    }

    @Override
    public void onFatalError() {
        // Discards the broken partial download and starts the same download type again from byte
        // zero.
        currentUpgrade.downloadSession.delete();
        startDownload(currentUpgrade.downloadType);
    }

    private void deleteUpgradeFiles() {
        File apk = getUpgradeDir();
        // Deletes only the top-level entries. File.delete returns false, without throwing, for a
        // non-empty subdirectory.
        File [] files = apk.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }

    private void pauseUpgrade(int reason) {
        // Requires a current upgrade with a live download session. Pausing saves the session
        // through setUpgradeState.
        currentUpgrade.pausedBy = reason;
        currentUpgrade.downloadSession.pause();
        setUpgradeState(UpgradeInfo2.STATUS_PAUSED);
    }

    // 冷启动时，读取session
    private void loadState() {
        currentUpgrade = UpgradeInfo2.load(appContext, sessionFile);
        // Restoring is refused when nothing was saved, the download cannot resume, the ABI differs
        // from the current platform, or the saved status is NONE. clearState then deletes the file
        // and cancels the download.
        if (currentUpgrade == null || !currentUpgrade.canResume(appContext) ||
                !platformId.equals(currentUpgrade.requestedAbi) ||
                currentUpgrade.status == UpgradeInfo2.STATUS_NONE) {
            clearState();
        }
    }

    private void clearState() { // 清除状态，删除session
        sessionFile.delete();
        if (currentUpgrade != null) {
            currentUpgrade.cancelDownload();
            currentUpgrade = null;
        }
    }

    // 冷启动时加载session以后，刷新UI
    private void updateUiForState(UpgradeInfo2 info) {
        if (info == null) {
            return;
        }

        // Fills in version and release notes before any state is shown, with app info taking
        // priority over core info.
        if (info.hasApk()) {
            upgradeUi.setAppUpgradeInfo(info.newAppVersion, info.releaseNotes);
        } else if (info.hasCore()) {
            upgradeUi.setCoreUpgradeInfo(info.newCoreVersion, info.releaseNotes);
        }

        // wifi下恢复暂停的差量下载
        if (info.isDiffDownload() && info.status == UpgradeInfo2.STATUS_PAUSED &&
                getNetworkClass(appContext) == 1) {
            resumeDownload(info);
            // This is not saved because the status is DOWNLOADING. The switch below then treats
            // the download as running.
            setUpgradeState(UpgradeInfo2.STATUS_DOWNLOADING);
        }

        switch (info.status) {
            case UpgradeInfo2.STATUS_DOWNLOADING:
            case UpgradeInfo2.STATUS_PAUSED:
                if (info.isAppDownload()) {
                    DownloadSession session = info.downloadSession;
                    // Only app downloads whose session currently reports PAUSED get a paused UI.
                    // Progress multiplies before dividing to avoid truncation: 3,000,000 of
                    // 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25. The result is capped
                    // at 100, and an unknown total gives 0.
                    if (session != null && session.getStatus() == HttpDownload.Status.PAUSED) {
                        long bytes = session.getDownloadedSize(), totalBytes = session.getTotalSize();
                        int progress = totalBytes > 0 ?
                                Math.min(100, (int) ((100 * bytes) / totalBytes)) : 0;

                        if (info.hasApk()) {
                            upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.APP_DOWNLOAD_PAUSED);
                        } else {
                            if (info.hasCore()) {
                                upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.CORE_DOWNLOAD_PAUSED);
                            }
                        }

                        upgradeUi.updateProgress(progress, bytes, totalBytes);
                    }
                }
                break;

            case UpgradeInfo2.STATUS_DOWNLOADED:
                if (info.hasApk()) {
                    upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.READY_TO_INSTALL_APP);
                } else {
                    if (info.hasCore()) {
                        upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.READY_TO_INSTALL_CORE);
                    }
                }
                break;
            default:
                // Any status outside the three handled ones drops the restored upgrade.
                clearState();
                break;
        }
    }

    /**
     * Maps an upgrade to the UI status, or returns null when nothing fits so the caller leaves the
     * UI alone. Core downloads always map to the auto-downloading state whatever their status.
     * Other non-app downloads map to WIFI_AUTO_DOWNLOADING whether running or paused.
     */
    private UpgradeSettingsController.UpgradeStatus computeUiState(UpgradeInfo2 info) {
        if (info == null) {
            return null;
        }

        if (info.isCoreDownload()) {
            return UpgradeSettingsController.UpgradeStatus.CORE_DIFF_AUTO_DOWNLOADING;
        }

        UpgradeSettingsController.UpgradeStatus state = null;
        switch (info.status) {
            case UpgradeInfo2.STATUS_NONE:
                if (info.hasApk()) {
                    state = UpgradeSettingsController.UpgradeStatus.NEW_APP_AVAIL;
                } else {
                    if (info.hasCore()) {
                        state = UpgradeSettingsController.UpgradeStatus.NEW_CORE_AVAIL;
                    }
                }
                break;
            case UpgradeInfo2.STATUS_DOWNLOADING:
                if (!info.isAppDownload()) {
                    state = UpgradeSettingsController.UpgradeStatus.WIFI_AUTO_DOWNLOADING;
                } else {
                    if (info.hasApk()) {
                        state = UpgradeSettingsController.UpgradeStatus.APP_DOWNLOAD_IN_PROGRESS;
                    } else {
                        if (info.hasCore()) {
                            state = UpgradeSettingsController.UpgradeStatus.CORE_DOWNLOAD_IN_PROGRESS;
                        }
                    }
                }
                break;
            case UpgradeInfo2.STATUS_PAUSED:
                if (!info.isAppDownload()) {
                    state = UpgradeSettingsController.UpgradeStatus.WIFI_AUTO_DOWNLOADING;
                } else {
                    if (info.hasApk()) {
                        state = UpgradeSettingsController.UpgradeStatus.APP_DOWNLOAD_PAUSED;
                    } else {
                        if (info.hasCore()) {
                            state = UpgradeSettingsController.UpgradeStatus.CORE_DOWNLOAD_PAUSED;
                        }
                    }
                }
                break;
            case UpgradeInfo2.STATUS_DOWNLOADED:
                if (info.hasApk()) {
                    state = UpgradeSettingsController.UpgradeStatus.READY_TO_INSTALL_APP;
                } else {
                    if (info.hasCore()) {
                        state = UpgradeSettingsController.UpgradeStatus.READY_TO_INSTALL_CORE;
                    }
                }
                // The ASK_FOR_INSTALL event is logged on every call that sees DOWNLOADED, not just
                // once per upgrade.
                UpgradeEvent upgradeEvent = new UpgradeEvent(0,
                        DeviceInfoUtils.getAppVersionCode(SystemUtil.getContext()),
                        info.hasApk() ? info.newAppVersion : info.newCoreVersion,
                        UpgradeEvent.UpgradeStep.ASK_FOR_INSTALL);
                DrarinoStatsReporter.logEvent(upgradeEvent);
                break;
        }
        return state;
    }

    // 更新状态并刷新UI，暂停或下载完成时保存session
    private void setUpgradeState(int state) {
        // Only PAUSED and DOWNLOADED are written to the session file; a running download is never
        // saved. The UI is updated before saving.
        currentUpgrade.status = state;
        UpgradeSettingsController.UpgradeStatus uiState =
                computeUiState(currentUpgrade);
        if (uiState != null) {
            upgradeUi.setState(uiState);
        }
        if (state == UpgradeInfo2.STATUS_PAUSED || state == UpgradeInfo2.STATUS_DOWNLOADED) {
            currentUpgrade.save(appContext, sessionFile);
        }
    }

    private void startCheck(final int mode) {
        // Checks are skipped while the current upgrade has checks disabled.
        if (currentUpgrade != null && currentUpgrade.checkDisabled) {
            return;
        }

        // Manual and resume checks raise checkInProgress, which is what makes automatic results
        // yield to them. Only a manual check shows the checking state.
        if (mode != CHECK_AUTOMATIC) {
            synchronized (this) {
                checkInProgress = true;
            }
            if (mode == CHECK_MANUAL) {
                upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.MANUAL_UPDATE_CHECKING);
            }
        }
        final long startTime = System.currentTimeMillis();
        // The first argument is true for manual and resume checks. The library id is an empty
        // string when there is no default libs info.
        UpgradeChecker upgradeChecker = new UpgradeChecker(mode != CHECK_AUTOMATIC, platformId, accountInfo != null ? accountInfo.getLibraryId() : "");
        upgradeChecker.setCallback(new UpgradeChecker.Callback() {
            @Override
            public void onCheckResult(UpgradeInfo info) {
                switch (mode) {
                    case CHECK_AUTOMATIC: // don't apply if user is clicking check
                        synchronized (UpgradeManager.this) {
                            // Returning here drops this automatic result, so it never reaches the
                            // handler.
                            if (checkInProgress) return;
                        }
                        handler.sendMessage(handler.obtainMessage(1, info));
                        break;
                    case CHECK_MANUAL: {
                        long endTime = System.currentTimeMillis();
                        long elapsed = endTime - startTime, delay = 0;
                        // Keeps the checking state on screen for at least 2 seconds. If the check
                        // took 600 ms, the result is posted 1,400 ms later; at 2,000 ms or more
                        // there is no delay.
                        if (elapsed < 2_000) {
                            delay = 2_000 - elapsed;
                        }
                        handler.sendMessageDelayed(handler.obtainMessage(2, info), delay);
                        break;
                    }
                    case CHECK_RESUME:
                        handler.sendMessage(handler.obtainMessage(3, info));
                }
            }
        });

        if (mode == CHECK_MANUAL) {
            EventLogger.logScoped(EventLogger.Scope.UI, true, EventLogger.EventName.UPGRADE_CHECK_MANUAL.getString());
        } else {
            EventLogger.logScoped(EventLogger.Scope.UI, true, EventLogger.EventName.UPGRADE_CHECK_AUTO.getString());
        }
        UpgradeEvent upgradeEvent = new UpgradeEvent(
                0,
                DeviceInfoUtils.getAppVersionCode(SystemUtil.getContext()), "",
                UpgradeEvent.UpgradeStep.CHECKING);
        DrarinoStatsReporter.logEvent(upgradeEvent);
        // The checker reports back on its callback, which posts to the handler. Nothing is applied
        // synchronously here.
        upgradeChecker.start(appContext);
    }

    private void handleCheckResult(UpgradeInfo remoteInfo, int requestCode) {
        UpgradeSettingsController.UpgradeStatus uiState =
                UpgradeSettingsController.UpgradeStatus.UP_TO_DATE;
        // The new info records the request mode, which later steers download logging and the
        // request code saved before install.
        UpgradeInfo2 info = new UpgradeInfo2(appContext, platformId, remoteInfo, requestCode);
        boolean hasNewUpgrade = info.hasApk() || info.hasCore();

        if (hasNewUpgrade) {
            UpgradeEvent upgradeEvent = new UpgradeEvent(0,
                    DeviceInfoUtils.getAppVersionCode(SystemUtil.getContext()),
                    info.hasApk() ? info.newAppVersion : info.newCoreVersion,
                    UpgradeEvent.UpgradeStep.HAVE_NEW_VERSION);
            DrarinoStatsReporter.logEvent(upgradeEvent);
        }

        switch (requestCode) {
            case CHECK_AUTOMATIC:
                // In an automatic check, an unfinished diff download is cancelled and the new
                // result falls through to be offered. An identical upgrade is left alone with no
                // UI change. Any other current upgrade is replaced.
                if (currentUpgrade != null) {
                    if (currentUpgrade.isDiffDownload() &&
                            currentUpgrade.status != UpgradeInfo2.STATUS_DOWNLOADED) {
                        clearState();
                        break;
                    } else if (UpgradeInfo2.isSameUpgrade(currentUpgrade, info)) {
                        return;
                    } else {
                        clearState();
                    }
                }
                // After a host-app version change, an auto-downloadable core starts silently when
                // the device is connected. If it is over 1 MiB and not on wifi, it is offered
                // through a dialog instead. Either way the method returns here.
                if (wifiAutoUpdate && info.canAutoDownloadCore()) {
                    if (DeviceInfoUtils.isConnected(appContext)) {
                        if (info.size > 1*1024*1024 &&
                                getNetworkClass(appContext) != 1) {
                            pendingUpgrade = info;
                            uiState = UpgradeSettingsController.UpgradeStatus.NEW_CORE_AVAIL;
                            upgradeUi.setCoreUpgradeInfo(info.newCoreVersion, info.releaseNotes);
                            upgradeUi.showNewCoreDialog(false);
                        } else {
                            currentUpgrade = info;
                            startCoreDiffDownload();
                        }
                    }
                    return;
                } else if (SettingsManager.getInstance().isWifiAutoUpdateEnabled() &&
                                info.autoDownload &&
                                getNetworkClass(appContext) == 1) {
                    currentUpgrade = info;
                    if (info.hasApk()) {
                        upgradeUi.setAppUpgradeInfo(info.newAppVersion, info.releaseNotes);
                    } else {
                        if (info.hasCore()) {
                            upgradeUi.setCoreUpgradeInfo(info.newCoreVersion, info.releaseNotes);
                        }
                    }
                    startDownload(1);
                    return;
                }
                break;
            case CHECK_MANUAL:
                // A manual check always drops the current upgrade, so a fresh offer replaces any
                // download in progress.
                if (currentUpgrade != null) {
                    clearState();
                }
                break;
            case CHECK_RESUME:
                // A resume check continues the existing session if the server returns the same
                // upgrade. Otherwise it starts the new one from scratch as type 0.
                if (UpgradeInfo2.isSameUpgrade(currentUpgrade, info)) {
                    resumeDownload(currentUpgrade);
                } else {
                    clearState();
                    currentUpgrade = info;
                    startDownload(0);
                }
                return;
        }

        // The common offer path. The app is preferred over the core. The core dialog shows only
        // when the server reports a core update, and the state stays UP_TO_DATE when neither is
        // present.
        if (info.hasApk()) {
            uiState = UpgradeSettingsController.UpgradeStatus.NEW_APP_AVAIL;
            upgradeUi.setAppUpgradeInfo(info.newAppVersion, info.releaseNotes);
            pendingUpgrade = info;
        } else if (info.hasCore()) {
            uiState = UpgradeSettingsController.UpgradeStatus.NEW_CORE_AVAIL;
            upgradeUi.setCoreUpgradeInfo(info.newCoreVersion, info.releaseNotes);
            if (remoteInfo.hasCoreUpdate()) {
                upgradeUi.showNewCoreDialog(false);
            }
            pendingUpgrade = info;
        }
        if (UpgradeSettingsController.UpgradeStatus.NEW_APP_AVAIL == uiState ||
                UpgradeSettingsController.UpgradeStatus.NEW_CORE_AVAIL == uiState) {
            UpgradeEvent upgradeEvent = new UpgradeEvent( 0, DeviceInfoUtils.getAppVersionCode(SystemUtil.getContext()), info.hasApk() ? info.newAppVersion : info.newCoreVersion,
                    UpgradeEvent.UpgradeStep.ASK_FOR_DOWNLOAD);
            DrarinoStatsReporter.logEvent(upgradeEvent);
        }

        upgradeUi.setAutoDownloadEnabled(remoteInfo.autoDownload);
        upgradeUi.setState(uiState);
    }

    /**
     * Builds the "upgrade" directory and creates it on every call. From Android N (API 24) it
     * always uses internal storage. Below that it prefers the app's external files directory and
     * falls back to internal storage when that returns null.
     */
    private File getUpgradeDir() {
        final File dir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dir = appContext.getFilesDir();
        } else {
            File external = appContext.getExternalFilesDir(null);
            dir = external != null ? external : appContext.getFilesDir();
        }
        File path = new File(dir.getAbsolutePath() + File.separator + "upgrade");
        FileUtils.ensureDirectory(path); // 确保目录存在
        return path;
    }

    private void startInstall() {
        // Saves the request code so reportUpgradeSuccess can report how the upgrade was requested
        // once the new version runs.
        SettingsManager.getInstance().setInt("upgrade_request_code", currentUpgrade.requestCode);
        switch (currentUpgrade.type) {
            case APK_ONLY:
                LibraryUtils.installLibrary(appContext, currentUpgrade.downloadSession.file);
                break;
            // The package and diff install runs asynchronously with the handler, after showing a
            // preparing state. A DIFF_ONLY patch hides its installing state for silent core
            // downloads. Any other type does nothing.
            case APK_AND_DIFF:
                upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.PREPARING_INSTALL_APP);
                LibraryUtils.updateLibraryAsync(handler, appContext, currentUpgrade.downloadSession.file, getUpgradeDir(),
                        currentUpgrade.apkName, currentUpgrade.diffName,
                        currentUpgrade.newCoreId, currentUpgrade.requestedAbi);
                break;
            case DIFF_ONLY:
                if (!currentUpgrade.isCoreDownload()) {
                    upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.INSTALLING_CORE);
                }
                LibraryUtils.patchLibrary(handler, currentUpgrade.downloadSession.file, getUpgradeDir());
                break;
            case CORE_ONLY:
                upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.INSTALLING_CORE);
                LibraryUtils.verifyLibrary(handler, currentUpgrade.downloadSession.file, getUpgradeDir());
                break;
            default:
                break;
        }
    }

    private void startDownload(int type) {
        // Any previous session is deleted first. The download always writes to the same file in
        // the upgrade directory, so only one download can exist at a time. Callers pass type 0 for
        // user-started downloads, 1 for wifi auto downloads and 2 for core diff downloads.
        currentUpgrade.downloadType = type;
        if (currentUpgrade.downloadSession != null) {
            currentUpgrade.downloadSession.delete();
        }
        File file = new File(getUpgradeDir(), "newversion.apk");
        currentUpgrade.downloadSession =
                new DownloadSession(currentUpgrade.url, file, currentUpgrade.size);
        // The transfer starts before the state is set to downloading. Only automatic and manual
        // app package requests get a request log entry.
        resumeDownload(currentUpgrade);
        setUpgradeState(UpgradeInfo2.STATUS_DOWNLOADING);

        if (currentUpgrade.hasApk()) {
            if (currentUpgrade.requestCode == CHECK_AUTOMATIC) {
                EventLogger.logScoped(EventLogger.Scope.UI, true, EventLogger.EventName.UPGRADE_REQ_APK_AUTO.getString());
            } else if (currentUpgrade.requestCode == CHECK_MANUAL) {
                EventLogger.logScoped(EventLogger.Scope.UI, true, EventLogger.EventName.UPGRADE_REQ_APK_MANUAL.getString());
            }
        }

        UpgradeEvent upgradeEvent = new UpgradeEvent(0,
                DeviceInfoUtils.getAppVersionCode(SystemUtil.getContext()),
                currentUpgrade.hasApk() ? currentUpgrade.newAppVersion : currentUpgrade.newCoreVersion,
                UpgradeEvent.UpgradeStep.START_DOWNLOAD);
        DrarinoStatsReporter.logEvent(upgradeEvent);

    }

    private void resumeDownload(UpgradeInfo2 checked) {
        // Does nothing when either the upgrade or its session is null. The manager registers as
        // listener before the restart so that progress, status and fatal-error callbacks reach it.
        if (null != checked && null != checked.downloadSession) {
            checked.downloadSession.setListener(this);
            checked.downloadSession.restart();
        }
    }

    private void startCoreDiffDownload() {
        // The same state is set again through setUpgradeState, because computeUiState maps every
        // core download to it.
        upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.CORE_DIFF_AUTO_DOWNLOADING);
        startDownload(2);
    }

    private void showUpToDate() {
        upgradeUi.setState(UpgradeSettingsController.UpgradeStatus.UP_TO_DATE);
    }
}
