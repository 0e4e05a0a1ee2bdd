package com.opera.android;

import android.animation.Animator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.browser.ChromiumBrowserProxy;
import com.opera.android.crashhandler.CrashExtrasProvider;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.ime.LongTextEditView;
import com.opera.android.savedpages.SavedPageFragment;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.AnimatableMenu;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.DrarinoUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.WebViewUtils;
import java.util.HashSet;
import java.util.Set;

import unnamed.TabMenuView;
import unnamed.ThreadEventBus;
import unnamed.AddressBarView;
import unnamed.ScrollRequestEvent;
import unnamed.Suggestion;
import unnamed.BookmarkHistoryFragment;
import unnamed.BrowserController;
import unnamed.ClearBrowsingDataEvent;
import unnamed.SessionRestoreManager;
import unnamed.Tab;
import unnamed.TabManager;
import unnamed.ClientInfoUploader;
import unnamed.OperaDialog;
import unnamed.AnchoredPopup;
import unnamed.FavoriteStore;
import unnamed.HistoryManager;
import unnamed.SearchHistory;
import unnamed.UserInfo;
import unnamed.DownloadsFragment;
import unnamed.FlagHolder3;
import unnamed.UrlHistory;
import unnamed.PluginManager2;
import unnamed.ChoiceDialogFragment;
import unnamed.StartPageController;
import unnamed.FlagPair2;
import unnamed.EventLogger;
import unnamed.BrowseDurationTracker;
import unnamed.UpgradeManager;
import unnamed.LifecycleEvent;
import unnamed.ButtonPressHost;
import unnamed.ButtonPressReceivers;
import unnamed.NetworkState;
import unnamed.DayChangedEvent;
import unnamed.NavStackViews;
import unnamed.MenuOpenEvent;
import unnamed.EditLockEvent;
import unnamed.VolumeKeyEvent;
import unnamed.TabEvent;
import unnamed.FolderPickerEvent;
import unnamed.ActionEvent;
import unnamed.SuggestionPopup2;

/**
 * Main browser activity: routes hardware keys, touch and lifecycle to tabs, menus and popups.
 */
public class OperaMainActivity extends FragmentActivity implements
        TabMenuView.TabMenuListener, AddressBarView.AddressBarListener, Suggestion.SuggestionClickListener,
        DownloadsFragment.DownloadsHost, OperaFunctionMenu.Listener, ButtonPressHost {
    private TabManager mTabManager;
    private StartPageController mStartPage;
    private final SessionRestoreManager mSessionRestore = new SessionRestoreManager();

    private final ButtonPressReceivers mButtonReceivers = new ButtonPressReceivers();

    private ActionBar mActionBar;
    private BottomNavigationBar mBottomNavigationBar;
    private AddressBarView mOmniBar;
    private AnimatableMenu mCurrentMenu;
    private TabMenuView mTabMenu;
    private OperaFunctionMenu mOperaMenu;
    private FindInPage mFindInPage;
    private SuggestionPopup2 mSuggestionPopup;
    private LongTextEditView mLongTextEditView;
    private SavedPageFragment mSavedPageFragment;

    private boolean mApplicationReady;
    private Dimmer.Listener mTabLoadingBlocker;
    /**
     * Every receiver kept here is unregistered in onDestroy.
     */
    private final Set<BroadcastReceiver> mBroadcastReceiverSet = new HashSet<>();
    private AnchoredPopup mVisiblePopup = null;

    /**
     * Forces the accessibility enabled flag on Android 4.1 and puts back the saved value. Every
     * method is a no-op on other versions.
     */
    static class AccessibilityWorkaround {
        private static boolean accessibilityWasEnabled = false;

        private static final String MIRROR_IS_ENABLED = "mIsEnabled";

        /**
         * Writes the AccessibilityManager field named by MIRROR_IS_ENABLED by reflection.
         */
        public static void disableAccessibilityFlag(Context context) {
            // Only applies to Android 4.1
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                final AccessibilityManager am = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(am, MIRROR_IS_ENABLED, Boolean.FALSE);
            }
        }

        /**
         * Must run before disableAccessibilityFlag; otherwise the saved state is the forced false.
         */
        public static void saveAccessibilityState(Context context) {
            // Only applies to Android 4.1
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                final AccessibilityManager am = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                accessibilityWasEnabled = am.isEnabled();
            }
        }

        public static void restoreAccessibilityState(Context context) {
            // Only applies to Android 4.1
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
                // Only a manager that was enabled is written back.
                if (!accessibilityWasEnabled)
                    return;
                final AccessibilityManager am = (AccessibilityManager) context
                        .getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setField(am, MIRROR_IS_ENABLED, accessibilityWasEnabled);
            }
        }
    }

    /**
     * Upgrade success is reported only for a new version. Version info is saved when any of the
     * three checks asks for it.
     */
    private void checkVersionChange() {
        boolean newVersion = SettingsManager.getInstance().isNewVersion(this);
        boolean needsConfigUpdate = SettingsManager.getInstance().needsConfigUpdate();
        boolean delayOpusUpdate = SettingsManager.getInstance().shouldDelayUpdate(this);

        if (newVersion)
            UpgradeManager.getInstance().reportUpgradeSuccess();

        if (newVersion || needsConfigUpdate || delayOpusUpdate) {
            SettingsManager.getInstance().saveVersionInfo(this);
        }
    }

    /**
     * One-shot: it removes itself after the first dismissal. It re-enters fullscreen only when the
     * current tab is closable.
     */
    class FullscreenDimmerListener implements Dimmer.Listener {
        private FullscreenDimmerListener() {}

        @Override
        public void onDimmerDismissed(Dimmer dimmer) {
            final Tab tab = mTabManager.getCurrentTab();
            if (tab.isClosable())
                enterFullscreenModeUI(true, false, false);
            mMainFrameDimmerWithoutActionBar.removeListener(this);
        }
    }

    /**
     * Reposts connectivity as a NetworkState built from the context; the intent is not read.
     */
    static class ContextEventReceiver extends BroadcastReceiver {
        private ContextEventReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            EventDispatcher.post(NetworkState.fromContext(context));
        }
    }

    static class IntentEventReceiver extends BroadcastReceiver {
        private IntentEventReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            EventDispatcher.post(new DayChangedEvent(context, intent));
        }
    }

    /**
     * Posts FlagHolder3(false), the same event back uses to leave favorite manage mode.
     */
    static class FavoriteManageDimmerListener implements Dimmer.Listener {
        private FavoriteManageDimmerListener() {}

        @Override
        public void onDimmerDismissed(Dimmer dimmer) {
            EventDispatcher.post(new FlagHolder3(false));
        }
    }

    private final ActivityLifecycleHandler mActivityLifecycleHandler = new ActivityLifecycleHandler();

    @Override
    public void onDestroy() {
        sendLifecycleEvent(LifecycleEvent.AppState.DESTROY);
        if (!isEarlyFinish()) {
            WebViewUtils.shutdown();
            UpgradeManager.getInstance().onResume();
        }

        if (mNeedRelaunch)
            DrarinoUtils.relaunch(this);

        super.onDestroy();

        // An early finish still gets super.onDestroy but skips the release steps and the process
        // kill. The flag is reset so this applies only once.
        if (mEarlyFinish) {
            mEarlyFinish = false;
            return;
        }

        if (mTabManager != null)
            ((BrowserFragment) mTabManager).release();

        CrashExtrasProvider.setLifecycleStatus("Destroying");
        for (BroadcastReceiver receiver : mBroadcastReceiverSet) {
            unregisterReceiver(receiver);
        }
        mBroadcastReceiverSet.clear();

        EventDispatcher.clear(EventDispatcher.Type.Main);
        ThreadEventBus.clear(ThreadEventBus.ThreadType.Main);
        SystemUtil.setMainActivity((OperaMainActivity) null);
        // The process ends here, so receivers, dispatchers and the activity reference are released
        // before it. An early finish returns above and keeps the process alive.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onPause() {
        // mStartPage and mTabManager are only read once the application is ready.
        if (mApplicationReady) {
            SettingsManager.getInstance().setStartPageState(mStartPage.getState());
            mSessionRestore.setCurrentTabPinned(mTabManager.getCurrentTab().isPinned());
        }

        if (mTabLoadingBlocker != null) {
            closeFolderPopupIfNeeded(false);
        }

        CrashExtrasProvider.setLifecycleStatus("Pausing");
        mActivityLifecycleHandler.onPause();

        // Stores are flushed on every pause, before super.onPause. On a finishing pause the
        // process may be killed right after.
        DeviceInfoUtils.saveState();
        FavoriteStore.getInstance().flush();
        HistoryManager.getInstance().flush();
        UserInfo.getInstance().flush();
        SearchHistory.getInstance().flush();
        super.onPause();
        CrashExtrasProvider.setLifecycleStatus("Paused");

        if (isFinishing()) {
            SettingsManager.getInstance().setLastExitTime(System.currentTimeMillis());
            // A finishing activity runs onStop and onDestroy itself from here, and onDestroy can
            // end the process. The exit time is therefore stored before it.
            onStop();
            onDestroy();

            Check.onExit();
        }
        mInBackground = true;
    }

    private boolean mInBackground = true;

    private void pauseAfterFullyInitialized() {

        if (mTabMenu != null) {
            mTabMenu.onPause();
        }

        mSessionRestore.save();

        hidePopupMenu();

        EventDispatcher.post(new EditLockEvent(false));

        CookieSyncManager.getInstance().stopSync();

        BrowseDurationTracker.pause();
        BrowseDurationTracker.save();
        reportOrientationPV(mPortrait);
        EventLogger.onPause(this, isFinishing());

        sendLifecycleEvent(LifecycleEvent.AppState.PAUSE);

        OperaMainActivity.AccessibilityWorkaround.restoreAccessibilityState(this);
        notifyPause();
    }

    @Override
    public void onStart() {
        mActivityLifecycleHandler.onStart();
        super.onStart();
    }

    @Override
    public void onStop() {
        ClientInfoUploader.upload();
        mActivityLifecycleHandler.onStop();
        super.onStop();
        CrashExtrasProvider.setLifecycleStatus("Stopped");
    }


    private long mLastOrientationChangedTime;

    private void reportOrientationPV(boolean pageUrl) {
        mLastOrientationChangedTime = System.currentTimeMillis();
    }

    private boolean mPortrait = true;

    /**
     * Any of these views may still be null, so each is checked.
     */
    private void screenOrientationChanged() {
        mPortrait = DeviceInfoUtils.isPortrait(this);
        if( mTabMenu != null )
            mTabMenu.setPortrait(mPortrait);

        if( mOperaMenu != null )
            mOperaMenu.setPortrait(mPortrait);

        if( mBottomNavigationBar != null )
            mBottomNavigationBar.setPortrait(mPortrait);

        endSuggestionViewAnimation();
        if (mActionBar != null) {
            mActionBar.update(false, false);
            mActionBar.setPortrait(mPortrait);
            updateActionBarButtonSet(true);
            updateActionBarDimmerInManageMode();
        }

        if (mOmniBar != null)
            mOmniBar.setPortrait(mPortrait);

        if (mSuggestionPopup != null)
            mSuggestionPopup.setPortrait(mPortrait);

        updateSplashUIPortrait();


        hidePopupMenu();

        reportOrientationPV(mPortrait);

        EventDispatcher.post(new TabEvent());
    }

    private void showFragment(Fragment fragment, ActionEvent.Type type, String bookmarkTitle) {
        ActionEvent event = new ActionEvent(fragment, type);
        event.setTitle(bookmarkTitle);
        EventDispatcher.post(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenOrientationChanged();
    }

    /**
     * True only while the URL field holds focus.
     */
    public boolean isEditing() {
        View currentFocus = getCurrentFocus();
        return currentFocus != null && currentFocus.getId() == R.id.url_field;
    }

    public boolean isShowingSuggestionAnimation() {
        // A non-null animator means the suggestion animation is running.
        return mSearchViewAnimation != null;
    }

    public boolean isInSearchSuggestion() {
        return isShowingSuggestionAnimation() || isEditing();
    }

    public void unfocusUrlField() {
        // The keyboard is hidden for the view that was focused before main_frame takes focus.
        // Swapping these steps would target main_frame.
        IMEController.hideKeyboard(getCurrentFocus());
        dismissSuggestionPopup();
        ((FrameLayout) findViewById(R.id.main_frame)).requestFocus();

        if (mBottomNavigationBar != null && shouldShowBottomNavigationBar())
            mBottomNavigationBar.show(true);

        showSuggestionViewAnimation(false, true, null);
    }

    private void initializeChromiumUi() {
        Resources resources = getResources();
        float barHeight = resources.getDimension(R.dimen.action_bar_height);
        final TypedValue snapThresholdValue = new TypedValue();
        resources.getValue(R.dimen.action_bar_snap_threshold, snapThresholdValue, true);
        float snapRatio = snapThresholdValue.getFloat();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Chromium gets the bar height in dips: a 144 px bar at density 3.0 becomes 48. The same
        // snap ratio is passed for both thresholds.
        float barHeightDips = barHeight / displayMetrics.density;
        ChromiumBrowserProxy.getInstance().setActionBarMetrics(barHeightDips, snapRatio, snapRatio);
    }

    @Override
    public void onBackPressed() {
        // Back never finishes the activity here; the task goes to the background.
        moveTaskToBack(true);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {

        // The back-history popup is offered only while the activity is active, no menu is open and
        // the fragment back stack is empty. Otherwise default handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && mActivityLifecycleHandler.isActive()
                && mCurrentMenu == null) {

            FragmentManager fm = getFragmentManager();
            int i = fm.getBackStackEntryCount();
            if (i == 0) {
                if (showBackNavstackMenu()) {
                    return true;
                }
            }
        }

        return super.onKeyLongPress(keyCode, event);
    }

    private boolean mIsTabNavigationAnimating;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // All touch input is dropped while tab navigation animates.
        if (mIsTabNavigationAnimating) {
            return true;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Every key except HOME is dropped during the animation.
        if (mIsTabNavigationAnimating && event.getKeyCode() != KeyEvent.KEYCODE_HOME) {
            return true;
        }

        // F12 closes the current tab
        if (event.getKeyCode() == KeyEvent.KEYCODE_F12
                && event.getAction() == KeyEvent.ACTION_UP
                && (mCurrentMenu == null)
                && getFragmentManager().getBackStackEntryCount() == 0) {
            // This runs only on release, with no menu open and an empty back stack. Editing,
            // find-in-page and any popup are closed before the tab.
            unfocusUrlField();

            if (mFindInPage != null
                    && mFindInPage.getVisibility() == View.VISIBLE) {
                mFindInPage.hide();
            }

            if (mVisiblePopup != null)
                hidePopupMenu();

            closeTab(mTabManager.getCurrentTab());
            return true;
        }
        return super.dispatchKeyEvent(event);
    }


    private boolean mEarlyFinish = false;
    private boolean mNeedRelaunch = false;
    private boolean mFullscreenMode;
    private boolean mIsFavoriteManageMode;

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (PluginManager2.getInstance().onKeyUp(keyCode, event)) {
            return true;
        }

        if (!event.isLongPress()) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (mLongTextEditView != null
                        && mLongTextEditView.getVisibility() == View.VISIBLE) {
                    mLongTextEditView.dismiss();
                }
                if (mSavedPageFragment != null) {
                    mSavedPageFragment.handleBack();
                    return true;
                }
                setStartPageAsPortrait();
            }
        }

        // Volume keys are also consumed on release, since their press already posted a
        // VolumeKeyEvent in onKeyDown.
        if (isInterestedToVolumeKeyEvent()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                return true;
            }
        }

        // Any Throwable raised below is swallowed, and the key is then reported as handled.
        try {
            if (event.isLongPress())
                return super.onKeyUp(keyCode, event);

            switch (keyCode) {
                case KeyEvent.KEYCODE_MENU: {
                    // Dismiss the find-in-page view on MENU key
                    if (mFindInPage != null
                            && mFindInPage.getVisibility() == View.VISIBLE) {
                        mFindInPage.hide();
                    }

                    if (mVisiblePopup != null) {
                        hidePopupMenu();
                    }

                    // Registered button receivers take the MENU press before any menu opens.
                    if (mButtonReceivers.hasReceivers()) {
                        mButtonReceivers.dispatchMenuPressed();
                        break;
                    }

                    AnimatableMenu menu;
                    menu = mCurrentMenu;

                    if (menu != null) {
                        showOrHideMenu(menu);
                    } else if (!isEditing()) {
                        if (!disallowMenuButton()) {
                            if (mFullscreenMode) {
                                // In fullscreen the UI is brought back first, and the menu opens
                                // from the callback.
                                temporaryExitFullscreenUI(new Runnable() {
                                    @Override
                                    public void run() {
                                        EventDispatcher.post(new MenuOpenEvent());
                                    }
                                });
                            } else {
                                EventDispatcher.post(new MenuOpenEvent());
                            }
                            break;
                        } else {
                            // With fragments on the back stack, the menu key goes to
                            // BookmarkHistoryFragment instead.
                            BookmarkHistoryFragment.handleKey(keyCode);
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_SEARCH: {
                    if (mActionBar != null && !disallowSearchButton()) {
                        hidePopupMenu();

                        mActionBar.startSearch();
                    }

                    break;
                }
                case KeyEvent.KEYCODE_BACK: {
                    if (event.isCanceled()) {
                        break;
                    }

                    // Only a tracked key press is handled here
                    if (!event.isTracking()) {
                        // An up event whose down was not tracked is consumed without action.
                        return true;
                    }

                    final BrowserFragment browserFragment = getBrowserFragment();

                    // Handlers are tried in priority order, and the first that applies takes the
                    // press: button receivers, popup, open menu, find-in-page, fullscreen,
                    // bookmark/history, then the tab's own navigation.
                    if (mButtonReceivers.dispatchBackPressed()) {
                        // a receiver consumed the press
                    } else if (mVisiblePopup != null) {
                        hidePopupMenu();
                    } else if (mCurrentMenu != null) {
                        if (mTabMenu == mCurrentMenu) {
                            mTabMenu.close("backkey");
                        } else {
                            hideCurrentMenu();
                        }
                    } else if (mFindInPage != null
                            && mFindInPage.getVisibility() == View.VISIBLE) {
                        mFindInPage.hide();
                        break;
                    } else if (browserFragment != null && browserFragment.isFullscreen()) {
                        browserFragment.setFullscreen(false);
                    } else if (BookmarkHistoryFragment.handleKey(keyCode)) {
                        // let BookmarkHistoryFragment handle this
                    } else if (mTabManager == null) {
                        // Without a tab manager the default handling runs. For a tracked BACK this
                        // reaches onBackPressed and moves the task to the back.
                        return super.onKeyUp(keyCode, event);
                    } else {
                        final Tab t = mTabManager.getCurrentTab();
                        t.beforeBackNavigation();
                        final BrowserController.OpenSource src = BrowserController.OpenSource.External;

                        // An open main fragment is popped before any page navigation.
                        if (isMainFragmentOpen()) {
                            getFragmentManager().popBackStackImmediate();
                            break;
                        }

                        // An Opera page counts as navigable even without history. Back on it
                        // therefore leads to the exit handling below instead of closing the tab.
                        boolean newWin = UrlUtils.isOperaPage(t.getUrl());
                        if (t.canGoBack() || newWin) {
                            // While loading, back navigates at once, ahead of the popup,
                            // manage-mode and suggestion checks.
                            if (t.isLoading()) {
                                t.goBack();
                            } else if (isFolderPopupOpen()) {
                                getFragmentManager().popBackStackImmediate();
                            } else if (mIsFavoriteManageMode) {
                                EventDispatcher.post(new FlagHolder3(false));
                            } else if (cancelSuggestionViewAnimation(true)) {
                                // nothing
                            } else if (hideWaitingPlaceholder()) {
                                // nothing
                            } else if (newWin && !t.canGoBack()) {
                                // On an Opera page with no history, the page's own handler goes
                                // first, then scrolling, then exit with or without the dialog. In
                                // news mode back leaves news mode instead.
                                if (onBackKeyUpOnOperaPage(t)) {
                                    // nothing
                                } else if (browserFragment.isHidden() || !isNewsMode()) {
                                    if (canScrollOnOperaPage(1)) {
                                        EventDispatcher.post(new FlagPair2(true, true));
                                    } else if (SettingsManager.getInstance().isExitNotifyDisabled()) {
                                            scheduleExit();
                                    } else {
                                        showExitNotifyDialog();
                                    }
                                } else {
                                    leaveNewsMode();
                                    t.goBack();
                                }
                            } else {
                                t.goBack();
                            }
                        } else {
                            // With no history and not on an Opera page, back closes the tab.
                            closeTab(t);
                        }
                    }
                    break;
                }
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                default:
                    return super.onKeyUp(keyCode, event);
            }

        } catch( Throwable e ) {

        }
        return true;
    }

    private Animator mSearchViewAnimation;


    private void showExitNotifyDialog() {
        final OperaDialog dialog = new OperaDialog(this);

        final DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    CheckBox cb1 = (CheckBox) dialog
                            .findViewById(R.id.exit_clear_browser_records_button);
                    boolean clearRecords = cb1.isChecked();

                    if (clearRecords) {

                        EventDispatcher.post(new ClearBrowsingDataEvent());
                        UrlHistory.getInstance().clear();
                    }

                    // The clear-on-exit choice is stored either way. Never-notify is only ever
                    // set, not cleared, here.
                    SettingsManager.getInstance().setClearRecordsOnExit(clearRecords);
                    EventLogger.log(EventLogger.Scope.UI, R.id.exit_clear_browser_records_button,
                            EventLogger.toValue(clearRecords));

                    CheckBox cb2 = (CheckBox) dialog
                            .findViewById(R.id.exit_never_notify_button);
                    boolean neverNotifyAgain = cb2.isChecked();
                    if (neverNotifyAgain) {
                        SettingsManager.getInstance().setExitNotifyDisabled(neverNotifyAgain);
                    }
                    EventLogger.log(EventLogger.Scope.UI, R.id.exit_never_notify_button,
                            EventLogger.toValue(neverNotifyAgain));

                    handleExit();

                }

                // Both buttons dismiss the dialog; only the positive one exits.
                dialogInterface.dismiss();
            }
        };

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        dialog.setTitle(R.string.exit_browser_title);

        dialog.setCustomView(inflater.inflate(R.layout.exit_notify_dialog_content, null));

        dialog.applyDefaultLayout();

        dialog.setPositiveButton(R.string.ok_button, l);
        dialog.setNegativeButton(R.string.cancel_button, l);

        dialog.show();

        // The default is applied after show(). The listener reads the box at click time.
        final CheckBox checkBox = (CheckBox) dialog
                .findViewById(R.id.exit_clear_browser_records_button);
        // Default state of the check-box
        checkBox.setChecked(SettingsManager.getInstance().isClearRecordsOnExit());
    }

    private void showSmartNoImageModeDialog() {
        ChoiceDialogFragment itemPickerDialog = ChoiceDialogFragment
                .newInstance(getResources().getString(
                        R.string.smart_no_image_title), "smart_no_image");
        EventDispatcher.post(new FolderPickerEvent(itemPickerDialog));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (PluginManager2.getInstance().onKeyDown(keyCode, event)) {
            // a plugin has consumed this key event
            return true;
        }

        if (isInterestedToVolumeKeyEvent()) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // true marks volume down. A repeat count above 0 marks an auto-repeat from a held
                // key.
                EventDispatcher.post(new VolumeKeyEvent(true,
                        event.getRepeatCount() > 0));
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                EventDispatcher.post(new VolumeKeyEvent(false,
                        event.getRepeatCount() > 0));
                return true;
            }
        }

        // Tracking the down event lets onKeyLongPress fire. It also makes the matching up event
        // report isTracking(), which the BACK branch in onKeyUp requires.
        event.startTracking();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void registerButtonPressReceiver(ButtonPressHost.ButtonPressListener receiver) {
        mButtonReceivers.add(receiver);
    }

    @Override
    public void unregisterButtonPressReceiver(ButtonPressHost.ButtonPressListener receiver) {
        mButtonReceivers.remove(receiver);
    }

    private boolean showBackNavstackMenu() {
        // With the bottom bar enabled, its navigation history alone decides the result.
        if(mBottomNavigationBar != null && SettingsManager.getInstance().isBottomNavigationBarEnabled())
            return mBottomNavigationBar.showNavigationHistory();

        Tab tab = mTabManager.getCurrentTab();
        // Without back entries no popup is shown, and false lets default long-press handling
        // continue.
        if (!NavStackViews.hasEntries(tab, true)) {
            return false;
        }

        View anchorView = findViewById(R.id.main_frame);
        AnchoredPopup host = NavStackViews.createPopup(getBaseContext(), tab, true, anchorView);
        showPopupMenu(host);
        return true;
    }

    private boolean disallowMenuButton() {
        // Any fragment on the back stack disables the menu key, and the search key below.
        return getFragmentManager().getBackStackEntryCount() > 0;
    }

    private boolean disallowSearchButton() {
        return getFragmentManager().getBackStackEntryCount() > 0;
    }

    private void onOperaMenu() {
        cancelDrarinoTip();

        // The menu is created on first use.
        if (mOperaMenu == null) {
            createOperaMenu();
        }

        closePopupIfNeeded(true);
        EventDispatcher.post(new ScrollRequestEvent(null, true));

        if( mBottomNavigationBar != null ) {
            mBottomNavigationBar.dismissPopups();
        }

        int actionBarIndex           = -1;
        int bottomBarIndex           = -1;
        int menuIndex                = -1;
        ViewGroup containerViewGroup = (ViewGroup) findViewById(R.id.main_frame);
        View actionbarWrapperView    = findViewById(R.id.action_bar_wrapper);

        for( int i = 0; i < containerViewGroup.getChildCount(); i++ ) {
            View v = containerViewGroup.getChildAt(i);

            if (v == actionbarWrapperView) {
                actionBarIndex = i;
            } else if( v == mBottomNavigationBar ) {
                bottomBarIndex = i;
            }
            else if( v == mOperaMenu ){
                menuIndex = i;
            }
        }

        // The menu sits above the bottom bar in portrait and before the action bar in landscape
        int newIndex  = mPortrait ? bottomBarIndex + 1 : actionBarIndex - 1;
        // The view order is only touched when the menu is not already at newIndex, so repeated
        // opens leave the hierarchy as it is.
        if( menuIndex != newIndex ) {
            containerViewGroup.removeView(mOperaMenu);
            // In portrait the menu goes right after the bottom bar. In landscape it is added at
            // the old action bar index, which puts it just before the bar once a menu that sat
            // behind the bar is removed. For example, children [content, actionbar, menu] give
            // actionBarIndex 1 and newIndex 0; removal leaves [content, actionbar], and adding at
            // 1 yields [content, menu, actionbar]. A missing action bar leaves its index at -1,
            // which addView treats as append.
            containerViewGroup.addView(mOperaMenu, mPortrait ? newIndex: actionBarIndex);
        }
        showOrHideMenu(mOperaMenu);
    }
}
