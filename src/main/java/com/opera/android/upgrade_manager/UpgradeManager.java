/*
 * Drives the in-app update flow: it asks an update service for new app or core library builds,
 * tracks the one active download as an UpgradeSession, and tells UpgradeUIManager what to show.
 * The singleton must get attachActivity first, which sets the context, settings and UI manager and
 * registers two event listeners; the first browser resume then restores or deletes the saved
 * session and may start an automatic check. Check results, whether auto, manual or resume, come
 * back through the handler into handleUpdateResponse, which may start a download. DownloadSession
 * callbacks then move the session from downloading (status 1) to paused (2) or finished (3), and a
 * finished download leads to installDownloadedUpdate. Paused and finished sessions are written to
 * the session file so they survive restarts.
 */
package com.opera.android.upgrade_manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;

import com.opera.android.BrowserResumeEvent;
import com.opera.android.ConnectivityChangedEvent;
import com.opera.android.EventDispatcher;
import com.opera.android.GuideFinishedEvent;
import com.opera.android.IntentResolver;
import com.opera.android.library_manager.ExpectedLibsInfo;
import com.opera.android.library_manager.InstalledLibsInfo;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistic.EventLogger;
import com.opera.android.upgrade_manager.UpgradeUIManager.UIStatus;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.HttpDownload;

import java.io.File;

/**
 * Acts as the UI manager's listener for user actions such as accept, install, retry and cancel,
 * and as the listener of whichever DownloadSession resumeDownload last started.
 */
public class UpgradeManager implements UpgradeUIManager.Listener,
    DownloadSession.Listener {

  /**
   * Reacts to connectivity, guide and setting events; the EventDispatcher calls these public
   * methods.
   */
  private class EventHandler {
    /**
     * True only when the instance was created on first run, so the first automatic check waits for
     * the guide to finish.
     */
    private final boolean autoCheckEnabled;
    private boolean guideShown;

    EventHandler(boolean firstRun) {
      guideShown = false;
      autoCheckEnabled = firstRun;
    }

    /**
     * Keeps background downloads in line with the network type. Sessions that are finished, have
     * no session at all, or pass isDownloadTypeNone are left alone, and so are events that did not
     * succeed or report no connection.
     */
    public void onConnectivityChanged(ConnectivityChangedEvent event) {
      if (session == null || session.isDownloadTypeNone() ||
          session.status == 3) {
        return;
      }

      if (!event.success || !event.connected) {
        return;
      }

      if (session.isDownloadTypeOne()) {
        int type = UpgradeUtils.getNetworkType(context);
        if (type == ConnectivityManager.TYPE_WIFI) {
          // A paused Wi-Fi auto download resumes as soon as Wi-Fi returns.
          if (session.status == 2) {
            assert session.downloadSession != null;
            resumeDownload(session);
            setSessionState(1);
          }
        }
        else if (session.status == 1) {
          // Reason code 5 marks a pause caused by leaving Wi-Fi.
          pauseSession(5);
        }
      } else if (session.isDownloadTypeTwo() &&
        session.size > DIFF_AUTO_DOWNLOAD_SIZE_LIMIT) {
        // A background diff larger than 1 MiB is dropped, not paused, when the device is off
        // Wi-Fi. A 3 MiB diff on mobile data is discarded here, and the UI falls back to up to
        // date.
        int type = UpgradeUtils.getNetworkType(context);
        if (type != ConnectivityManager.TYPE_WIFI) {
          showUpToDate();
          discardSession();
        }
      }
    }

    public void onGuideFinished(GuideFinishedEvent event) {
      // guideShown keeps this to a single check even if the guide finishes more than once.
      if (autoCheckEnabled && !guideShown) {
        guideShown = true;
        checkAfterStart();
      }
    }

    public void onSettingChanged(SettingChangedEvent event) {
      if (event.key.equals("wifi_auto_update")) {
        // Turning Wi-Fi auto update off drops an unfinished Wi-Fi auto download; a finished one is
        // kept so it can still be installed.
        if (!SettingsManager.getInstance().isWifiAutoUpdateEnabled() && session != null &&
            session.isDownloadTypeOne() &&
            session.status != 3) {
          discardSession();
        }
      }
    }
  }

  private class FirstResumeHandler {
    public void onBrowserResume(BrowserResumeEvent event) {
      // Unregisters first, so everything below runs only on the first resume after attachActivity.
      EventDispatcher.unregister(this);
      // sessionFile is first assigned here, so loadSession and discardSession depend on this
      // handler having run.
      sessionFile = new File(context.getFilesDir(), "drarino_upgrade.session");

      // Despite its name, checkDue is true in the last two branches, the ones that keep a saved
      // session. After a first run or a version change the session file is deleted instead.
      boolean checkDue = false;
      if (settings.isFirstRun()) {
        settings.saveVersionCode();
      } else if (settings.isVersionChanged()) {
        settings.saveVersionCode();
        // Only a version change sets checkOnResume, which allows handleUpdateResponse to download
        // a diff-only core update without asking.
        checkOnResume = true;
        checkAfterStart();
      } else if (settings.isCheckDue()) {
        checkAfterStart();
        checkDue = true;
      } else {
        settings.isEnabled();
        checkDue = true;
      }

      if (checkDue) {
        // loadSession may leave session null, and updateUiForSession then does nothing.
        loadSession();
        updateUiForSession(session);
      } else {
        if (sessionFile.exists()) {
          sessionFile.delete();
        }
      }

      if (session == null) {
        // With no surviving session, any leftover files in the upgrade directory are removed.
        clearDownloadDir();
      }
    }
  }

  /**
   * The default Handler constructor binds to the looper of the thread that builds it, which for
   * this eager singleton is the thread that first loads the class. Check results are routed
   * through it so session and UI changes run on that thread.
   */
  final Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_APPCHECK_DONE:
          if (msg.obj != null) {
            assert msg.obj instanceof UpdateResponse;
            UpdateResponse response = (UpdateResponse)msg.obj;
            // checkInterval is in seconds, so an interval of 3600 schedules the next check
            // 3,600,000 ms ahead. Only automatic checks reschedule.
            settings.scheduleCheck(response.checkInterval * 1000L);
            handleUpdateResponse(response, 1);
          } else {
            uiManager.setStatus(UIStatus.UP_TO_DATE);
          }
          break;
        case MSG_MANUALCHECK_DONE:
          synchronized (UpgradeManager.this) {
            // Clearing the flag lets automatic check results through again.
            manualCheckRunning = false;
          }
          if (msg.obj != null) {
            assert msg.obj instanceof UpdateResponse;
            UpdateResponse response = (UpdateResponse)msg.obj;
            handleUpdateResponse(response, 2);
          } else {
            uiManager.setStatus(UIStatus.UP_TO_DATE);
          }
          break;
        case MSG_RESUMECHECK_DONE:
          synchronized (UpgradeManager.this) {
            manualCheckRunning = false;
          }
          // A resume check only matters if the session is still downloading. onRetryRequested sets
          // status 1 right after it starts the check, and a pause or discard in between cancels
          // the effect.
          if (session != null && session.status == 1) {
            session.lastResumeCheckTime = System.currentTimeMillis();
            if (msg.obj != null) {
              assert msg.obj instanceof UpdateResponse;
              UpdateResponse response = (UpdateResponse)msg.obj;
              handleUpdateResponse(response, 3);
            } else {
              // No response means nothing newer was found, so the existing download continues.
              resumeDownload(session);
            }
          }
          break;
        // Codes 4 to 6 are never sent within this class. The handler is passed to the
        // InstallHelper calls in installDownloadedUpdate.
        case MSG_DIFF_OR_LIBRARY_INSTALL_FINISHED:
          if (session.isCoreSession()) {
            // A background diff install finishes silently; only other core installs ask for a
            // relaunch.
            if (!session.isDownloadTypeTwo()) {
              uiManager.setStatus(UIStatus.NEED_RELAUNCH);
            }
            discardSession();
          }
          break;
        case MSG_DIFF_OR_LIBRARY_INSTALL_FAILED:
          // A failed background diff is dropped silently. Other failures show a dialog and return
          // the UI to its ready-to-install state so the user can try again.
          if (session.isDownloadTypeTwo()) {
            /* Discard diff session */
            showUpToDate();
            discardSession();
          } else {
            uiManager.showInstallFailedDialog();
            if (session.isApkSession()) {
              uiManager.setStatus(UIStatus.READY_TO_INSTALL_APP);
            } else if (session.isCoreSession()) {
              uiManager.setStatus(UIStatus.READY_TO_INSTALL_CORE);
            }
          }
          break;
        case MSG_INSTALL_PREPARE_FINISHED:
          uiManager.setStatus(UIStatus.READY_TO_INSTALL_APP);
          break;
        default:
          break;
      }
    }
  };

  private final LibraryManager libraryManager = LibraryManager.getInstance();
  private final ExpectedLibsInfo expectedLibs = libraryManager.getExpectedLibsInfo();
  private final InstalledLibsInfo installedLibs = libraryManager.getInstalledLibsInfo();
  /**
   * The ABI reported by the expected library info, or else the device's first CPU ABI. It is sent
   * with every check and must match a loaded session's requestedAbi.
   */
  private final String platformId = (expectedLibs != null ?
    expectedLibs.getAbi() : DeviceInfoUtils.getCpuAbis()[0]);

  Context context;
  UpgradeSession session;
  UpgradeUIManager uiManager;
  UpgradeSettings settings;
  File sessionFile;
  /**
   * Set only after a version change; see handleUpdateResponse.
   */
  boolean checkOnResume = false;
  private static UpgradeManager instance = new UpgradeManager();
  /**
   * Decides in checkAfterStart whether the first automatic check is deferred.
   */
  private boolean openedFromSearch = false;
  /**
   * The update most recently offered to the user but not started; onUpgradeAccepted turns it into
   * the active session.
   */
  private UpgradeSession pendingSession;
  /**
   * Set by manual and resume checks and cleared when their result is handled. Automatic results
   * that arrive while it is set are dropped.
   */
  volatile boolean manualCheckRunning;

  private static final int MSG_APPCHECK_DONE = 1;
  private static final int MSG_MANUALCHECK_DONE = 2;
  private static final int MSG_RESUMECHECK_DONE = 3;
  private static final int MSG_DIFF_OR_LIBRARY_INSTALL_FINISHED = 4;
  private static final int MSG_DIFF_OR_LIBRARY_INSTALL_FAILED = 5;
  private static final int MSG_INSTALL_PREPARE_FINISHED = 6;

  /**
   * 1 MiB, or 1,048,576 bytes. Background diffs above this size need Wi-Fi.
   */
  private static final long DIFF_AUTO_DOWNLOAD_SIZE_LIMIT = 1 * 1024 * 1024;

  private boolean isSearchIntent(Intent intent) {
    if (intent == null) {
      return false;
    }

    String action = intent.getAction();
    if (action != null) {
      // Any non-null action other than MAIN counts as a search launch. A MAIN intent counts only
      // if IntentResolver sees a search page request, and a null action never counts.
      if (!action.equals(Intent.ACTION_MAIN)) {
        return true;
      } else {
        return IntentResolver.matchesIntentType(
            IntentResolver.DrarinoIntentType.SEARCH_PAGE, intent);
      }
    }
    return false;
  }

  private UpgradeManager() {
  }

  public static UpgradeManager getInstance() {
    return instance;
  }

  /**
   * Maps a session to a UI status. Any session passing isDownloadTypeTwo shows the background diff
   * status whatever its state, and other background downloads show the Wi-Fi auto status while
   * downloading or paused. Null means no mapping, and callers then leave the UI as it is.
   */
  private UIStatus statusFor(UpgradeSession session) {
    if (session == null) return null;

    if (session.isDownloadTypeTwo()) {
      return UIStatus.CORE_DIFF_AUTO_DOWNLOADING;
    }

    switch (session.status) {
      case 0:
        if (session.isApkSession()) return UIStatus.NEW_APP_AVAIL;
        if (session.isCoreSession()) return UIStatus.NEW_CORE_AVAIL;
        break;
      case 1:
        if (!session.isDownloadTypeNone()) {
          return UIStatus.WIFI_AUTO_DOWNLOADING;
        }
        if (session.isApkSession()) return UIStatus.APP_DOWNLOAD_IN_PROGRESS;
        if (session.isCoreSession()) return UIStatus.CORE_DOWNLOAD_IN_PROGRESS;
        break;
      case 2:
        if (!session.isDownloadTypeNone()) {
          return UIStatus.WIFI_AUTO_DOWNLOADING;
        }
        if (session.isApkSession()) return UIStatus.APP_DOWNLOAD_PAUSED;
        if (session.isCoreSession()) return UIStatus.CORE_DOWNLOAD_PAUSED;
        break;
      case 3:
        if (session.isApkSession()) return UIStatus.READY_TO_INSTALL_APP;
        if (session.isCoreSession()) return UIStatus.READY_TO_INSTALL_CORE;
        break;
    }
    return null;
  }

  /**
   * pausedBy records the reason: 2 after a failed download, 3 after a user retry toggle, 4 after
   * cancelUpgrade, 5 after leaving Wi-Fi. Moving to state 2 also saves the session.
   */
  private void pauseSession(int pausedBy) {
    session.pausedBy = pausedBy;
    session.downloadSession.pause();
    setSessionState(2);
  }

  /**
   * requestType is 1 for automatic, 2 for manual and 3 for resume checks. Paths that return early
   * set up their own UI; paths that break fall through to announcing the update, which leaves the
   * status UP_TO_DATE when the response offers neither an APK nor a core.
   */
  private void handleUpdateResponse(UpdateResponse response, int requestType) {
    UIStatus status = UIStatus.UP_TO_DATE;
    UpgradeSession newSession = new UpgradeSession(context, platformId,
        response, requestType);

    switch (requestType) {
    case 3: // resume check
      // A resume check either continues the same download or replaces it with the newer update,
      // started as an ordinary foreground download.
      if (UpgradeSession.isSameSession(session, newSession)) {
        resumeDownload(session);
        return;
      }
      /* discard existing one */
      discardSession();
      /* There's a new update, "upgrading" it. */
      session = newSession;
      startDownload(0);
      return;

    case 1: // auto check
      // An unfinished Wi-Fi auto download is dropped and the new response is simply announced; the
      // diff and Wi-Fi shortcuts below are skipped. An identical session means nothing changes.
      if (session != null) {
        /* If the existing session wants to auto-download, and it's not
         * done downloading yet, forget it and just announce the new
         * response. */
        if (session.isDownloadTypeOne() &&
            session.status != 3) {
          discardSession();
          break;
        } else if (UpgradeSession.isSameSession(session, newSession)) {
          // We're in sync.
          return;
        } else {
          /* otherwise replace with new one */
          discardSession();
        }
      }

      // After a version change, a diff-only core update downloads in the background without a
      // prompt. A diff over 1 MiB off Wi-Fi is offered in a dialog instead. If the device can't
      // update its core, nothing is shown.
      if (checkOnResume && newSession.isDiffOnly()) {
        if (DeviceInfoUtils.supportsCoreUpdate(context)) {
          if (newSession.size > DIFF_AUTO_DOWNLOAD_SIZE_LIMIT) {
            int networkType = UpgradeUtils.getNetworkType(context);
            if (networkType != ConnectivityManager.TYPE_WIFI) {
              pendingSession = newSession;
              status = UIStatus.NEW_CORE_AVAIL;
              uiManager.setNewCoreInfo(newSession.newCoreVersion,
                  newSession.releaseNotes);
              uiManager.showNewCoreDialog(false);
              uiManager.setStatus(status);
              return;
            }
          }
          session = newSession;
          startCoreDiffDownload();
        }
        return;
      }

      /* Download in the background over Wi-Fi if auto-update is enabled. */
      if (SettingsManager.getInstance().isWifiAutoUpdateEnabled() && newSession.forced) {
        // A forced update on Wi-Fi with auto update enabled downloads in the background, and the
        // user is prompted only when it completes.
        if (UpgradeUtils.getNetworkType(context) ==
            ConnectivityManager.TYPE_WIFI) {
          session = newSession;
          if (newSession.isApkSession()) {
            uiManager.setNewAppInfo(newSession.newAppVersion,
                newSession.releaseNotes);
          } else if (newSession.isCoreSession()) {
            uiManager.setNewCoreInfo(newSession.newCoreVersion,
                newSession.releaseNotes);
          }
          startDownload(1);
          return;
        }
      }
      break;

    case 2: // manual check
      // A manual check always replaces the current session, even if it is mid-download.
      if (session != null) {
        discardSession();
      }
      break;

    default:
      break;
    }

    if (newSession.isApkSession()) {
      status = UIStatus.NEW_APP_AVAIL;
      uiManager.setNewAppInfo(newSession.newAppVersion,
          newSession.releaseNotes);
      if (response.shouldPrompt()) {
        uiManager.showNewAppDialog(false);
      }
      // The offer is kept and no download starts until onUpgradeAccepted.
      pendingSession = newSession;
    } else if (newSession.isCoreSession()) {
      status = UIStatus.NEW_CORE_AVAIL;
      uiManager.setNewCoreInfo(newSession.newCoreVersion,
          newSession.releaseNotes);
      if (response.shouldPrompt()) {
        uiManager.showNewCoreDialog(false);
      }
      pendingSession = newSession;
    }

    uiManager.setSettingsShown(response.isSettingsShown());
    uiManager.setStatus(status);
  }

  /**
   * Restores the UI for a session loaded from disk. A paused Wi-Fi auto download resumes at once
   * if Wi-Fi is up.
   */
  private void updateUiForSession(UpgradeSession session) {
    if (session == null) return;

    if (session.isApkSession()) {
      uiManager.setNewAppInfo(session.newAppVersion, session.releaseNotes);
    } else if (session.isCoreSession()) {
      uiManager.setNewCoreInfo(session.newCoreVersion, session.releaseNotes);
    }

    // check network.
    if (session.isDownloadTypeOne() &&
        session.status == 2) {
      int type = UpgradeUtils.getNetworkType(context);
      if (type == ConnectivityManager.TYPE_WIFI) {
        resumeDownload(session);
        setSessionState(1);
      }
    }

    switch (session.status) {
    case 1:
    case 2: {
      // Background sessions get their status from setSessionState through statusFor, so only
      // foreground downloads need the progress shown here.
      if (!session.isDownloadTypeNone()) break;
      DownloadSession dsession = session.downloadSession;
      if (dsession != null &&
          dsession.getStatus() == HttpDownload.Status.PAUSED) {
        long downloaded = dsession.getDownloadedBytes();
        long size = dsession.getTotalBytes();
        int progress = 0;
        if (size > 0) {
          // The percentage is clamped and stays 0 for an unknown size. For example, 2,500,000 of
          // 10,000,000 bytes gives 25.
          progress = (int)(100 * downloaded / size);
          if (progress >= 100) {
            progress = 100;
          }
        }
        if (session.isApkSession()) {
          uiManager.setStatus(UIStatus.APP_DOWNLOAD_PAUSED);
        } else if (session.isCoreSession()) {
          uiManager.setStatus(UIStatus.CORE_DOWNLOAD_PAUSED);
        }
        uiManager.updateDownloadProgress(progress, downloaded, size);
      }
    } break;

    case 3:
      if (session.isApkSession()) {
        uiManager.setStatus(UIStatus.READY_TO_INSTALL_APP);
      } else if (session.isCoreSession()) {
        uiManager.setStatus(UIStatus.READY_TO_INSTALL_CORE);
      }
      break;

    // Status 0 or any unknown value can't be shown, so the session is dropped.
    default:
      /* Something must be wrong. Delete the session */
      discardSession();
    }
  }

  /**
   * Within this class, only states 2 and 3 write the session to disk. A downloading session
   * therefore has the state it had when last saved.
   */
  private void setSessionState(int state) {
    assert session != null;
    session.status = state;
    UIStatus newStatus = statusFor(session);
    if (newStatus != null) {
      uiManager.setStatus(newStatus);
    }
    if ((state == 2) ||
        (state == 3)) {
      session.save(context, sessionFile);
    }
  }

  private void checkForUpdate(final int checkType) {
    // A session marked checkDisabled suppresses every kind of check.
    if (session != null && session.checkDisabled) {
      return;
    }

    // Manual (2) and resume (3) checks set manualCheckRunning. Only manual checks show the
    // checking status.
    if (checkType != 1) {
      synchronized (this) {
        manualCheckRunning = true;
      }

      if (checkType == 2) {
        uiManager.setStatus(UIStatus.MANUAL_UPDATE_CHECKING);
      }
    }

    final long startTime = System.currentTimeMillis();

    // The first argument is true for every non-automatic check, and an empty library version is
    // sent when installed libraries are unknown.
    UpdateChecker checker = new UpdateChecker(checkType != 1,
        platformId, (installedLibs != null ? installedLibs.getVersion() : ""));

    checker.setListener(new UpdateChecker.Listener() {
      @Override
      public void onResponse(final UpdateResponse response) {
        switch (checkType) {

        case 1: // auto check
          synchronized (UpgradeManager.this) {
            // manual check takes precedence over auto check.
            if (manualCheckRunning) {
              return;
            }
          }
          handler.sendMessage(handler.obtainMessage(MSG_APPCHECK_DONE, response));
          break;

        case 2: // manual check
          /* The manual dialog should be displayed no shorter than 2 seconds. */
          long elapsed = System.currentTimeMillis() - startTime;
          long ms = 0;
          // Keeps the checking status on screen for at least two seconds. If the response comes
          // after 500 ms, the message is delayed 1500 ms; after 2 s or more it goes at once.
          if (elapsed < 2000) ms = 2000 - elapsed;
          handler.sendMessageDelayed(handler.obtainMessage(MSG_MANUALCHECK_DONE,
              response), ms);
          break;

        case 3: // resume check
          handler.sendMessage(handler.obtainMessage(MSG_RESUMECHECK_DONE, response));
          break;

        default:
          break;
        }
      }
    });

    // Resume checks are logged as automatic ones.
    if (checkType == 2) {
      EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
          EventLogger.Name.UPGRADE_CHECK_MANUAL.getValue());
    } else {
      EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
          EventLogger.Name.UPGRADE_CHECK_AUTO.getValue());
    }
    checker.checkForUpdate(context);
  }

  private void resumeDownload(UpgradeSession session) {
    if (session == null || session.downloadSession == null) return;
    // Attaching this as the listener before starting makes sure progress and status callbacks
    // reach this manager.
    session.downloadSession.setListener(this);
    session.downloadSession.start();
  }

  /**
   * downloadType 0 is a foreground download the user asked for, 1 a Wi-Fi background download, and
   * 2 a background core diff.
   */
  private void startDownload(int downloadType) {
    assert session != null;
    assert downloadType == 2 ||
           downloadType == 0 ||
           downloadType == 1;
    session.downloadType = downloadType;

    if (session.downloadSession != null) {
      // Any earlier transfer is cancelled so only one DownloadSession writes to the output file.
      session.downloadSession.cancel();
    }

    File dir = getUpgradeDir();
    // Every download uses the same file name in the upgrade directory.
    File outfile = new File(dir, "newversion.zip");
    session.downloadSession = new DownloadSession(session.url, outfile, session.size);
    resumeDownload(session);
    // State 1 is not saved, so a restart during the download reloads the last saved state.
    setSessionState(1);

    // Only APK requests from automatic or manual checks are logged; core and resume requests are
    // not.
    if (session.isApkSession()) {
      if (session.requestType == 1) {
        EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
            EventLogger.Name.UPGRADE_REQ_APK_AUTO.getValue());
      } else if (session.requestType == 2) {
        EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
            EventLogger.Name.UPGRADE_REQ_APK_MANUAL.getValue());
      }
    }
  }

  final void checkAfterStart() {
    // When launched for search, the check is scheduled to be due now instead of running during
    // startup.
    if (openedFromSearch) {
      settings.scheduleCheck(0);
    } else {
      checkForUpdate(1);
    }
  }

  final void clearDownloadDir() {
    // Deletes only the directory's direct entries.
    File[] files = getUpgradeDir().listFiles();
    for (File f : files) {
      f.delete();
    }
  }

  final void loadSession() {
    // A saved session is dropped if it can't resume, was made for another ABI, or never started
    // downloading.
    session = UpgradeSession.load(context, sessionFile);
    /* Checking validity here. */
    if (session == null ||
        !session.canResume(context) ||
        !platformId.equals(session.requestedAbi) ||
        session.status == 0) {
      discardSession();
    }
  }

  final void discardSession() {
    // The session file is deleted even when there is no session in memory, so sessionFile must
    // already be set.
    sessionFile.delete();
    if (session != null) {
      session.deleteFiles();
      session = null;
    }
  }

  private File getUpgradeDir() {
    // Uses app-specific external storage when it is mounted, and otherwise a private internal
    // directory.
    File dir = context.getExternalFilesDir("upgrade");
    if (dir == null) { // external storage is not available
      dir = context.getDir("upgrade", Context.MODE_PRIVATE);
    }
    return dir;
  }

  /**
   * Chooses the install path from the session type. Core and combined installs get the handler so
   * results come back as messages 4 to 6, while an APK-only session is handed to installApk with
   * no status change.
   */
  private void installDownloadedUpdate() {
    assert session != null;
    switch (session.sessionType) {
    case APK_AND_DIFF:
      uiManager.setStatus(UIStatus.PREPARING_INSTALL_APP);
      InstallHelper.startInstall(handler, context,
          session.downloadSession.file,
          getUpgradeDir(), session.apkName, session.diffName,
          session.newCoreId, session.requestedAbi);
      break;
    case APK_ONLY:
      InstallHelper.installApk(context,
          session.downloadSession.file);
      break;
    case DIFF_ONLY:
      // A background diff patches without showing the installing status.
      if (!session.isDownloadTypeTwo()) {
        uiManager.setStatus(UIStatus.INSTALLING_CORE);
      }
      InstallHelper.patchLibrary(handler,
          session.downloadSession.file,
          getUpgradeDir());
      break;
    case CORE_ONLY:
      uiManager.setStatus(UIStatus.INSTALLING_CORE);
      InstallHelper.installLibrary(handler,
          session.downloadSession.file,
          getUpgradeDir());
      break;
    default:
      break;
    }
  }

  private void startCoreDiffDownload() {
    // startDownload's state change maps to the same status through statusFor.
    uiManager.setStatus(UIStatus.CORE_DIFF_AUTO_DOWNLOADING);
    startDownload(2);
  }

  final void showUpToDate() {
    uiManager.setStatus(UIStatus.UP_TO_DATE);
  }

  @Override
  public void onDownloadRetry() {
    assert session != null;
    assert session.downloadSession != null;
    // A retry restarts from scratch with a new DownloadSession of the same type.
    session.downloadSession.cancel();
    startDownload(session.downloadType);
  }

  @Override
  public void onDownloadProgress(int progress,
      long nDownloadedBytes, long size) {
    assert session != null;
    // Progress is only shown for downloads the user started. A reported size of zero or less falls
    // back to the size from the update response.
    if (session.isDownloadTypeNone()) {
      size = size > 0 ? size : session.size;
      uiManager.updateDownloadProgress(progress, nDownloadedBytes, size);
    }
  }

  public void attachActivity(Activity activity) {
    // Keeps the application context, not the activity, for later file and network calls.
    context = activity.getApplicationContext();
    settings = UpgradeSettings.getInstance();
    settings.setContext(context);
    uiManager = UpgradeUIManager.getInstance();
    uiManager.init(activity, this);
    openedFromSearch = isSearchIntent(activity.getIntent());

    // The first run flag is read now, before the first resume handler saves the version code.
    EventDispatcher.register(new EventHandler(settings.isFirstRun()));
    EventDispatcher.register(new FirstResumeHandler());
  }

  @Override
  public void onDownloadStatus(HttpDownload.Status status, Exception e) {
    assert session != null;

    switch (status) {
      case COMPLETED:
        EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
            EventLogger.Name.UPGRADE_DOWNLOAD.getValue());
        // Moving to state 3 saves the finished session, so it can still be installed after a
        // restart.
        setSessionState(3);
        // Wi-Fi auto downloads ask the user before installing; all others install at once.
        if (session.isDownloadTypeOne()) {
          if (session.isApkSession()) {
            uiManager.showNewAppDialog(true);
          } else {
            uiManager.showNewCoreDialog(true);
          }
        } else {
          installDownloadedUpdate();
        }
        break;

      case FAILED:
        EventLogger.logEventFlagged(EventLogger.Scope.UI, true,
            EventLogger.Name.UPGRADE_DOWNLOAD_FAIL.getValue());
        // A failed background diff is dropped without telling the user. Other failures pause with
        // reason 2, and only foreground downloads show a dialog.
        if (session.isDownloadTypeTwo()) {
          /* discard the session and ignore error */
          showUpToDate();
          discardSession();
        } else {
          if (session.isDownloadTypeNone()) {
            uiManager.showDownloadFailedDialog();
          }
          pauseSession(2);
        }
        break;
    }
  }

  public void cancelUpgrade() {
    if (session != null) {
      // A background diff is dropped outright, and an active download is paused with reason 4.
      if (session.isDownloadTypeTwo()) {
        discardSession();
      } else if (session.status == 1 &&
                 session.downloadSession != null) {
        pauseSession(4);
      }
    }
  }

  @Override
  public void onUpgradeReady() {
    /* Drop the current session and check again shortly afterwards. */
    discardSession();
    // The 300 ms delay goes through the handler, so the manual check starts after the current call
    // returns.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        checkForUpdate(2);
      }
    }, 300);
  }

  @Override
  public void onUpgradeAccepted() {
    // pendingSession is not cleared, so accepting the same offer again restarts its download.
    if (pendingSession != null && pendingSession.sessionType != UpgradeSession.SessionType.NONE) {
      session = pendingSession;
      startDownload(0);
    }
  }

  @Override
  public void onInstallConfirmed() {
    installDownloadedUpdate();
  }

  @Override
  public void onRetryRequested() {
    assert session != null;
    assert session.downloadSession != null;

    // Retry toggles: a running download pauses with reason 3, while a paused one resumes. Sessions
    // in status 0 or 3 are ignored.
    if (session.status == 1) {
      pauseSession(3);
    } else if (session.status == 2) {
      long now = System.currentTimeMillis();
      // re-check for updates if the last check is older than one day
      if (now - session.lastResumeCheckTime > 86400000L) {
        // If more than 86,400,000 ms, one day, has passed since the last resume check, the server
        // is asked again, and MSG_RESUMECHECK_DONE later resumes or replaces the download.
        checkForUpdate(3);
      } else {
        resumeDownload(session);
      }
      // The session is marked downloading right away, which the resume check result handler
      // requires.
      setSessionState(1);
    }
  }
}
