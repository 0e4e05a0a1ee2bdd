package com.opera.android;

import android.app.DownloadManager;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.crashhandler.AndroidNativeUtils;
import com.opera.android.savedpages.SavedPageManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.AnimatableMenu;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.base.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import unnamed.AddSearchEngineEvent;
import unnamed.AddressBarView;
import unnamed.AnimationUpdateEvent;
import unnamed.AppInstallEvent;
import unnamed.BrowseDurationTracker;
import unnamed.BrowserController;
import unnamed.ButtonPressHost;
import unnamed.ConvertToast;
import unnamed.DayChangedEvent;
import unnamed.DownloadItem3;
import unnamed.DownloadOpenFailedEvent;
import unnamed.DownloadRemovedEvent;
import unnamed.DownloadStateEvent;
import unnamed.DownloadsFragment;
import unnamed.EventLogger;
import unnamed.ExitEvent;
import unnamed.ExitRequestEvent;
import unnamed.FavoriteFolderFragment;
import unnamed.FlagHolder3;
import unnamed.FolderEvent;
import unnamed.GestureEvent;
import unnamed.HistoryNavigation;
import unnamed.IndexHolder;
import unnamed.ItemHolder2;
import unnamed.ItemRemovedEvent;
import unnamed.MenuOpenEvent;
import unnamed.NetworkState;
import unnamed.NewTabEvent;
import unnamed.NightModeHelper;
import unnamed.NightModeState;
import unnamed.PageEvent;
import unnamed.RecordFacade;
import unnamed.SavedPageUtils;
import unnamed.ScrollRequestEvent;
import unnamed.SearchEngineManager;
import unnamed.SearchFlags;
import unnamed.SearchPageEvent;
import unnamed.SelectableIcon;
import unnamed.SessionRestoreManager;
import unnamed.SplashFinishEvent;
import unnamed.StartActivityRequest;
import unnamed.StartPageShownEvent;
import unnamed.StateHolder;
import unnamed.StatusEvent;
import unnamed.StopEvent;
import unnamed.Subscribe;
import unnamed.Suggestion;
import unnamed.Tab;
import unnamed.TabActiveEvent;
import unnamed.TabLoadEvent;
import unnamed.TabManager;
import unnamed.TabMenuView;
import unnamed.TabSwitchEvent;
import unnamed.TabVisibilityEvent;
import unnamed.TabZoomEvent;
import unnamed.TextEvent;
import unnamed.TextHolder;
import unnamed.ThreadEventBus;
import unnamed.Toaster;
import unnamed.ToggleAction;

public class OperaMainActivity extends FragmentActivity implements TabMenuView.TabMenuListener,
        AddressBarView.AddressBarListener, Suggestion.SuggestionClickListener,
        DownloadsFragment.DownloadsHost, OperaFunctionMenu.MenuListener, ButtonPressHost {

    private ActionBar mActionBar;
    private TabManager mTabManager;
    private TabMenuView mTabMenu;
    private Dimmer mMainFrameDimmer;
    private AddressBarView mOmniBar;
    private TextView mOfflineStorageLoading;
    private SlidingMenuManager mTabMenuSlidingMenuManager;
    private FindInPage mFindInPage;
    private AnimatableMenu mCurrentMenu;

    private BottomNavigationBar mBottomNavigationBar;

    private boolean mFullscreenMode;
    private boolean mIsFavoriteManageMode;
    private final Handler mHandler = new Handler();
    private final SessionRestoreManager mSessionRestore = new SessionRestoreManager();
    private Dimmer.DimmerListener mTabLoadingBlocker;
    private final List<Runnable> mPendingRunnable = new LinkedList<Runnable>();
    private int mPageNavigatedCount = 0;

    class BatterySaveReceiver extends BroadcastReceiver {

        private BatterySaveReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateBatterySaveMode(context);
        }
    }

    static class AccessibilityWorkaround {

        private static boolean accessibilityWasEnabled;

        /**
         * Only acts on API 16. It writes the private AccessibilityManager field through
         * reflection, so a platform without that field is unaffected only if ReflectUtils
         * tolerates it.
         */
        public static void disableAccessibilityFlag(Context context) {
            if (Build.VERSION.SDK_INT != 16) {
                return;
            }

            AccessibilityManager manager = (AccessibilityManager) context.getSystemService(
                    Context.ACCESSIBILITY_SERVICE);
            ReflectUtils.setFieldValue(manager, "mIsEnabled", Boolean.FALSE);
        }

        /**
         * Must be called before disableAccessibilityFlag; otherwise it records the already-forced
         * false.
         */
        public static void saveAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT != 16) {
                return;
            }

            AccessibilityManager manager = (AccessibilityManager) context.getSystemService(
                    Context.ACCESSIBILITY_SERVICE);
            accessibilityWasEnabled = manager.isEnabled();
        }

        public static void restoreAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT != 16) {
                return;
            }
            // The field is only restored when it was enabled at save time, so a service that was
            // off stays off.
            if (!accessibilityWasEnabled) {
                return;
            }

            AccessibilityManager manager = (AccessibilityManager) context.getSystemService(
                    Context.ACCESSIBILITY_SERVICE);
            ReflectUtils.setFieldValue(manager, "mIsEnabled", accessibilityWasEnabled);
        }
    }

    @ThreadEventBus.ThreadSubscriber
    class ActivityLaunchHandler {

        private ActivityLaunchHandler() {
        }

        @Subscribe
        public void onStartActivityRequested(StartActivityRequest request) {
            PackageManager packageManager = getPackageManager();

            // Intent has a resolving activity, can be launched
            if (request.intent.resolveActivity(packageManager) != null) {
                try {
                    startActivity(request.intent);
                    request.handled = true;
                } catch (ActivityNotFoundException e) {
                    // do nothing
                }
            }
        }
    }

    class ActivityLifecycleHandler {
        private boolean resumePending;
        private boolean tabMenuPending;
        private boolean initialized = false;
        private boolean paused = false;
        private boolean tabMenuRequested = false;

        private ActivityLifecycleHandler() {
        }

        /**
         * Replays whatever arrived before initialization finished. A pending tab menu takes
         * precedence over a pending resume, and both flags are cleared afterwards.
         */
        public void markInitialized() {
            initialized = true;

            if (tabMenuPending) {
                requestTabMenu();
            } else {
                if (resumePending) {
                    resume();
                }
            }

            resumePending = false;
            tabMenuPending = false;
        }

        public void resume() {
            paused = false;

            if (initialized) {
                resumeAfterFullyInitialized();
            } else {
                resumePending = true;
            }
        }

        /**
         * A pause that comes before initialization cancels any queued resume, so markInitialized
         * will not resume a paused activity.
         */
        public void pause() {
            if (initialized) {
                pauseAfterFullyInitialized();
            } else {
                resumePending = false;
            }
            paused = true;
        }

        public void requestTabMenu() {
            if (initialized) {
                if (mTabMenu != null) {
                    mTabMenu.show3();
                }
            } else {
                // A tab-menu request made before initialization replaces a pending resume, because
                // markInitialized only replays one of the two.
                tabMenuPending = true;
                resumePending = false;
            }

            tabMenuRequested = true;
        }

        public void resetFlags() {
            tabMenuRequested = false;
            tabMenuPending = false;
            resumePending = false;
        }

        public boolean isPaused2() {
            return paused;
        }

        public boolean isTabMenuRequested() {
            return tabMenuRequested;
        }

        public boolean isInitialized() {
            return initialized;
        }
    }

    class EventSubscriber {

        private Toast toast;

        private final ProgressBarController loadingHelper = new ProgressBarController();
        /**
         * This is a high-water mark of open tabs, persisted in settings and only ever raised.
         */
        private int mostTabCount = SettingsManager.getInstance().getInt("tab_manager_most_tab_count");

        private EventSubscriber() {
        }

        @Subscribe
        public void onTabStateChanged(TabZoomEvent event) {
            if (event.tab.isLoading()) {
                loadingHelper.advanceProgress(event.zoomLevel);
            }
        }

        /**
         * Each queued task is posted rather than run inline, and the list is emptied right after
         * so no task is queued twice.
         */
        @Subscribe
        public void onClearPendingRunnables(StartPageShownEvent event) {
            for (Runnable task1 : mPendingRunnable) {
                ThreadUtils.postOnUiThread(task1);
            }
            mPendingRunnable.clear();
        }

        @Subscribe
        public void onFullscreenChanged(StopEvent event) {
            if (event.stopped) {
                loadingHelper.updateProgressForTab(mTabManager.getCurrentTab(), false);
            } else {
                loadingHelper.resetProgress();
            }
        }

        @Subscribe
        public void onFavoriteManageModeChanged(FlagHolder3 event) {
            enterFragmentManageMode(event.flag);
        }

        @Subscribe
        public void onRedPacketStateChanged(SplashFinishEvent event) {
            shouldShowRedPacK(!event.finished);
        }

        @Subscribe
        public void onHideCurrentMenu(HistoryNavigation event) {
            IMEController.hideKeyboard(OperaMainActivity.this.getCurrentFocus());
            hideCurrentMenu();
        }

        @Subscribe
        public void onAddSearchEngine(AddSearchEngineEvent event) {
            showAddSearchEngineDialog(event.name, event.url);
        }

        @Subscribe
        public void onShowBanner(NightModeState event) {
            // The duration of the mode being left is reported before tracking restarts, so the
            // switch is attributed to the previous mode.
            BrowseDurationTracker.reportDayNightDuration();
            BrowseDurationTracker.startDayNightTracking();

            View mainUIView = findViewById(R.id.activity_main_ui);
            NightModeHelper.applyNightMode(mainUIView, event.enabled);
        }

        @Subscribe
        public void onActionBarCancel(GestureEvent event) {
            if (event.state == GestureEvent.GestureState.CANCEL) {
                mActionBar.setOverlayState(ActionBar.OverlayState.Go);
            }
        }

        @Subscribe
        public void onOperaMenuRequested(MenuOpenEvent event) {
            onOperaMenu();
        }

        @Subscribe
        public void onTabsMenuRequested(NewTabEvent event) {
            // The open event is logged only when the menu is closed or not created yet, so a
            // toggle that closes it is not counted.
            if (mTabMenuSlidingMenuManager == null || !mTabMenuSlidingMenuManager.isOpen()) {
                EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.TAB_MENU_OPEN);
            }

            onTabsMenu();
        }

        @Subscribe
        public void onStartPageRequested(SearchPageEvent event) {
            if (mActionBar != null) {
                EventDispatcher.post(new PageEvent(PageEvent.PageSource.START_PAGE));
                mActionBar.showSuggestions();
            }
        }

        @Subscribe
        public void onVideoAdRewardEarned(StatusEvent event) {
            String rewardText = SystemUtil.getContext().getString(R.string.user_center_video_ad_reward,
                    event.status);

            new ConvertToast(SystemUtil.getContext(), rewardText).show();
        }

        @Subscribe
        public void onCloseRequested(ExitRequestEvent event) {
            EventDispatcher.post(new ExitEvent(false));
            discardStateAndFinish();
        }

        @Subscribe
        public void onEngineChanged(SearchEngineManager.EngineChangedEvent e) {
            // Suggestions are refreshed only while the user is editing and the change applies to
            // the omni bar location. The old list is cleared first so stale entries from the
            // previous engine do not remain.
            if (isEditing() && e.location == SearchFlags.OMNI_BAR) {
                clearSuggestions();    // clear all
                querySuggestions();    // query a new
            }
        }

        @Subscribe
        public void onTabSelected(TabLoadEvent event) {
            if (mFindInPage != null && mFindInPage.getVisibility() == View.VISIBLE) {
                mFindInPage.hide();
            }

            // A session save is requested on every tab switch and navigation, so restored state
            // follows the current tab.
            mSessionRestore.requestSave();
            updateTabUi(event.tab, true);

            if (mBottomNavigationBar != null) {
                final Tab currentTab = mTabManager.getCurrentTab();
                mBottomNavigationBar.setStartPageActive(
                        UrlUtils.isStartpageUrl(currentTab.getUrl()));
                mBottomNavigationBar.pushHeight();
            }

            if (mCurrentMenu != null) {
                mCurrentMenu.show();
            }

            // update title
            updateVisibleTitle(event.tab);

            // update fav icon
            boolean useTabIcon = UrlUtils.isStartpageUrl(event.tab.getUrl())
                    && event.tab.isSecure();
            Drawable drawable = useTabIcon ? event.tab.getIcon() : null;
            EventDispatcher.post(new SelectableIcon(useTabIcon, drawable));

            updateActionBarAlignView(AnimationUpdateEvent.UpdateType.UPDATE);
            EventDispatcher.post(new ScrollRequestEvent(null, true));
        }

        @Subscribe
        public void onTabNavigated(TabActiveEvent event) {
            mSessionRestore.requestSave();
            if (event.tab.isLoading()) {
                updateTabUi(event.tab, false);

                // update title
                updateVisibleTitle(event.tab);
                EventDispatcher.post(new SelectableIcon(false, null));
            }

            if (mBottomNavigationBar != null) {
                final Tab currentTab = mTabManager.getCurrentTab();
                mBottomNavigationBar.setStartPageActive(
                        UrlUtils.isStartpageUrl(currentTab.getUrl()));
                mBottomNavigationBar.pushHeight();
            }

            // Visits are counted only for pages not excluded from visits and not on an internal
            // URL.
            if (!event.tab.isExcludedFromVisits() &&
                    !DrarinoUrlUtils.isInternalUrl(event.tab.getUrl())) {
                mPageNavigatedCount++;
                EventLogger.logScoped(
                        EventLogger.Scope.UI, true, EventLogger.EventName.VISITS.getString());
            }
        }

        @Subscribe
        public void onTabMessage(TextHolder event) {
            Toast toast = Toaster.makeText(OperaMainActivity.this, event.value, Toast.LENGTH_SHORT);
            toast.show();
        }

        private void updateTabUi(Tab tab, boolean tabChanged) {
            updateOmniBarUrl(tab, tab.getFaviconUrl());
            setOmniBarMode(tab.isIncognito2());
            // Progress is reset and loading restarted only when the shown tab itself changed, not
            // on a navigation within the same tab.
            if (tabChanged) {
                loadingHelper.resetProgress();
                updateTabLoading(tab, true);
            }

            if (SettingsManager.getInstance().isFullscreen()) {
                enterFullscreenModeUI(true, true, true);
            }

            BrowserFragment fragment = getBrowserFragment();
            if (fragment != null && fragment.isOverlayShown()) {
                fragment.setOverlayShown(false);
            }
        }

        private void updateOmniBarUrl(Tab tab, String url) {
            if (!isEditing()) {
                mOmniBar.setUrlText(url, true);
            }
        }

        @Subscribe
        public void onTabLoadStarted(TextEvent event) {
            if (event.tab.isLoading()) {
                updateOmniBarUrl(event.tab, event.text);
            }
        }

        @Subscribe
        public void onSessionRefresh(TabSwitchEvent event) {
            mSessionRestore.requestSave();
        }

        private void updateTabLoading(Tab tab, boolean startedLoading) {
            mOmniBar.setLoading(tab.isSecure());
            updateOfflineStorageLoading(tab);
            if (isTabLoadingBlockerNeeded(tab)) {
                mTabLoadingBlocker = new Dimmer.DimmerListener() {
                    @Override
                    public void onDimmerClicked(Dimmer origin) {
                    }
                };
                mMainFrameDimmer.dim(mTabLoadingBlocker);
            }
            loadingHelper.updateProgressForTab(tab, startedLoading);

            if (tab.isLoading() && SavedPageUtils.isDocumentUrl(tab.getUrl())) {
                SavedPageManager.getInstance().setLoadingState(tab);
            }
        }

        private void updateOfflineStorageLoading(final Tab tab) {
            final boolean started = tab.isSecure() && tab.isLoading()
                    && UrlUtils.isSavedPageUrl(tab.getFaviconUrl());
            mOfflineStorageLoading.setVisibility(started ? View.VISIBLE : View.GONE);
            if (!started) {
                // Resets the counter so the next loading session starts from the first string.
                mOfflineStorageLoading.setTag((Integer) 0);
                return;
            }

            String[] items = getResources().getStringArray(R.array.savedpage_loading);

            // The view's tag holds the next frame index. For example, with 3 strings and tag 4 the
            // text shows items[1] and the tag becomes 5.
            Integer index = (Integer) mOfflineStorageLoading.getTag();
            index = (index == null) ? 0 : index;
            mOfflineStorageLoading.setText(items[index % items.length]);
            mOfflineStorageLoading.setTag(index + 1);
            // The message cycles every 500 ms while the tab keeps meeting the condition. Once it
            // stops, the early return above ends the chain and resets the counter.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateOfflineStorageLoading(tab);
                }
            }, 500);
        }

        @Subscribe
        public void onTabLoaded(TabVisibilityEvent event) {
            Tab tab = event.tab;
            if (tab.isLoading()) {
                updateTabLoading(event.tab, false);
                if (!event.visible && tab.getNavigationState() != null) {
                    removeStartPageDimmer();
                }
                if (SettingsManager.getInstance().isFullscreen()) {
                    // When fullscreen is already active only the button is refreshed, and the
                    // fullscreen UI is not entered a second time.
                    if (mFullscreenMode) {
                        updateFullscreenButton(mFullscreenMode, true);
                    } else {
                        enterFullscreenModeUI(true, true, true);
                    }
                }
            }
        }

        private void setOmniBarMode(boolean incognito) {
            mOmniBar.setPadlockEnabled(incognito);
        }

        @Subscribe
        public void onTabUpdate(ToggleAction event) {
            if (event.tab.isLoading()) {
                setOmniBarMode(event.enabled);
            }
        }

        @Subscribe
        public void onTabClosed(StateHolder event) {
            closeTab(event.state);
            // Drops the closed tab's entry so the progress controller keeps no record of a tab
            // that no longer exists.
            this.loadingHelper.tabPlayTimes.remove(event.state);
        }

        @Subscribe
        public void onOmniBarUpdated(ActionBar.ActionBarEvent event) {
            updateSuggestionPopup();
        }

        @Subscribe
        public void onTabCountChanged(IndexHolder event) {
            TextView tabCountView = (TextView) findViewById(R.id.tab_count);
            // Concatenating with "" turns the int into its decimal text.
            tabCountView.setText(event.value + "");
            if (event.value > 1) {
                hideBottomTip();
            }
            // Writes to settings only when a new maximum is reached, not on every count change.
            if (event.value > mostTabCount) {
                mostTabCount = event.value;
                SettingsManager.getInstance().setInt("tab_manager_most_tab_count", mostTabCount);
            }
        }

        @Subscribe
        public void onFavoriteActivated(final ItemRemovedEvent event) {
            recordFavoriteActivated(event.item.getId());
            // When the current tab reports isSecure(), loading is stopped first and the activation
            // is posted to run on a later UI-thread turn instead of inline.
            if (mTabManager.getCurrentTab().isSecure()) {
                onStopLoading();
                ThreadUtils.postOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleFavoriteActivate(getOpenUrl(event.item), event.item);
                    }
                });
            } else {
                handleFavoriteActivate(getOpenUrl(event.item), event.item);
            }
        }

        @Subscribe
        public void onSavedPageOpened(ItemHolder2 event) {
            mTabManager.getCurrentTab().navigate(event.item.getUrl(), BrowserController.OpenSource.SavedPage);
        }

        @Subscribe
        public void onFavoriteFolderOpened(FolderEvent event) {
            recordFavoriteActivated(event.folder.getId());
            FavoriteFolderFragment fragment =
                    FavoriteFolderFragment.newInstance(event.folder.getId());
            fragment.setEditable(mIsFavoriteManageMode);
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.setCustomAnimations(
                    R.animator.folder_popup_enter, R.animator.folder_popup_exit,
                    R.animator.folder_popup_enter, R.animator.folder_popup_exit
            );
            ft.replace(R.id.favorite_folder_popup, fragment);
            // Adding the popup to the back stack lets Back pop it with the same exit animation.
            ft.addToBackStack("favorite_folder_popup");
            ft.commit();
            // Runs the transaction right away so the folder popup is attached before this handler
            // returns.
            getFragmentManager().executePendingTransactions();
        }

        private void recordFavoriteActivated(int favId) {
            // An id of 0 is not recorded.
            if (favId == 0) {
                return;
            }

            EventLogger.logRecord(EventLogger.Scope.UI, true,
                    EventLogger.EventName.FAV_ACTIVATED_RECORD.getString(),
                    String.valueOf(RecordFacade.getInstance().getTypeCode(favId)));
        }

        @Subscribe
        public void onDownloadNotificationDone(DownloadRemovedEvent event) {
            NotificationManager manager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            // Cancels by tag and id, so the pair must match the one used when the completion
            // notification was posted, including the item's hashCode.
            manager.cancel("download_completed", event.item.hashCode());

            if (DownloadItem3.DownloadState.COMPLETED == event.item.getState()) {
                File downloadedFile = event.item.getFile();
                String downloadedFilePath = downloadedFile != null
                        ? downloadedFile.getAbsolutePath()
                        : null;

                // The media scan runs only for a completed item whose file is known.
                if (downloadedFilePath != null) {
                    DrarinoUtils.scanFile(getBaseContext(), downloadedFilePath);
                }
            }
        }

        @Subscribe
        public void onDownloadCompleted(DownloadStateEvent event) {
            if (event.state == DownloadItem3.DownloadState.COMPLETED) {
                File downloadedFile = event.item.getFile();
                // A completed download with no file is neither scanned nor added to the system
                // download list.
                if (downloadedFile == null) {
                    return;
                }

                String downloadedFilePath = downloadedFile.getAbsolutePath();
                if (downloadedFilePath != null) {
                    DrarinoUtils.scanFile(getBaseContext(), downloadedFilePath);
                }

                DownloadManager manager = (DownloadManager) getSystemService(
                        Context.DOWNLOAD_SERVICE);
                addCompletedDownloadToSystemList(event, manager);
            }
        }

        @Subscribe
        public void onDownloadOpenFailed(DownloadOpenFailedEvent event) {
            // A single toast is reused, so repeated failures replace the visible message instead
            // of queueing several toasts.
            if (toast == null) {
                toast = Toaster.makeText(OperaMainActivity.this, R.string.download_open_failed,
                        Toast.LENGTH_SHORT);
            } else {
                toast.setText(R.string.download_open_failed);
            }
            toast.show();
        }
    }

    class HideDrarinoTipTask implements Runnable {
        private final int tipId;

        /**
         * Captures the tip id so the hide can be posted and run later.
         */
        public HideDrarinoTipTask(int tipId) {
            this.tipId = tipId;
        }

        @Override
        public void run() {
            hideDrarinoTip(this.tipId);
        }
    }

    class FullscreenDimmerListener implements Dimmer.DimmerListener {

        private FullscreenDimmerListener() {
        }

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            if (mTabManager.getCurrentTab().isClosable()) {
                enterFullscreenModeUI(true, false, false);
            }
            mMainFrameDimmerWithoutActionBar.undim(this);
        }
    }

    static class FavoriteManageDimmerListener implements Dimmer.DimmerListener {

        private FavoriteManageDimmerListener() {
        }

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            // Tapping the dimmer leaves favorite manage mode by posting the same event that
            // toggles it.
            EventDispatcher.post(new FlagHolder3(false));
        }
    }

    static class NoOpDimmerListener implements Dimmer.DimmerListener {

        private NoOpDimmerListener() {
        }

        @Override
        public void onDimmerClicked(Dimmer origin) {
            // No-op
        }
    }

    static class PackageChangeReceiver extends BroadcastReceiver {
        private PackageChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean replacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
            // Maps to 1 for a fresh install, 2 for a removal that is not part of an update, and 3
            // for a replacement. The add and remove broadcasts sent during an update carry
            // EXTRA_REPLACING and map to -1.
            int type = (Intent.ACTION_PACKAGE_ADDED.equals(action) && !replacing) ? 1 :
                    (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !replacing) ? 2 :
                            (Intent.ACTION_PACKAGE_REPLACED.equals(action) ? 3 : -1);
            Uri data = intent.getData();
            if (data != null) {
                // For package broadcasts the data URI is "package:<name>", so the scheme-specific
                // part is the package name.
                EventDispatcher.post(new AppInstallEvent(type, data.getSchemeSpecificPart()));
            }
        }
    }

    static class ContextEventReceiver extends BroadcastReceiver {
        private ContextEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Forwards the current network state, derived from the receiving context, to the event
            // bus on every broadcast.
            EventDispatcher.post(NetworkState.fromContext(context));
        }
    }

    static class IntentEventReceiver extends BroadcastReceiver {
        private IntentEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            EventDispatcher.post(new DayChangedEvent(context, intent));
        }
    }

    /**
     * Restricts the permissions of the app's data directories to the owner.
     */
    static class ClearAppDataTask extends AsyncTask<Void, Void, Boolean> {
        private final String baseDir;

        public ClearAppDataTask(String baseDir) {
            this.baseDir = baseDir;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // These four names are resolved under baseDir. The first IOException aborts the
                // whole loop, so the names after it are left untouched.
                for (String name : new String[]{"app_libs", "app_opera", "cache", "files"}) {
                    clearPath(new File(baseDir, name));
                }
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Runs on the UI thread and stores the outcome. It is false if any chmod threw, even when
         * earlier paths were already changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            SettingsManager.getInstance().setAppDataProtected(result);
        }

        private void clearPath(File dir) throws IOException {
            if (!dir.exists()) return;

            // Recursion is depth-first and post-order: every child gets mode 0700 before its
            // parent directory does. A path that does not exist is skipped silently, so a missing
            // top-level name is not an error.
            if (dir.isDirectory()) {
                String[] children = dir.list();
                if (children != null) for (String child : children)
                    clearPath(new File(dir, child));
            }

            // 0700 is an octal literal, giving read, write and execute to the owner only and
            // nothing to group or others.
            AndroidNativeUtils.callChmod(dir.getAbsolutePath(), 0700);
        }
    }
}
