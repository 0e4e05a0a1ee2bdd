package com.opera.android;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.Toast;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.nightmode.NightModeCutScenes;
import com.opera.android.savedpages.SavedPageFragment;
import com.opera.android.savedpages.SavedPageManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.AnimatableMenu;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.ViewUtils;
import com.opera.android.utilities.WebViewUtils;

import java.lang.reflect.Method;

import unnamed.AddContainerRequest;
import unnamed.AddressBarView;
import unnamed.AnchoredPopup;
import unnamed.BottomTipManager;
import unnamed.BrowserController;
import unnamed.ButtonPressHost;
import unnamed.DayChangedEvent;
import unnamed.DownloadDialogEvent;
import unnamed.DownloadTaskManager;
import unnamed.DownloadsView;
import unnamed.EventLogger;
import unnamed.ExitEvent;
import unnamed.FlagEvent;
import unnamed.FragmentDialogOperation;
import unnamed.MenuPopup;
import unnamed.NavigationRequest;
import unnamed.NetworkState;
import unnamed.NewsFlowPager;
import unnamed.NightModeEvent;
import unnamed.OperaDialog;
import unnamed.PlacementChangedEvent;
import unnamed.RunnableEvent;
import unnamed.SavedPageUtils;
import unnamed.SearchEngineManager;
import unnamed.SearchEngineProvider;
import unnamed.SearchFlags;
import unnamed.SearchMenuEvent;
import unnamed.SearchUrlEvent;
import unnamed.SessionRestoreManager;
import unnamed.SettingsAdapter;
import unnamed.SettingsFragment2;
import unnamed.ShareEvent3;
import unnamed.StartPageController;
import unnamed.StopEvent;
import unnamed.SuggestionPopup2;
import unnamed.SuggestionView;
import unnamed.Tab;
import unnamed.TabManager;
import unnamed.TabMenuView;
import unnamed.Toaster;
import unnamed.UsageTracker;

public class OperaMainActivity extends FragmentActivity
        implements TabMenuView.Listener, AddressBarView.Listener, SuggestionView.ClickListener,
                   DownloadsView.Host, OperaFunctionMenu.Listener, ButtonPressHost {

    /**
     * Static state shared by every activity instance. saveAccessibilityState must run before
     * disableAccessibilityFlag, or the saved value reads the already-forced false.
     */
    static class AccessibilityWorkaround {
        private static boolean accessibilityWasEnabled;

        public static void disableAccessibilityFlag(Context context) {
            // Applies only to Android 4.1 (API 16)
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN) {
                return;
            }
            AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            // Writes the private field on the manager instance through reflection, and only on API
            // 16.
            ReflectUtils.setFieldValue(manager, "mIsEnabled", false);
        }

        public static void saveAccessibilityState(Context context) {
            // Applies only to Android 4.1 (API 16)
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN) {
                return;
            }
            AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
            accessibilityWasEnabled = manager.isEnabled();
        }

        public static void restoreAccessibilityState(Context context) {
            // Applies only to Android 4.1 (API 16)
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.JELLY_BEAN) {
                return;
            }
            // When accessibility was off at save time, the field is left untouched.
            if (accessibilityWasEnabled) {
                AccessibilityManager manager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
                ReflectUtils.setFieldValue(manager, "mIsEnabled", accessibilityWasEnabled);
            }
        }
    }

    private final MenuDimmerListener mMenuDimmerListener = new MenuDimmerListener();
    private final Handler mHandler = new Handler();
    private final SessionRestoreManager mSessionRestore = new SessionRestoreManager();

    private TabManager mTabManager;

    private ActionBar mActionBar;

    private AddressBarView mOmniBar;

    private TabMenuView mTabMenu;
    private SlidingMenuManager mTabMenuSlidingMenuManager;

    private MenuPopup mOmniDashboard;

    private Dimmer mMainFrameDimmer;
    private Dimmer mMainFrameDimmerWithoutActionBar;
    private BottomNavigationBar mBottomNavigationBar;

    private OperaFunctionMenu mOperaMenu;

    private AnimatableMenu mCurrentMenu;

    private SuggestionPopup2 mSuggestionPopup;

    private FindInPage mFindInPage;

    private StartPageController mStartPage;

    private boolean mExitEnabled = false;
    private Runnable mDisableExitTask;
    private boolean mNeedRelaunch = false;

    /**
     * Assumed portrait until told otherwise.
     */
    private boolean mPortrait = true;
    private AnchoredPopup mVisiblePopup = null;

    private Dimmer.Listener mTabLoadingBlocker;

    private Dimmer mBottomNavigationBarDimmer;

    /**
     * Ignores the intent and posts the network state read from the context.
     */
    static class ContextEventReceiver extends BroadcastReceiver {
        private ContextEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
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
     * The tab menu is built lazily. The retry after layout gets past the first branch only if
     * createTabsMenu set mTabMenuSlidingMenuManager.
     */
    private void onTabsMenu() {
        if (mTabMenuSlidingMenuManager == null) {
            createTabsMenu();
            // Retry once the newly created tab menu has been laid out
            ViewUtils.runAfterLayout(mTabMenu.getView(), new ViewUtils.LayoutListener() {
                @Override
                public void onLayout() {
                    onTabsMenu();
                }
            });
            return;
        }
        temporaryExitFullscreenUI(null);

        // Only the function menu is closed here; other menus stay as they are.
        if (mCurrentMenu == mOperaMenu) {
            hideCurrentMenu(null, false);
        }

        mTabMenuSlidingMenuManager.toggleMenu(true);
    }

    private void showAddSearchEngineDialog(String url, String title) {
        EditText editText = new EditText(this);
        editText.setText(title);
        editText.setSelectAllOnFocus(true);
        AddSearchEngineDialog dialog = new AddSearchEngineDialog(this);
        dialog.setupSearchEngineDialog(editText, url);
        dialog.show();
    }

    public void hideCurrentMenu() {
        hideCurrentMenu(null, true);
    }

    /**
     * All three dimmers are hidden whichever one showMenu used, so the hide works in either
     * orientation.
     */
    private void hideCurrentMenu(final Runnable onHidden, boolean shouldAnimate) {
        if (mCurrentMenu == null) {
            return;
        }

        mMainFrameDimmer.hide(mMenuDimmerListener, shouldAnimate);
        mMainFrameDimmerWithoutActionBar.hide(mMenuDimmerListener, shouldAnimate);
        mBottomNavigationBarDimmer.hide(mMenuDimmerListener, shouldAnimate);


        mCurrentMenu.runWithAnimation(new Runnable() {
            @Override
            public void run() {
                mActionBar.setActionBarVisible(false, false);
                if (onHidden != null) {
                    onHidden.run();
                }
            }
        }, shouldAnimate);

        // Cleared before the hide animation ends, so a repeated call returns early and showMenu
        // can set the next menu while the old one still animates out. onHidden runs only after the
        // animation.
        mCurrentMenu = null;
    }

    /**
     * The focused view is read before the keyboard is hidden and handed to attach. The previous
     * menu is hidden before mCurrentMenu is replaced.
     */
    private void showMenu(AnimatableMenu menu) {
        menu.hide();
        View currentFocus = getCurrentFocus();
        IMEController.hideKeyboard(currentFocus);
        hideCurrentMenu();

        mCurrentMenu = menu;
        mCurrentMenu.attach(currentFocus);
        // Only the function menu dims the page; portrait dims under the action bar, landscape uses
        // the dimmer that leaves it uncovered.
        if (mCurrentMenu instanceof OperaFunctionMenu) {
            int dimmerColor = getResources().getColor(R.color.dimmer);
            (mPortrait ? mMainFrameDimmer : mMainFrameDimmerWithoutActionBar).show(mMenuDimmerListener, dimmerColor);
            mBottomNavigationBarDimmer.show(mMenuDimmerListener, dimmerColor);
        }
    }

    private void showOrHideMenu(AnimatableMenu menu) {
        if (mCurrentMenu == menu) {
            hideCurrentMenu();
        } else {
            showMenu(menu);
        }
    }

    private void updateActionBarPlacement() {
        boolean isBottom = SettingsManager.getInstance().isBottomNavigationEnabled();
        // A ViewStub inflates once, so the bar is created on the first enable and kept afterwards;
        // later calls only switch setHideEnabled.
        if (isBottom && mBottomNavigationBar == null) {
            ViewStub stub = (ViewStub)findViewById(R.id.bottom_navigation_bar_stub);
            mBottomNavigationBar = (BottomNavigationBar) stub.inflate();
            mBottomNavigationBar.onBarShown();
            mBottomNavigationBar.bindTabManager(mTabManager);
            mBottomNavigationBar.setShown(mPortrait);
        }
        if (mBottomNavigationBar != null) {
            mBottomNavigationBar.setHideEnabled(isBottom);
            // Looked up only after the stub has been inflated.
            mBottomNavigationBarDimmer = (Dimmer) findViewById(R.id.bottom_navigation_bar_dimmer);
        }
        updateActionBarButtonSet(true);
        if (mOperaMenu != null) {
            mOperaMenu.setBottomNavigation(isBottom, false);
        }
        EventDispatcher.post(new PlacementChangedEvent());
    }

    /**
     * Not cancelable; OK terminates the process, so the dialog cannot be left any other way.
     */
    private void showStartFailedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                System.exit(0);
            }
        });
        builder.show();
    }

    @Override
    public void onShare() {
        hideCurrentMenu();
        Tab tab = mTabManager.getCurrentTab();
        String text = getResources().getString(R.string.share_page_string, tab.getReferrer());
        EventDispatcher.post(new ShareEvent3(tab.getReferrer(), text,tab.getUrl()));
    }

    private void onShowStartPage(int pageIndex) {
        hideCurrentMenu();
        mStartPage.selectPage(pageIndex);
    }

    public void onShowDownloads() {
        showDownloads(null);
    }

    /**
     * Only one popup at a time. mVisiblePopup is cleared in onPopupRemoved, not in hidePopupMenu,
     * so it still points to the old popup until removal.
     */
    public void showPopupMenu(AnchoredPopup popup) {
        hidePopupMenu();

        mVisiblePopup = popup;
        ((FrameLayout)findViewById(R.id.drag_area)).addView(mVisiblePopup);
    }

    public void hidePopupMenu() {
        if (mVisiblePopup != null) {
            mVisiblePopup.dismiss();
        }
    }

    public AnchoredPopup getPopup() {
        return mVisiblePopup;
    }

    private void onPopupRemoved() {
        mVisiblePopup = null;
    }

    /**
     * Safe to call repeatedly; the blocker is dropped after removal.
     */
    private void removeStartPageDimmer() {
        if (mTabLoadingBlocker != null) {
            mMainFrameDimmer.remove(mTabLoadingBlocker);
            mTabLoadingBlocker = null;
        }
    }

    void showDialog(DialogFragment dialog) {
        handleFragmentOperation(new FragmentDialogOperation(dialog));
    }

    @Override
    public void onShowFindInPage() {
        if (mFindInPage == null) {
            createFindInPage();
        }
        // Toggles the soft keyboard with no show flags.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        mActionBar.setOverlayState(ActionBar.OverlayState.FindInPage);
    }

    @Override
    public void onShowSettings() {
        showSettings(null, -1, true);
    }

    /**
     * The request is wrapped in a RunnableEvent, so the fragment is added when that event runs.
     * Animated uses -1 and unanimated 0.
     */
    public void showSettings(final SettingsAdapter.SectionType section, final int args, final boolean mIsWithAnimation) {
        EventDispatcher.post(new RunnableEvent(new Runnable() {
            @Override
            public void run() {
                EventDispatcher.post(new AddContainerRequest(SettingsFragment2.newInstance(section, args), mIsWithAnimation ? -1 : 0));
            }
        }));
    }

    public void onShowBookmarkHistory() {
        EventDispatcher.post(new AddContainerRequest(new BookmarkHistoryFragment()));
    }

    /**
     * The current tab is passed only for a document URL that is not an Opera UI URL; otherwise the
     * fragment gets null.
     */
    public void onShowSavedPage() {
        Tab tab = null;
        if (SavedPageUtils.isDocumentUrl(mTabManager.getCurrentTab().getUrl()) && !UrlUtils.isOperaUiUrl(mTabManager.getCurrentTab().getUrl())) {
            tab = mTabManager.getCurrentTab();
        }
        EventDispatcher.post(new AddContainerRequest(SavedPageFragment.newInstance(tab)));
    }

    private void discardStateAndFinish() {
        mSessionRestore.discardSession();
        finish();
    }

    @Override
    public void onExit() {
        hideCurrentMenu();
        handleExit();
    }

    /**
     * With downloads in progress a prompt is shown, and both of its buttons end in
     * discardStateAndFinish. The choice only sets the ExitEvent flag and the logged value.
     */
    private void handleExit() {
        if (DownloadTaskManager.getInstance().hasInProgress()) {
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    boolean isYes = i == DialogInterface.BUTTON_POSITIVE;
                    EventLogger.logRecord(EventLogger.Scope.UI, true, EventLogger.EventName.DOWNLOAD_BACKGROUND_DIALOG.getString(), isYes ? "1" : "0");
                    DrarinoStatsReporter.logEvent(new DownloadDialogEvent(DownloadDialogEvent.DownloadDialogType.DOWNLOAD_BACKGROUND_DIALOG, isYes));
                    EventDispatcher.post(new ExitEvent(isYes));
                    dialogInterface.dismiss();
                    discardStateAndFinish();
                }
            };
            OperaDialog dlg = new OperaDialog(this);
            dlg.setTitle(R.string.confirmation_prompt);
            dlg.setMessage(R.string.exit_download_confirm_message);
            dlg.setPositiveButton(R.string.ok_button, clickListener);
            dlg.setNegativeButton(R.string.cancel_button, clickListener);
            // Only touches outside the dialog are blocked.
            dlg.setCanceledOnTouchOutside(false);
            dlg.show();
        } else {
            EventDispatcher.post(new ExitEvent(false));
            discardStateAndFinish();
        }
    }

    private void onExitCancelled() {
        mNeedRelaunch = false;
    }

    /**
     * Back pressed twice within 2000 ms exits. Example: a press at t=0 shows the toast and arms
     * exit until t=2000; a press at t=1500 exits; a press at t=2500 only shows the toast again.
     */
    private void scheduleExit() {
        if (mDisableExitTask == null) {
            mDisableExitTask = new Runnable() {
               @Override
               public void run() {
                   mExitEnabled = false;
               }
            };
        }

        if (!mExitEnabled) {
            // The flag is set only if the reset task was queued, so exit can never stay armed
            // without a pending reset.
            if (mHandler.postDelayed(mDisableExitTask, 2000)) {
                mExitEnabled = true;
                Toaster.makeText(getBaseContext(), R.string.press_back_again_and_exit, Toast.LENGTH_SHORT).show();
            }
        } else {
            handleExit();
        }
    }

    @Override
    public void requestHideMenu(boolean shouldAnimate) {
        if (mCurrentMenu == mOperaMenu) {
            hideCurrentMenu(null, shouldAnimate);
        }
    }

    /**
     * The setting is stored first because getStatusBarColor reads it. The orientation stays locked
     * during the transition and the original request is restored when it ends.
     */
    public void setNightMode(final boolean enabled) {
        SettingsManager.getInstance().setNightMode(enabled);
        final NightModeCutScenes cutScenes = (NightModeCutScenes) getLayoutInflater().inflate(R.layout.nightmode_cut_scenes, null);
        FrameLayout dragArea = (FrameLayout) findViewById(R.id.drag_area);
        final FrameLayout dragAreaFinal = dragArea;
        dragAreaFinal.addView(cutScenes);
        final int originalRequestedOrientation = getRequestedOrientation();
        setRequestedOrientation(DeviceInfoUtils.getScreenOrientationCode(this));
        cutScenes.playTransition(enabled, new Runnable() {
            @Override
            public void run() {
                dragAreaFinal.removeView(cutScenes);
                OperaMainActivity.this.setRequestedOrientation(originalRequestedOrientation);
                if (!enabled) {
                    updateStatusBarColor();
                }
            }
        });
        EventDispatcher.post(new NightModeEvent(enabled));
        WebViewUtils.setEnabled(enabled);
        // Turning on recolours the status bar at once; turning off waits until the transition
        // finishes.
        if (enabled) {
            updateStatusBarColor();
        }
    }

    public void updateStatusBarColor() {
        // API 21 and up colours the window; API 19 and 20 colour the status_bar view; older
        // versions do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getStatusBarColor());
            trySetDarkStatusIcon(false);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.status_bar).setBackgroundColor(getStatusBarColor());
        }
    }

    /**
     * Looks up the MIUI layout-params class and flag by reflection, so any failure, including a
     * device without that class, returns false instead of throwing. The flag is passed as the
     * mask, so only that bit is set or cleared.
     */
    private boolean setMiuiStatusBarTextDark(boolean dark) {
        Window window = getWindow();
        try {
            Class<?> clazz = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            // The field is static, so the argument to getInt is ignored.
            int darkModeFlag = clazz.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE").getInt(clazz);
            Method extraFlagField = window.getClass().getMethod("setExtraFlags", int.class, int.class);
            extraFlagField.invoke(window, dark ? darkModeFlag : 0, darkModeFlag);
            return true;
        } catch (Exception e) {
            //ignore
        }
        return false;
    }

    private int getStatusBarColor() {
        int resId;
        // Night mode takes precedence over the device-specific colour.
        if (SettingsManager.getInstance().isNightMode()) {
            resId = R.color.status_bar_night;
        } else if(DeviceInfoUtils.isMeizu()){
            resId = R.color.status_bar_meizu;
        } else {
            resId = R.color.status_bar;
        }
        return getResources().getColor(resId);
    }

    /**
     * The start-page dimmer is removed only when the tab has a navigation state.
     */
    @Override
    public void onStopLoading() {
        Tab tab = mTabManager.getCurrentTab();
        if (tab.getNavigationState() != null) {
            removeStartPageDimmer();
        }
        tab.stopLoading();
        EventDispatcher.post(new StopEvent(false));
    }

    /**
     * On the start page only the news pager reloads, and nothing happens when there is none; other
     * pages reload the tab.
     */
    @Override
    public void onReload() {
        hideCurrentMenu();
        if (UrlUtils.isStartpageUrl(mTabManager.getCurrentTab().getUrl())) {
            NewsFlowPager nwp = getCurrentStartPageNewsMainView();
            if (null != nwp) {
                nwp.reloadCurrentPage();
            }
        } else {
            mTabManager.getCurrentTab().reload();
        }
    }

    public void reloadCurrentPage() {
        mTabManager.getCurrentTab().reload();
    }

    /**
     * Suggestions are queried only while editing.
     */
    @Override
    public void onOmniTextChange(final CharSequence text) {
        if (isEditing()) {
            querySuggestions(text.toString());
        }
    }

    @Override
    public void onOmniTextPaste() {
        if (!isEditing()) {
            mActionBar.showSuggestions();
        }
    }

    /**
     * A focus change either way posts StopEvent with the opposite of the focus state.
     */
    @Override
    public void onOmniFocus(boolean focused) {
        if (focused) {
            if (mCurrentMenu != null) {
                mCurrentMenu.show();
                hideCurrentMenu();
            }
            initSuggestionPopup();
            closePopupIfNeeded(true);

            if (mBottomNavigationBar != null) {
                // On the start page with bottom navigation enabled, the bar is kept from hiding
                // while the address bar is focused.
                if (shouldShowBottomNavigationBar()
                        && UrlUtils.isStartpageUrl(mTabManager.getCurrentTab().getUrl())) {
                    mBottomNavigationBar.setHideEnabled(false);
                }
            }
            // Suggestions are queried 100 ms after focus, not at once.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    querySuggestions();
                }
            }, 100L);
        }

        EventDispatcher.post(new StopEvent(!focused));
    }

    /**
     * Created once and nulled on dismiss, so the next focus builds a fresh popup. An existing
     * popup only has its list cleared.
     */
    private void initSuggestionPopup() {
        if (mSuggestionPopup == null) {
            mSuggestionPopup = createSuggestionPopup();

            mSuggestionPopup.setSearchMode(false);
            mSuggestionPopup.show(mActionBar);
            mSuggestionPopup.getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    IMEController.hideKeyboard(mOmniBar);
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                }
            });
            mSuggestionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mSuggestionPopup = null;
                }
            });
        } else {
            clearSuggestions();
        }

        // Runs on every call. dismissSuggestionPopup reverses it only while a popup exists.
        BottomTipManager.setHidden(true);

        EventDispatcher.post(new SearchMenuEvent(true));
    }

    /**
     * The two flags are opposites: (false, true) below API 23 and (true, false) from API 23 on.
     */
    private SuggestionPopup2 createSuggestionPopup() {
        boolean datachOverlapping = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
        return SuggestionPopup2.create(mActionBar.getContext(), getSuggestionListAdapter(),
                !datachOverlapping, datachOverlapping);
    }

    private SearchEngineProvider getSearchEngineProvider() {
        return SearchEngineManager.getProvider(SearchFlags.OMNI_BAR);
    }

    private void dismissSuggestionPopup() {
        if (null != mSuggestionPopup) {
            mSuggestionPopup.dismiss();
            BottomTipManager.setHidden(false);
            EventDispatcher.post(new SearchMenuEvent(false));
        }
    }

    private boolean shouldShowBottomNavigationBar() {
        return SettingsManager.getInstance().isBottomNavigationEnabled();
    }

    void closeFolderPopupIfNeeded(boolean shouldAnimate) {
        if (isFolderPopupOpen()) {
            EventDispatcher.post(new FlagEvent(shouldAnimate));
        }
    }

    private void closePopupIfNeeded(boolean shouldAnimate) {
        closeFolderPopupIfNeeded(shouldAnimate);
    }

    public boolean isFolderPopupOpen() {
        return isFragmentOpen(R.id.favorite_folder_popup);
    }

    public boolean isMainFragmentOpen() {
        return isFragmentOpen(R.id.main_fragment_container);
    }

    /**
     * Open means a non-empty back stack, a fragment in the container, and that fragment visible.
     */
    private boolean isFragmentOpen(int containerId) {
        FragmentManager fm = getFragmentManager();
        final Fragment uiFragment = fm.findFragmentById(containerId);
        return fm.getBackStackEntryCount() > 0 && uiFragment != null && uiFragment.isVisible();
    }

    @Override
    public void onOmniEditDone() {
        unfocusUrlField();
    }

    @Override
    public void onGo(CharSequence text, BrowserController.OpenSource originOfAddress) {
        onGo(text, originOfAddress, NavigationRequest.Disposition.CURRENT_TAB);
    }

    public void onGo(CharSequence text, BrowserController.OpenSource originOfAddress, NavigationRequest.Disposition necessaryDisposition) {
        unfocusUrlField();

        String url = text.toString();
        mTabManager.getCurrentTab().recordUsage(UsageTracker.UsageAction.INPUT);

        // Text that is not a web URL becomes a search URL, and the source is relabelled
        // SearchQuery. The smart-search setting is passed inverted.
        if (!UrlUtils.isWebUrl(url)) {
            url = SearchEngineManager.getProvider(SearchFlags.OMNI_BAR).getActiveSearchEngine()
                    .buildSearchUrl(url,
                            !SettingsManager.getInstance().isSmartSearchEnabled());
            originOfAddress = BrowserController.OpenSource.SearchQuery;
        }

        EventDispatcher.post(new NavigationRequest(url, originOfAddress, necessaryDisposition));
    }

    /**
     * Deferred until initialisation finishes; the action bar can still be null.
     */
    public void onEnterSearchMode() {
        executeAfterInitializeFinish(new Runnable() {

            @Override
            public void run() {
                if (mActionBar != null) {
                    EventDispatcher.post(new RunnableEvent().setAsync(false));
                    mActionBar.showSuggestionsFocus(true);
                }
            }

        });

    }

    /**
     * Off the start page the news flow opens through addTab, not in the current page.
     */
    public void onEnterNewsFlowMode() {
        if (UrlUtils.isStartpageUrl(mTabManager.getCurrentTab().getUrl())) {
            showHeadlineNews("tuijian");
        } else {
            addTab(mTabManager.getCurrentTab(), StartPageController.buildNewsflowUrl(getCurrentStartPageId()), BrowserController.OpenSource.External);
        }
    }

    @Override
    public void onSearch(String text) {
        onSearch(text, NavigationRequest.Disposition.CURRENT_TAB);
    }
    /**
     * Posts the search event first, then navigates via onGo with the already built search URL.
     */
    public void onSearch(String text, NavigationRequest.Disposition necessaryDisposition) {
        EventDispatcher.post(new SearchUrlEvent("addr", text, SearchEngineManager.getProvider(SearchFlags.OMNI_BAR).getActiveSearchEngine().getSearchUrl()));

        onGo(SearchEngineManager.getProvider(SearchFlags.OMNI_BAR).getActiveSearchEngine().buildSearchUrl(
                text, !SettingsManager.getInstance().isSmartSearchEnabled()), BrowserController.OpenSource.SearchQuery, necessaryDisposition);
    }


    /**
     * The dashboard is created once. The second check covers create returning null.
     */
    @Override
    public void onDashboard(Rect turboButtonRect) {
        if (mOmniDashboard == null) {
            mOmniDashboard = MenuPopup.create(SystemUtil.getActivity(), R.layout.omni_turbo_dashboard);
        }

        if (mOmniDashboard == null) {
            return;
        }

        mOmniDashboard.setAnchorRect(turboButtonRect);
        hideCurrentMenu();

        showPopupMenu(mOmniDashboard);
    }

    /**
     * Runs after a save folder is ensured. With a null tab the callback does nothing.
     */
    private void saveForOffline(final Tab tab, final String url) {
        SavedPageManager.getInstance().ensureFolderSelected(new Runnable() {

            @Override
            public void run() {
                if (tab != null && !tab.canSaveOffline(url)) {
                    Toaster.makeText(getBaseContext(), R.string.savedpage_save_failed, Toast.LENGTH_SHORT).show();
                    SavedPageManager.getInstance().setHeaderStateIfNeeded(true);
                }
            }

        });
    }
}
