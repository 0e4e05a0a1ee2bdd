package com.opera.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import android.widget.Toast;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.crashhandler.CrashExtrasProvider;
import com.opera.android.custom_views.DraggableImageView;
import com.opera.android.daemon.DrarinoDaemonService;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.AnimatableMenu;
import com.opera.android.utilities.DefaultBrowserUtil;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.GenericGraphicsCache;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.PooledBitmap;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.ViewUtils;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import unnamed.AddressBarView;
import unnamed.SplashAdFragment;
import unnamed.Suggestion;
import unnamed.BookmarkManager2;
import unnamed.BrowserController;
import unnamed.FullscreenEvent;
import unnamed.Tab;
import unnamed.TabManager;
import unnamed.BrightnessController;
import unnamed.MenuPopup;
import unnamed.DownloadsFragment;
import unnamed.FavoriteManager;
import unnamed.SearchServiceLauncher;
import unnamed.SearchFlags;
import unnamed.SearchEngineManager;
import unnamed.StartPageController;
import unnamed.ButtonPressHost;
import unnamed.NetworkState;
import unnamed.DayChangedEvent;
import unnamed.IntentHandler;
import unnamed.Toaster;
import unnamed.ItemSelectedEvent;
import unnamed.SuggestionPopup2;
import unnamed.TabMenuView;

public class OperaMainActivity extends FragmentActivity implements TabMenuView.TabMenuListener,
																   AddressBarView.AddressBarListener,
																   Suggestion.SuggestionClickListener,
																   DownloadsFragment.DownloadsHost,
																   OperaFunctionMenu.MenuListener, ButtonPressHost {

	private AddressBarView mOmniBar;
	private ActionBar mActionBar;
	private FindInPage mFindInPage;
	private TabManager mTabManager;
	private SuggestionPopup2 mSuggestionPopup;
	private OperaFunctionMenu mOperaMenu;
	private TabMenuView mTabMenu;
	private BottomNavigationBar mBottomNavigationBar;

	private Dimmer mMainFrameDimmerWithoutActionBar;
	private final FavoriteManageDimmerListener mFavoriteManageDimmerListener = new FavoriteManageDimmerListener();
	private final FullscreenDimmerListener mFullscreenDimmerListener = new FullscreenDimmerListener();

	private StartPageController mStartPage;
	private SlidingMenuManager mTabMenuSlidingMenuManager;

	private AnimatableMenu mCurrentMenu;
	private int mTabMenuOperationCount;

	private final Handler mHandler = new Handler();

	private final IntentHandler mIntentResolver = new IntentHandler();

	// Intents received before they can be handled; they are kept here until they can be handled.
	private final List<Intent> mPendingIntentList = new LinkedList<Intent>();

	private final ActivityLifecycleHandler mActivityLifecycleHandler = new ActivityLifecycleHandler();

	/**
	 * Stays true until the first onResume.
	 */
	private boolean mInBackground = true;
	private boolean mIsFavoriteManageMode;
	private boolean mPortrait = true;

	private AnimatorSet mFullscreenButtonAnimation;
	private Runnable mFullscreenChangeDelayedRunnable;
	private boolean mFullscreenMode;

	/**
	 * Posts the current network state for every broadcast received, whatever the intent's action.
	 */
	static class ContextEventReceiver extends BroadcastReceiver {
		private ContextEventReceiver() {}

		@Override
		public void onReceive(Context c, Intent intent) {
			EventDispatcher.post(NetworkState.fromContext(c));
		}
	}

	static class IntentEventReceiver extends BroadcastReceiver {
		private IntentEventReceiver() {}

		@Override
		public void onReceive(Context c, Intent intent) {
			EventDispatcher.post(new DayChangedEvent(c, intent));
		}
	}

	/** A Runnable that updates the fullscreen UI when posted (with an optional delay). */
	private final Runnable mEnterFullscreenModeRunnable = new Runnable() {
		@Override
		public void run() {
			updateFullscreenUI();
		}
	};

	// Member variables related to adding the current web page to speed dial.
	private Toast mAddToSpeedDialToast;

	private void addToSpeedDial() {
		Tab tab = mTabManager.getActiveTab();
		// An empty referer is passed when the tab hides its referer.
		addToSpeedDial(tab.shouldHideReferer() ? "" : tab.getReferer(), tab.getUrl(), tab.getTitle());
	}

	private void addToSpeedDial(final String referer, final String url, final String title) {
		FavoriteManager.getInstance().addSpeedDial(referer, url, title);
		// The toast is created once and reused, so repeated adds show the same toast.
		if (mAddToSpeedDialToast == null)
			mAddToSpeedDialToast = Toaster.makeText(getBaseContext(), getResources().getString(R.string.tooltip_added_to_speed_dial), Toast.LENGTH_SHORT);
		mAddToSpeedDialToast.show();
    }

	/**
	 * Only the bookmark option can be disabled, and only while the bookmark manager is not ready.
	 * All other options are always enabled.
	 */
	private boolean isPlusMenuOptionEnabled(int option) {
		if (option == R.string.plus_menu_add_to_bookmark) {
			if (BookmarkManager2.getInstance().isReady()) return true;
		} else {
			return true;
		}
		return false;
	}

	private View createPlusMenuOption(LayoutInflater inflater, MenuPopup plusMenu, int stringId) {
		View option = inflater.inflate(R.layout.popup_menu_item, plusMenu.getItemContainer(), false);
		((TextView) option).setText(stringId);
		((TextView) option).setTag(Integer.valueOf(stringId));

		if (!isPlusMenuOptionEnabled(stringId)) {
			((TextView) option).setTextColor(getResources().getColor(R.color.plus_menu_text_disabled_color));
			option.setEnabled(false);
		}

		return option;
	}

	private void clearSuggestions() {
		if (mSuggestionPopup != null) mSuggestionPopup.clear();
	}

	private final void querySuggestions() {
		querySuggestions(mOmniBar.getUrlField().getText().toString());
	}

	private final void querySuggestions(final String query) {
		if (mSuggestionPopup != null) {
			mSuggestionPopup.query(mTabManager.getActiveTab(), query, Suggestion.SuggestionScope.OMNIBAR);
		}
	}

	@Override
	public void onSuggestionClick(Suggestion s) {
		mOmniBar.getUrlField().getText().toString();
		EventDispatcher.post(new ItemSelectedEvent(s));

		final String url = s.getUrl();
		if (s.isSearch()) {
			onSearch(url);
		} else {
			// Non-search suggestions are fixed up into a URL and opened as typed input.
			onGo(DrarinoUrlUtils.fixupUrl(url, true), BrowserController.OpenSource.Typed);
		}
	}

	@Override
	public void onSuggestionGo(Suggestion s) {
		IMEController.hideKeyboard(getCurrentFocus());
		mOmniBar.setUrlText(s.getUrl(), false);
	}

	private void createTabsMenu() {
		mTabMenuSlidingMenuManager = (SlidingMenuManager) ((ViewStub) findViewById(R.id.tab_menu_slidingmenu_stub)).inflate();
		mTabMenu = (TabMenuView) mTabMenuSlidingMenuManager.findViewById(R.id.tab_menu_main_layout);
		mTabMenuSlidingMenuManager.setMenuView(mTabMenu);
		mTabMenuSlidingMenuManager.setSlideListener((SlidingMenuManager.SlideListener) (TabMenu) mTabMenu);

		View mainFrame = findViewById(R.id.main_frame_container);

		mTabMenuSlidingMenuManager.setContentFrame(mainFrame);

		mTabMenu.setTabManager(mTabManager);
		((TabMenu) mTabMenu).setSlidingMenuManager(mTabMenuSlidingMenuManager);
		mTabMenu.setListener(this);
		mTabMenu.setPortrait(mPortrait);

		mActionBar.setTabMenu(mTabMenu);
	}

	private void createOperaMenu() {
		mOperaMenu = (OperaFunctionMenu) ((ViewStub) findViewById(R.id.opera_function_menu_stub)).inflate();
		mOperaMenu.initialize();
		mOperaMenu.setTabManager(mTabManager);
		mOperaMenu.setListener(this);
		boolean isTablet = DeviceInfoUtils.isTablet(this);
		mOperaMenu.setTablet(isTablet);
		final boolean operaBrowser = SettingsManager.getInstance().isOperaBrowser();
		mOperaMenu.setOperaBrowser(operaBrowser, true);
	}

	private void createFindInPage() {
		mFindInPage = mActionBar.getFindInPage();
	}

	@Override
	public void onTabClicked(Tab tab) {
		// Selecting the tab that is already active is not counted as an operation.
		if (mTabManager.getActiveTab() != tab) ++mTabMenuOperationCount;
		mTabManager.setActiveTab(tab);
	}

	public StartPageController getStartPage() {
		return mStartPage;
	}

	public String getInitialTabUrl() {
		return StartPageController.getPageUrl(getCurrentStartPageId());
	}

	private String getInitialTabTitle() {
		if (mStartPage == null) {
			return getResources().getString(R.string.startpage);
		} else {
			return mStartPage.pageTitleAt(getCurrentStartPageId());
		}
	}

	private int getCurrentStartPageId() {
		// Falls back to index 1 until a start page controller exists.
		return mStartPage != null? mStartPage.currentPageIndex() : 1;
	}

	@Override
	public void onAddTabClicked(Tab srcTab) {
		++mTabMenuOperationCount;
		addNewTab(srcTab);
	}

	private Tab addNewTab(Tab srcTab) {
		return addTab(srcTab, getInitialTabUrl(), BrowserController.OpenSource.UiLink);
	}

	private Tab addTab(String url, BrowserController.OpenSource openSource) {
		return addTab(null, url, openSource);
	}

	private Tab addTab(Tab srcTab, String url, BrowserController.OpenSource openSource) {
		Tab tab = mTabManager.openTab(srcTab, true, url, openSource);
		return tab;
	}

	public TabManager getTabManager() {
		return mTabManager;
	}

	public ActionBar getOperaActionBar() {
		return mActionBar;
	}

	@Override
	public void onCloseTabClicked(Tab tab) {
		++mTabMenuOperationCount;
		closeTab(tab);
	}

	private void closeTab(Tab tab) {
		mTabManager.closeTab(tab);
	}


	@Override
	public void onCloseAllTabsClicked() {
		++mTabMenuOperationCount;
		// At the tab limit, the first tab is closed so that a new one can be opened. The new tab
		// then becomes the only one kept, so the result is a single fresh start-page tab.
		if (mTabManager.getTabCount() >= DeviceInfoUtils.getMaxTabCount()) {
			List<Tab> list = mTabManager.getTabs();
			Tab baseTab = list.get(0);
			closeTab(baseTab);
		}

		// Update mode is set around the add and set back to 0 after it.
		if (mTabMenu != null) mTabMenu.setUpdateMode(1);
		Tab firstTab = addNewTab(null);
		if (mTabMenu != null) mTabMenu.setUpdateMode(0);

		mTabManager.closeOtherTabs(firstTab);
	}

	@Override
	public void onShowTabMenu() {
		// Counts tab operations made while the menu is open, starting from zero each time it is
		// shown.
		mTabMenuOperationCount = 0;
		closePopupIfNeeded(false);
		showOrHideMenu(mTabMenu);
	}

	@Override
	public void onHideTabMenu(TabMenuView tabMenuView) {
		if (mCurrentMenu == tabMenuView) {
			hideCurrentMenu();
		}
	}

	@Override
	public void onLowMemory() {
		PooledBitmap.clearPool();
		GenericGraphicsCache.getInstance().clear();

		if (mTabManager != null) mTabManager.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		// Caches are cleared only at moderate or stronger trim levels. The tab manager still sees
		// every level.
		if (level >= 60/*ComponentCallbacks2.TRIM_MEMORY_MODERATE*/) {
			PooledBitmap.clearPool();
			GenericGraphicsCache.getInstance().clear();
		}

		if (mTabManager != null) mTabManager.onTrimMemory(level);
	}

	private void enterFragmentManageMode(boolean enter) {
		// Acts only on a real change. While managing, the tab sliding menu is locked.
		if (mIsFavoriteManageMode != enter) {
			mIsFavoriteManageMode = enter;
			updateActionBarDimmerInManageMode();
			if (mTabMenuSlidingMenuManager != null) mTabMenuSlidingMenuManager.setLocked(mIsFavoriteManageMode);
		}
	}

	private void updateActionBarDimmerInManageMode() {
		Dimmer actionBarDimmer = (Dimmer) findViewById(R.id.action_bar_dimmer);
		// The action bar is dimmed only in portrait. Landscape always undims.
		if (mIsFavoriteManageMode && mPortrait) {
			actionBarDimmer.dim(mFavoriteManageDimmerListener);
		} else {
			actionBarDimmer.undim(mFavoriteManageDimmerListener);
		}
	}

	private void updateSuggestionPopup() {
		if (mSuggestionPopup != null) mSuggestionPopup.setAnchorView(findViewById(R.id.action_bar_placeholder));
	}

	/**
	 * Does nothing when the active tab does not support fullscreen, and onExit is never run in
	 * that case. In fullscreen, the UI is shown without delay and the main frame is dimmed. onExit
	 * then waits for the bars' finished callback instead of running now.
	 */
	private void temporaryExitFullscreenUI(Runnable onExit) {
		if (mTabManager.getActiveTab().isFullscreenSupported()) {
			if (mFullscreenMode) {
				enterFullscreenModeUI(false, false, false);
				mMainFrameDimmerWithoutActionBar.dim(mFullscreenDimmerListener);
				mFullscreenChangeDelayedRunnable = onExit;
			} else {
				if (onExit != null) {
					onExit.run();
				}
			}
		}
	}

	private void initFullscreenButton() {
		DraggableImageView exitFullscreenButton = (DraggableImageView) findViewById(R.id.fullscreen_exit_button);
		exitFullscreenButton.setClickListener(new DraggableImageView.ClickListener() {
			@Override
			public void onClick(View view) {
				temporaryExitFullscreenUI(null);
			}
		});

		DraggableImageView fullscreenStopLoadingButton = (DraggableImageView) findViewById(R.id.fullscreen_stop_loading_button);
		fullscreenStopLoadingButton.setDraggable(false);
		fullscreenStopLoadingButton.setClickListener(new DraggableImageView.ClickListener() {
			@Override
			public void onClick(View view) {
				final Tab tab = OperaMainActivity.this.mTabManager.getActiveTab();

				if (tab.isLoading()) {
					tab.stopLoading();
				}
			}
		});
	}

	private void updateFullscreenButton(boolean fullscreen, boolean fade) {
		// Cancelling runs the previous set's end listener, which applies that set's final
		// visibility and clears this field before the new targets are computed.
		if (mFullscreenButtonAnimation != null) mFullscreenButtonAnimation.cancel();

		Tab tab = mTabManager.getActiveTab();
		final boolean visibleExit = fullscreen && !isOnStartPage();
		final boolean visibleStopLoading = visibleExit && tab.isLoading();

		final View exitFullscreenButton = findViewById(R.id.fullscreen_exit_button);
		final View fullscreenStopLoadingButton = findViewById(R.id.fullscreen_stop_loading_button);
		if (fade) {
			List<Animator> animators = new ArrayList<Animator>();
			// The button already shows its target state, either fully visible or not visible, so
			// no fade is added for it.
			boolean matchExitButtonState = (visibleExit && exitFullscreenButton.getVisibility() == View.VISIBLE && exitFullscreenButton.getAlpha() == 1.0f) ||
										   (!visibleExit && exitFullscreenButton.getVisibility() != View.VISIBLE);
			if (!matchExitButtonState) {
				final float newAlpha = visibleExit? 1.0f : 0.0f;
				float oldAlpha = exitFullscreenButton.getAlpha();
				// Forces a visible fade when alpha already equals the target. For example, a GONE
				// button left at alpha 1 that must appear fades 0 to 1 instead of 1 to 1.
				if (oldAlpha == newAlpha) oldAlpha = newAlpha == 1.0f? 0.0f : 1.0f;

				// Made VISIBLE even for a fade-out so the fade can be seen. The end listener sets
				// GONE afterwards.
				ViewUtils.setVisibility(exitFullscreenButton, View.VISIBLE);
				animators.add(ObjectAnimator.ofFloat(exitFullscreenButton, "alpha", oldAlpha, newAlpha));
			}

			boolean matchStopLoadingButtonState = (visibleStopLoading && fullscreenStopLoadingButton.getVisibility() == View.VISIBLE && fullscreenStopLoadingButton.getAlpha() == 1.0f) ||
												  (!visibleStopLoading && fullscreenStopLoadingButton.getVisibility() != View.VISIBLE);
			if (!matchStopLoadingButtonState) {
				final float newAlpha = visibleStopLoading? 1.0f : 0.0f;
				float oldAlpha = fullscreenStopLoadingButton.getAlpha();
				if (oldAlpha == newAlpha) oldAlpha = newAlpha == 1.0f? 0.0f : 1.0f;

				ViewUtils.setVisibility(fullscreenStopLoadingButton, View.VISIBLE);
				animators.add(ObjectAnimator.ofFloat(fullscreenStopLoadingButton, "alpha", oldAlpha, newAlpha));
			}

			if (!animators.isEmpty()) {
				mFullscreenButtonAnimation = new AnimatorSet();
				mFullscreenButtonAnimation.setDuration(getResources().getInteger(R.integer.bottom_navigation_bar_anim_duration));
				mFullscreenButtonAnimation.playTogether(animators);
				mFullscreenButtonAnimation.addListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						ViewUtils.setVisibility(exitFullscreenButton, visibleExit? View.VISIBLE : View.GONE);
						ViewUtils.setVisibility(fullscreenStopLoadingButton, visibleStopLoading? View.VISIBLE : View.GONE);

						mFullscreenButtonAnimation = null;
					}

				});
				mFullscreenButtonAnimation.start();
			}
		} else {
			ViewUtils.setVisibility(exitFullscreenButton, visibleExit? View.VISIBLE : View.GONE);
			ViewUtils.setVisibility(fullscreenStopLoadingButton, visibleStopLoading? View.VISIBLE : View.GONE);
		}
	}

	private void onFullscreenModeChanged(boolean fullscreenMode) {
		EventDispatcher.post(new FullscreenEvent(fullscreenMode));
		DisplayUtil.setFullscreen(this, fullscreenMode);
		enterFullscreenModeUI(fullscreenMode, false, true);
	}

	public void enterFullscreenModeUI(boolean enableFullscreen, boolean forceUpdate, boolean shouldDelay) {
		mMainFrameDimmerWithoutActionBar.undim(mFullscreenDimmerListener);

		// The fullscreen dimmer is undimmed above on every call, even when the mode is unchanged
		// and nothing else happens.
		if (!forceUpdate && mFullscreenMode == enableFullscreen) {
			return;
		}

		mFullscreenMode = enableFullscreen;
		// Drops any pending delayed update so only the latest mode is applied. The runnable reads
		// mFullscreenMode when it runs.
		mActionBar.removeCallbacks(mEnterFullscreenModeRunnable);
		// The update is delayed by 300 ms only when entering fullscreen off the start page with
		// shouldDelay set. Every other case applies it immediately.
		if (isOnStartPage() || !mFullscreenMode || !shouldDelay) {
			mEnterFullscreenModeRunnable.run();
		} else {
			mActionBar.postDelayed(mEnterFullscreenModeRunnable, 300);
		}
	}

	private void updateFullscreenUI() {
		boolean useFullscreenButtons = SettingsManager.getInstance().isFullscreenButtonEnabled();

		if (useFullscreenButtons) {
			updateFullscreenButton(mFullscreenMode, true);
		}

		Runnable finishedRunnable = new Runnable() {
			@Override
			public void run() {
				updateSuggestionPopup();
				// Runs the action stored by temporaryExitFullscreenUI once, then clears it.
				if (mFullscreenChangeDelayedRunnable != null) {
					mFullscreenChangeDelayedRunnable.run();
					mFullscreenChangeDelayedRunnable = null;
				}
			}
		};
		final boolean startPageShown = (getCurrentStartPageContainerView() != null && !isWaitingPlaceholderShown());
		// Bars stay shown unless fullscreen is on and the start page is not shown.
		mActionBar.updateBars(mFullscreenMode && !startPageShown ? false : true, mFullscreenMode, finishedRunnable);

		if (mBottomNavigationBar != null) {
			mBottomNavigationBar.setStartPageShown(startPageShown);
			mBottomNavigationBar.setFullscreenMode(mFullscreenMode);
		}
	}

	@Override
	public void onActionModeFinished(ActionMode mode) {
		super.onActionModeFinished(mode);

		// Update the suggestion popup once the action mode has been closed.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				updateSuggestionPopup();
			}
		});
	}

	private void showSplashAd() {
		SplashAdFragment.show(this, R.id.top_fragment_container);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The rewrite reads the active tab, so it runs only after creation. Pending intents queued
		// before then are not rewritten.
		if (mActivityLifecycleHandler.isCreated()) hijackSogouInputUrl(intent);
		IntentHandler.preprocess(this, intent);
		IntentHandler.sanitizeIntent(intent);
		// Intents are handled at once only while created and not paused. Otherwise they are
		// queued, and the queue is flushed from onResume when the activity comes back from a
		// pause.
		if (mActivityLifecycleHandler.isCreated() && !mActivityLifecycleHandler.isPaused()) {
			mIntentResolver.handleIntent(intent, false);
		} else {
			mPendingIntentList.add(intent);
		}
	}

	/**
	 * Rewrites the intent in place into a search on the active omnibar engine. This happens only
	 * when all three hold: the incoming URL's host matches the first domain, the active tab is on
	 * the second domain or a search URL, and the URL carries a "keyword" parameter. Otherwise the
	 * intent is left untouched.
	 */
	private void hijackSogouInputUrl(Intent intent) {
		String hostSogouInputDomain = "evrovan.com";
		String url = intent.getDataString();
		if (!urlMatchHost(url, hostSogouInputDomain)) return;

		Tab currentTab = getTabManager().getActiveTab();
		String currentHostUrl = currentTab.getUrl();

		String hostBaiduDomain = "baidu.com";
		boolean isSearchBaiduUrl = urlMatchHost(currentHostUrl, hostBaiduDomain);
		if (!isSearchBaiduUrl && !UrlUtils.isSearchUrl(currentHostUrl)) return;

		Uri utilUrl = Uri.parse(url);
		String queryPara = utilUrl.getQueryParameter("keyword");
		if (queryPara == null) return;

		String openUrl = SearchEngineManager.forScope(SearchFlags.OMNI_BAR).getActiveSearchEngine().buildSearchUrl(queryPara, !SettingsManager.getInstance().isSearchUrlOptionEnabled());
		intent.setData(Uri.parse(openUrl));
	}

	private boolean urlMatchHost(String url, String host) {
	    if (null == url ) return false;
		String tempHost = Uri.parse(url).getHost();
		if (null == tempHost) return false;
		// Matches only when the host text appears after the first character. For example,
		// "m.evrovan.com" matches at index 2, while a bare "evrovan.com" gives index 0 and does not
		// match. Any host that merely contains the text past its start also matches.
		if (tempHost.indexOf(host) <= 0 ) return false;
		return true;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		CrashExtrasProvider.setLifecycleStatus("Restarted");

		if (mTabManager != null) {
			mTabManager.onActivityRestart();
		}
	}

	@Override
	public void onResume() {
		mInBackground = false;

		setStartPageAsPortrait();

		if (getWindow() != null && getWindow().getDecorView() != null) {
			getWindow().getDecorView().setVisibility(View.VISIBLE);
		}

		CrashExtrasProvider.setLifecycleStatus("Resuming");
		// Captured before mActivityLifecycleHandler.onResume() changes the paused state. Pending
		// intents are replayed only when resuming from a pause.
		boolean lockAppStartup = mActivityLifecycleHandler.isPaused();

		mActivityLifecycleHandler.onResume();

		super.onResume();

		CrashExtrasProvider.setLifecycleStatus("Running");

		if (mActivityLifecycleHandler.isCreated()) {
			// The splash ad is shown only on Lollipop and later, and only after creation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				showSplashAd();
			}

			if (lockAppStartup) {
				handlePendingIntents(false);
			}
		}

		DefaultBrowserUtil.checkDefaultBrowserState();
	}

	@Override
	public void onPostResume() {
		super.onPostResume();
		if (mActivityLifecycleHandler.isCreated()) {
			// Pending fragment operations run after resume has finished, and only once the
			// activity is created.
			handlePendingFragmentOperations();
		}

		if (SettingsManager.getInstance().isSearchNotificationEnabled() || SettingsManager.getInstance().isSearchServiceEnabled()) {
			SearchServiceLauncher.start(OperaMainActivity.this);
		}

		DrarinoDaemonService.start(this);

		if (BrightnessController.hasInstance()) {
			BrightnessController.getInstance().apply();
		}
	}

	static class AccessibilityWorkaround {
		private static boolean accessibilityWasEnabled;

		/**
		 * These apply only on API 16 exactly. The enabled flag is set through reflection on the
		 * system accessibility manager.
		 */
		public static void disableAccessibilityFlag(Context context) {
			// Workaround for Android 4.1
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
				ReflectUtils.setField((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE),
								"mIsEnabled", Boolean.FALSE);
			}
		}

		public static void saveAccessibilityState(Context context) {
			// Workaround for Android 4.1
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
				// Kept in a static field, so the saved state is shared by every caller.
				accessibilityWasEnabled = ((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
			}
		}

		public static void restoreAccessibilityState(Context context) {
			// Writes back only when accessibility was enabled when saved. A saved false leaves the
			// manager as it is.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && accessibilityWasEnabled) {
				ReflectUtils.setField((AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE), "mIsEnabled", accessibilityWasEnabled);
			}
		}
	}
}
