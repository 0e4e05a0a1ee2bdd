/*
 * Runs the browser's top bar. It switches between start-page, browse, omnibar-only and
 * search-editing layouts, shows or hides itself by shifting its parent's top margin, and drives
 * the search engine picker. Final layouts come from applyMode. animateToMode builds an AnimatorSet
 * for the caller to start, and setMode commits the mode and re-enables the buttons. Instant moves
 * go through moveToMargin in visible-height units, animated ones through animateToMargin in
 * parent-margin units, and tabs of the Chromium browser type get toolbar visibility requests
 * instead. onFinishInflate, attachToParent and setup must all run before margins or modes change,
 * and a tab manager must be set before any click arrives.
 */
package com.opera.android.actionbar;

import com.opera.android.search.Location;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.FindInPage;
import com.opera.android.OperaMainActivity;
import com.opera.android.R;
import com.opera.android.SearchEnginePanelViewPager;
import com.opera.android.custom_views.CustomViewPagerIndicator;
import com.opera.android.custom_views.ObservableEditText;
import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.statistic.EventLogger;
import com.opera.android.utilities.MarginAnimation;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.UserFeedbackUtils;
import com.opera.android.utilities.ViewUtils;
import com.opera.android.utilities.ViewWidthAnimator;

import java.util.ArrayList;
import java.util.List;

import unnamed.AddressBarView;
import unnamed.AnimationEndListener;
import unnamed.AnimationListener;
import unnamed.BarcodeScanEvent;
import unnamed.BooleanFlag;
import unnamed.BrowserController;
import unnamed.ChromiumEvent;
import com.opera.android.favorites.FavoritesChangedEvent;
import unnamed.FavoritesEvent;
import unnamed.GestureEvent;
import unnamed.GridEditModeEvent;
import unnamed.HeaderScrollEvent;
import unnamed.HideBarEvent;
import unnamed.HistoryNavigation;
import unnamed.MenuDismissEvent;
import unnamed.MenuOpenEvent;
import unnamed.NewTabEvent;
import unnamed.OmniBarInitEvent;
import unnamed.ScrollRequestEvent;
import unnamed.SearchEngineInfo;
import unnamed.SearchEngineManager;
import unnamed.SearchEnginePagerAdapter;
import unnamed.SearchMenuEvent;
import unnamed.StopEvent;
import unnamed.Subscribe;
import unnamed.Tab;
import unnamed.TabActiveEvent;
import unnamed.TabFocusEvent;
import unnamed.TabLoadEvent;
import unnamed.TabManager;
import unnamed.TabMenuView;
import unnamed.TabRemoveEvent;
import unnamed.TabVisibilityEvent;

/**
 * Handles the clicks of every button wired in onFinishInflate, dispatching by view id, and listens
 * to SearchEngineManager so the engine icon and history slots follow the active OMNI_BAR engine.
 */
public class ActionBar extends NightModeFrameLayout implements View.OnClickListener, SearchEngineManager.Listener {
    private FindInPage findInPage;
    /**
     * Starts as StartPagePlaceHolder, matching startPageStyle's initial true, so setup's first
     * applyStartPageStyle changes nothing. After that only setMode assigns it, and animateToMode
     * reads it as the mode being left.
     */
    protected Mode currentMode = Mode.StartPagePlaceHolder;
    /**
     * Target of the latest animateToMode call.
     */
    protected Mode pendingMode;
    /**
     * Null until the first setOverlayState, so that first call always passes the equality check
     * and applies its layout.
     */
    private OverlayState overlayState;
    private TabManager snapController;
    /**
     * Full bar height in pixels, read in setup and zero before it. Margin math treats 0 as hidden
     * and this value as fully shown.
     */
    private int actionBarHeight;

    /**
     * Direction of the margin animation that setVisibleWithCallback last started.
     * setVisibleAnimated compares a new request against it to merge a repeat into the running
     * animation.
     */
    private boolean pendingShow;
    /**
     * Callback run once when the margin animation ends and discarded on cancel. A new request in
     * the same direction replaces it.
     */
    private Runnable pendingAction;
    /**
     * One-shot listener: the animation listener reports heights while animating and clears this
     * field at end or cancel.
     */
    private HeightListener heightListener;
    /**
     * Set by gesture events. While it is true, shouldShowActionBar keeps the bar shown.
     */
    private boolean feedbackPending;
    /**
     * Mirrors the last BooleanFlag event. While it is true, setButtonsEnabled disables every
     * control in its list whatever it is asked.
     */
    private boolean inputLocked;

    /**
     * Animates animatedParent's top margin; it is created in attachToParent with animationListener
     * attached.
     */
    private MarginAnimation marginAnimation;
    private View animatedParent;
    /**
     * Cached layout params of the parent. The visible bar height is derived from their topMargin.
     */
    private LayoutParams parentLayoutParams;
    private View loadingProgressBar;

    private final int preloadAnimDuration;
    private Animator preloadAnimator;
    private Animator glowAnimator;
    /**
     * True when at least three recent engines exist. It gates the history slots and the engine
     * mark.
     */
    private boolean hasThreeEngines;

    private TabMenuView suggestionHolder;
    private LinearLayout omnibarLayout;
    private ImageView backButton;
    private FrameLayout forwardButtonContainer;
    private ImageView forwardButton;
    private ImageView preloadButton;
    private ImageView stopButton;
    private ObservableEditText urlField;
    private View leftStateButton;
    private View searchEngineButton;
    private View searchEngineMenu;
    private ImageView searchEngineIcon;
    private View searchEngineNotification;
    private FrameLayout tabLayout;
    private ImageView tabButton;
    private ImageView favoritesButton;
    private ImageView operaMenuButton;
    private AddressBarView omniBar;
    private View tabGlow;
    private TextView actionButton;
    private PopupWindow searchEnginePopup;

    // Start page specific elements
    private View startPageUrlLayout;
    private View searchEngineTitle;
    private View barcodeScanButton;

    private final int portraitButtonWidth;
    private final int landscapeButtonWidth;
    /**
     * Width used to scale omnibar width animations. applyPortrait switches it between the portrait
     * and landscape sizes.
     */
    private int buttonWidth;
    /**
     * Views whose width updateButtonWidths sets from the orientation.
     */
    private View[] widthViews;
    /**
     * False until setup calls applyPortrait with the device orientation.
     */
    private boolean portrait;
    private View exitFavoriteManageButton;
    private boolean favoritesManageMode;

    /**
     * Starts true so that applyStartPageStyle(true) is a no-op. The web-page resources are applied
     * only on the first switch to false.
     */
    private boolean startPageStyle = true;

    /**
     * Each constructor reads the same resources. buttonWidth starts at the portrait width until
     * applyPortrait runs.
     */
    public ActionBar(Context context) {
        super(context);

        final Resources resources = getResources();
        preloadAnimDuration = resources.getInteger(R.integer.preload_btn_alpha_anim_duration);
        portraitButtonWidth = resources.getDimensionPixelSize(R.dimen.action_bar_button_width_portrait);
        landscapeButtonWidth = resources.getDimensionPixelSize(R.dimen.action_bar_button_width_landscape);
        buttonWidth = portraitButtonWidth;
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        final Resources resources = getResources();
        preloadAnimDuration = resources.getInteger(R.integer.preload_btn_alpha_anim_duration);
        portraitButtonWidth = resources.getDimensionPixelSize(R.dimen.action_bar_button_width_portrait);
        landscapeButtonWidth = resources.getDimensionPixelSize(R.dimen.action_bar_button_width_landscape);
        buttonWidth = portraitButtonWidth;
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final Resources resources = getResources();
        preloadAnimDuration = resources.getInteger(R.integer.preload_btn_alpha_anim_duration);
        portraitButtonWidth = resources.getDimensionPixelSize(R.dimen.action_bar_button_width_portrait);
        landscapeButtonWidth = resources.getDimensionPixelSize(R.dimen.action_bar_button_width_landscape);
        buttonWidth = portraitButtonWidth;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        omnibarLayout = (LinearLayout) findViewById(R.id.omnibar_layout);
        backButton = (ImageView) findViewById(R.id.action_bar_back_button);
        forwardButtonContainer = (FrameLayout) findViewById(R.id.action_bar_forward_button_container);
        forwardButton = (ImageView) findViewById(R.id.action_bar_forward_button);
        preloadButton = (ImageView) findViewById(R.id.action_bar_preload_button);
        stopButton = (ImageView) findViewById(R.id.action_bar_stop_button);
        urlField = (ObservableEditText) findViewById(R.id.url_field);
        urlField.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Object tag = view.getTag();
                if (tag instanceof Boolean && (Boolean) tag) {
                    // a true tag skips this long click once
                    view.setTag(null);
                    return false;
                }
                // A long press in Edit mode offers clipboard actions. In browse mode it opens the
                // suggestion view with the clipboard menu, through showSuggestionsWithFocus(true,
                // false).
                if (omniBar.mode == AddressBarView.UrlBarMode.Edit) {
                    if ("5.1".equals(Build.VERSION.RELEASE)) {
                        // on Android 5.1 the long click is left to the default handling
                        return false;
                    } else {
                        // show clipboard options menu
                        omniBar.showClipboardMenu();
                    }
                } else {
                    showSuggestionsWithFocus(true, false);
                }

                // Returning true consumes the long press, so the field's default long-press
                // handling does not also run.
                return true;
            }
        });
        leftStateButton = findViewById(R.id.left_state_button);
        searchEngineButton = findViewById(R.id.search_engine_button);
        searchEngineIcon = (ImageView) findViewById(R.id.search_engine_icon);
        // The notification view is only looked up when the setting is on. Otherwise the field
        // stays null, and every later use checks it for null.
        if (SettingsManager.getInstance().getBoolean("search_engine_notification")) {
            searchEngineNotification = findViewById(R.id.search_engine_notification);
            searchEngineNotification.setVisibility(View.VISIBLE);
        }
        tabLayout = (FrameLayout) findViewById(R.id.tab_layout);
        tabButton = (ImageView) findViewById(R.id.tab_button);
        favoritesButton = (ImageView) findViewById(R.id.action_bar_favorites_button);
        operaMenuButton = (ImageView) findViewById(R.id.opera_menu_button);
        omniBar = (AddressBarView) findViewById(R.id.omni_bar);
        tabGlow = findViewById(R.id.tab_glow);
        actionButton = (TextView) findViewById(R.id.action_button);

        initSearchEngineMenu();

        // All of these share onClick, which switches on the view id.
        View[] onClickViews = new View[] {
                backButton, forwardButton, preloadButton, stopButton, tabButton, favoritesButton,
                operaMenuButton, searchEngineButton };
        for (View view : onClickViews)
            view.setOnClickListener(this);

        exitFavoriteManageButton = findViewById(R.id.exit_favorite_manage_mode);
        exitFavoriteManageButton.setOnClickListener(this);

        // Initialize start page specific elements
        startPageUrlLayout = findViewById(R.id.start_page_url_layout);
        startPageUrlLayout.setOnClickListener(this);
        startPageUrlLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // show clipboard options menu
                showSuggestionsWithFocus(true, false);
                return true;
            }
        });
        searchEngineTitle = startPageUrlLayout.findViewById(R.id.search_engine_title);
        barcodeScanButton = startPageUrlLayout.findViewById(R.id.action_bar_start_page_barcode_scan_button);
        barcodeScanButton.setOnClickListener(this);

        // Only these five views get orientation-dependent widths; the omnibar layout takes what
        // remains.
        widthViews = new View[] {backButton, forwardButtonContainer, favoritesButton, tabLayout, operaMenuButton};

        EventDispatcher.post(new OmniBarInitEvent());

        // isInEditMode is true only inside layout tools, so the snap threshold is computed only
        // when the app is running.
        if (!isInEditMode()) {
            updateSnapThreshold();
        }

        updateMenuIcon();
    }

    /**
     * Picks one of four drawables: private or normal mode, crossed with whether unseen user
     * feedback exists. It is re-run on feedback status events and on private_mode setting changes.
     */
    private void updateMenuIcon() {
        boolean isPrivateMode = SettingsManager.getInstance().isPrivateMode();
        boolean hasUnseenFeedback = UserFeedbackUtils.hasUnseenUserFeedback();
        if (isPrivateMode) {
            operaMenuButton.setImageResource(hasUnseenFeedback ? R.drawable.bottom_navigation_bar_menu_new_button_private : R.drawable.bottom_navigation_bar_menu_button_private);
        } else {
            operaMenuButton.setImageResource(hasUnseenFeedback ? R.drawable.bottom_navigation_bar_menu_new_button : R.drawable.bottom_navigation_bar_menu_button);
        }
    }

    /**
     * Must run after the bar has a parent and before any margin method, since those use
     * animatedParent, parentLayoutParams, loadingProgressBar and marginAnimation. The progress bar
     * is looked up from the root view rather than inside this bar.
     */
    public void attachToParent() {
        animatedParent = (View) getParent();
        parentLayoutParams = (LayoutParams) animatedParent.getLayoutParams();

        loadingProgressBar = getRootView().findViewById(R.id.loading_progressbar);
        marginAnimation =
                new MarginAnimation(animatedParent, MarginAnimation.MarginDirection.TOP);
        marginAnimation.setDuration(getResources().getInteger(R.integer.action_bar_show_animation_duration));
        marginAnimation.setSmooth(true);
        marginAnimation.setListener(animationListener);
    }

    /**
     * Receives the visible bar height in pixels, from 0 to actionBarHeight, during and at the end
     * of a margin animation.
     */
    public interface HeightListener {
        void onHeightChanged(int currentHeight);
    }

    /**
     * Posted by moveToMargin after each instant offset change; it carries no data.
     */
    public static class ActionBarEvent {
    }

    /**
     * Shared by every margin animation started through marginAnimation.
     */
    private AnimationListener animationListener = new AnimationListener() {
        @Override
        public void onAnimationEnd(Animator animator) {
            // The final height is reported once and then the listener is dropped, so a caller must
            // register a new listener for each animation.
            if (heightListener != null) {
                heightListener.onHeightChanged(getCurrentTopMargin());
                heightListener = null;
            }

            // The pending action is cleared after it runs, so a later animation does not repeat
            // it.
            if (pendingAction != null) {
                pendingAction.run();
                pendingAction = null;
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            heightListener = null;
            pendingAction = null;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            // The progress bar follows the visible height, floored at 0. For example, a parent
            // margin of -20 on a 56 px bar gives 36, and the progress bar's top margin becomes 36.
            int margin = getCurrentTopMargin();
            setTopMargin(loadingProgressBar,
                    (LayoutParams) loadingProgressBar.getLayoutParams(), Math.max(margin, 0));

            if (heightListener != null)
                heightListener.onHeightChanged(margin);
        }
    };

    /**
     * Visible bar height. The parent's top margin runs from -actionBarHeight when hidden to 0 when
     * shown. With a 56 px bar, a margin of -56 gives 0 and -16 gives 40.
     */
    public int getCurrentTopMargin() {
        return parentLayoutParams.topMargin + actionBarHeight;
    }

    /**
     * Second initialization step, after onFinishInflate. It reads the bar height, applies
     * start-page styling for the initial mode, makes the url field act as a button, registers the
     * event handler, and applies the current orientation, which sets portrait and buttonWidth.
     */
    public void setup() {
        actionBarHeight =
                getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        applyStartPageStyle(currentMode == Mode.StartPagePlaceHolder);
        setSearchFieldInteractive(true);

        // Each call registers a new handler instance on the Main group.
        EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);

        applyPortrait(DeviceInfoUtils.isPortrait(getContext()));
    }

    /**
     * Turns dispatcher events into visibility, button-state and menu updates.
     */
    class EventHandler {
        private EventHandler() {
        }

        @Subscribe
        public void onHideBarEvent(HideBarEvent hiding) {
            setActionBarVisible(false, false);
        }

        /**
         * Activating a loading tab forces the bar visible and refreshes the navigation buttons.
         * Other activations are ignored.
         */
        @Subscribe
        public void onShowBarEvent(final TabActiveEvent event) {
            if (event.tab != null && event.tab.isLoading()) {
                setActionBarVisible(true, false);
                updateButtonStates();
            }
        }

        @Subscribe
        public void onFooterEvent(final TabVisibilityEvent event) {
            // Only loading tabs matter. A hidden loading tab hides the bar, a visible one leaves
            // visibility alone, and button states are refreshed in both cases.
            if (event.tab != null && event.tab.isLoading()) {
                if (!event.visible)
                    setActionBarVisible(false, false);

                updateButtonStates();
            }
        }

        @Subscribe
        public void onFavoritesChanged(final FavoritesChangedEvent event) {
            // The glow is skipped only when the navigation bar is at the bottom and the screen is
            // portrait.
            if (!SettingsManager.getInstance().isNavigationBarAtBottom() || !portrait) {
                showTabGlow();
            }
        }

        @Subscribe
        public void onShowBarWithUpdate(final TabLoadEvent event) {
            // Every load event shows the bar, but button states are refreshed only for loading
            // tabs.
            setActionBarVisible(true, false);

            if (event.tab != null && event.tab.isLoading()) {
                updateButtonStates();
            }
        }

        @Subscribe
        public void onPreloadStart(final TabFocusEvent event) {
            if (event.tab != null && event.tab.isLoading()) {
                // An already enabled preload button means there is no state change, so no fade is
                // restarted.
                if (preloadButton.isEnabled())
                    return;

                updateButtonStates();

                // The button fades from alpha 0 to 1 over preloadAnimDuration, but only when the
                // refresh has just enabled it. The end listener clears preloadAnimator so other
                // code can tell that no fade is running.
                if (preloadButton.isEnabled()) {
                    preloadAnimator = ObjectAnimator.ofFloat(preloadButton,
                                                             "alpha", 0, 1)
                                             .setDuration(preloadAnimDuration);
                    preloadAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            preloadAnimator = null;
                        }
                    });
                    preloadAnimator.start();
                }
            }
        }

        @Subscribe
        public void onPreloadEnd(final TabRemoveEvent event) {
            if (event.tab != null && event.tab.isLoading()) {
                // Ending the fade jumps alpha to 1 before the state refresh may disable or hide
                // the button.
                if (preloadButton.isEnabled() && preloadAnimator != null) {
                    preloadAnimator.end();
                }

                updateButtonStates();
            }
        }

        @Subscribe
        public void onScrollRequest(ScrollRequestEvent requestEvent) {
            // With no current tab, or with a closable tab and no force flag, nothing moves. The
            // callback is still posted, so it runs in this case too.
            final Tab currentTab = snapController != null ? snapController.getCurrentTab() : null;
            if (currentTab == null || !requestEvent.force && currentTab.isClosable()) {
                if (requestEvent.callback != null)
                    post(requestEvent.callback);
                return;
            }

            // immediate jumps the margin through setBarVisible. Otherwise setVisibleAnimated
            // animates it, with hide inverted into the visible flag.
            if (requestEvent.immediate) {
                setBarVisible(!requestEvent.hide, requestEvent.callback);
            } else {
                setVisibleAnimated(!requestEvent.hide, false, requestEvent.callback);
            }
        }

        @Subscribe
        public void onChromiumChanged(ChromiumEvent event) {
            Tab tab = snapController != null ? snapController.getCurrentTab() : null;
            // Any Chromium event hides the bar while the current tab uses the Chromium browser
            // type.
            if (tab != null && tab.getBrowserType() == BrowserController.BrowserType.Chromium) {
                setActionBarVisible(false, false);
            }
        }

        @Subscribe
        public void onInputLockChanged(BooleanFlag flag) {
            // The flag is stored before setButtonsEnabled runs, so the new lock state is applied
            // inside that call.
            inputLocked = flag.enabled;
            setButtonsEnabled(!flag.enabled);
        }

        @Subscribe
        public void onCancelEvent(GestureEvent ev) {
            // Any gesture state other than CANCEL marks feedback as pending, which makes
            // shouldShowActionBar return true, so the hide request that follows turns into a show.
            // On CANCEL the flag clears and the hide proceeds.
            feedbackPending = ev.state != GestureEvent.GestureState.CANCEL;
            setActionBarVisible(false, false);
        }

        @Subscribe
        public void onFavoritesManageEvent(GridEditModeEvent ev) {
            setFavoritesManageMode(ev.flag);
        }

        @Subscribe
        public void onSearchMenuHidden(final SearchMenuEvent event) {
            // Only the hide half is handled here. The menu is set GONE at once, without the
            // slide-out animation.
            if (!event.visible) {
                ViewUtils.setVisibility(searchEngineMenu, GONE);
            }
        }

        @Subscribe
        public void onMenuDismissRequested(MenuDismissEvent ev) {
            // Closes the history menu if it is open; toggling an open menu hides it.
            if (isSuggestionShown()) {
                toggleSearchEngineMenu();
            }
        }

        @Subscribe
        public void onFeedbackStatusChanged(UserFeedbackUtils.UserFeedbackReplyStatusChangedEvent ev) {
            updateMenuIcon();
        }

        @Subscribe
        public void onSettingChanged(SettingChangedEvent ev) {
            if (ev.key.equals("private_mode")) {
                updateMenuIcon();
            }
        }
    }

    /**
     * Wires the three history slots and the more-engines entry to onClick, then fills the slots.
     * The slot ids are the keys onClick switches on.
     */
    private void initSearchEngineMenu() {
        searchEngineMenu = findViewById(R.id.search_engine_menu);
        View historyEngine1 = searchEngineMenu.findViewById(R.id.search_engine_history_1);
        View historyEngine2 = searchEngineMenu.findViewById(R.id.search_engine_history_2);
        View historyEngine3 = searchEngineMenu.findViewById(R.id.search_engine_history_3);
        View moreEngines = searchEngineMenu.findViewById(R.id.more_search_engines);
        historyEngine1.setOnClickListener(this);
        historyEngine2.setOnClickListener(this);
        historyEngine3.setOnClickListener(this);
        moreEngines.setOnClickListener(this);
        refreshSearchEngineHistory();
    }

    private void refreshSearchEngineHistory() {
        List<SearchEngineInfo> recents =
                SearchEngineManager.getInstance().getRecentEngines();
        // With fewer than three recents, the slots' icons and tags stay as they were and the
        // engine mark is hidden.
        hasThreeEngines = recents.size() >= 3;

        if (hasThreeEngines) {
            final Resources res = getResources();
            SearchEngineInfo engine1 = recents.get(0);
            SearchEngineInfo engine2 = recents.get(1);
            SearchEngineInfo engine3 = recents.get(2);
            ImageView historyEngine1 =
                    (ImageView) searchEngineMenu.findViewById(R.id.search_engine_history_1);
            ImageView historyEngine2 =
                    (ImageView) searchEngineMenu.findViewById(R.id.search_engine_history_2);
            ImageView historyEngine3 =
                    (ImageView) searchEngineMenu.findViewById(R.id.search_engine_history_3);
            historyEngine1.setTag(engine1);
            historyEngine1.setImageDrawable(engine1.getIcon(res));
            historyEngine2.setTag(engine2);
            historyEngine2.setImageDrawable(engine2.getIcon(res));
            historyEngine3.setTag(engine3);
            historyEngine3.setImageDrawable(engine3.getIcon(res));
        }

        searchEngineButton.setClickable(hasThreeEngines);

        // The mark beside the engine icon shows only with three engines. applyMode repeats this
        // check in SearchEngine mode.
        final View searchEngineMarkView = searchEngineButton.findViewById(R.id.search_engine_mark);
        ViewUtils.setVisibility(searchEngineMarkView, !hasThreeEngines ? INVISIBLE : VISIBLE);
    }

    /**
     * Reads a float resource and, when a tab manager is set, passes it on together with the bar
     * height converted from pixels to density-independent units. For example, a 168 px bar at
     * density 3 gives 56. Without a tab manager nothing is applied, and setSnapController calls
     * this again later.
     */
    private void updateSnapThreshold() {
        TypedValue outValue = new TypedValue();
        getResources().getValue(
                R.dimen.action_bar_snap_threshold, outValue, true);
        float snapThreshold = outValue.getFloat();
        if (snapController != null) {
            snapController.closeTab(actionBarHeight);
            final float density = getResources().getDisplayMetrics().density;
            snapController.setScrollPosition(
                    actionBarHeight / density, snapThreshold);
        }
    }

    /**
     * Inflates the stub on first use and caches the result. A ViewStub replaces itself when
     * inflated, so looking it up again would find nothing, which leaves the cached field as the
     * only handle.
     */
    public FindInPage getFindInPage() {
        if (findInPage == null) {
            ViewStub findInPageStub = (ViewStub) findViewById(R.id.find_in_page_stub);
            findInPage = (FindInPage) findInPageStub.inflate();
        }
        return findInPage;
    }

    public void setSuggestionHolder(TabMenuView tabMenuView) {
        suggestionHolder = tabMenuView;
    }

    /**
     * Stores the tab manager that most methods query for the current tab, and reapplies the snap
     * threshold to it.
     */
    public void setSnapController(TabManager tabManager) {
        snapController = tabManager;
        updateSnapThreshold();
    }

    /**
     * Layouts the bar can take. viewsForMode, applyMode and the offset methods each switch on
     * these values.
     */
    public enum Mode {
        TabsAndOperaMenu,
        OnlyOmniBar,
        SearchEngine,
        StartPagePlaceHolder
    }

    /**
     * Which strip fills the bar outside the start page: the omnibar or find-in-page.
     */
    public enum OverlayState {
        Go,
        FindInPage
    }

    /**
     * The listener is cleared when the next margin animation ends or is cancelled, so it has to be
     * set just before the animation it should follow.
     */
    public void setHeightListener(HeightListener heightListener) {
        this.heightListener = heightListener;
    }

    /**
     * Ending a running glow first runs its end listener, which hides the glow and clears the
     * field. Only then is a fresh animator loaded, the view made visible, and the inflated
     * animator run on it.
     */
    public void showTabGlow() {
        if (glowAnimator != null) {
            glowAnimator.end();
        }

        glowAnimator =
                AnimatorInflater.loadAnimator(getContext(), R.animator.tab_glow_fade);
        glowAnimator.setTarget(tabGlow);
        glowAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                ViewUtils.setVisibility(tabGlow, INVISIBLE);
                glowAnimator = null;
            }
        });

        tabGlow.setVisibility(View.VISIBLE);
        glowAnimator.start();
    }

    /**
     * The flag is always recorded. In portrait nothing animates, and if the orientation later
     * changes while the mode is on, applyPortrait snaps to the landscape end state.
     */
    private void setFavoritesManageMode(boolean manageMode) {
        favoritesManageMode = manageMode;

        if (portrait) return;

        animateFavoritesBar(manageMode);
    }

    /**
     * Cross-fades the omnibar against the exit button sliding in from above. With show true, the
     * omnibar goes from alpha 1 to 0 and the button from translationY -height to 0. With show
     * false, the omnibar goes from 0 to 1 and the button from 0 to -height. At the end, the hidden
     * one becomes INVISIBLE or GONE.
     */
    private void animateFavoritesBar(final boolean show) {
        final int duration = getResources().getInteger(R.integer.favorites_anim_duration);

        // Clears leftover view animations so the property animations start from the values set
        // here.
        omnibarLayout.clearAnimation();
        exitFavoriteManageButton.clearAnimation();
        float alpha = show ? 1 : 0;
        float translation;

        omnibarLayout.setAlpha(alpha);
        omnibarLayout.animate()
                     .setDuration(duration)
                     .alpha(1 - alpha)
                     .start();

        ViewUtils.setVisibility(exitFavoriteManageButton, VISIBLE);
        translation = show ? -getHeight() : 0;
        exitFavoriteManageButton.setTranslationY(translation);
        exitFavoriteManageButton.animate()
                                .setDuration(duration)
                                .translationY(0 - getHeight() - translation)
                                .setListener(new AnimatorListenerAdapter() {
                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        omnibarLayout.setVisibility(
                                            show ? INVISIBLE : VISIBLE);
                                        ViewUtils.setVisibility(exitFavoriteManageButton,
                                                show ? VISIBLE : GONE);
                                    }
                                })
                                .start();
    }

    /**
     * Swaps the omnibar and find-in-page strips, then re-applies the current mode so the
     * start-page layout and omnibar visibility respect the overlay. findInPage is only assigned by
     * getFindInPage, which must have run before either state is set. Repeating the current state
     * returns early.
     */
    public void setOverlayState(OverlayState overlayState) {
        if (this.overlayState == overlayState) {
            return;
        }

        this.overlayState = overlayState;

        switch (overlayState) {
            case Go:
                omnibarLayout.setVisibility(View.VISIBLE);
                findInPage.setVisibility(View.GONE);
                break;
            case FindInPage:
                omnibarLayout.setVisibility(View.GONE);
                findInPage.setVisibility(View.VISIBLE);
                findInPage.openFind();
                break;
        }

        applyMode(currentMode, portrait);
    }

    /**
     * Lists the views made VISIBLE before animateToMode fades anything. In landscape, OnlyOmniBar
     * keeps the same six views as TabsAndOperaMenu, while portrait OnlyOmniBar keeps only the
     * omnibar layout.
     */
    private View[] viewsForMode(Mode mode) {
        switch (mode) {
            case TabsAndOperaMenu:
                return portrait
                       ? new View[] {tabLayout, operaMenuButton, omnibarLayout}
                       : new View[] {tabLayout,
                               operaMenuButton,
                               backButton,
                               forwardButtonContainer,
                               favoritesButton,
                               omnibarLayout};
            case OnlyOmniBar:
                return !portrait
                       ? new View[] {tabLayout,
                               operaMenuButton,
                               backButton,
                               forwardButtonContainer,
                               favoritesButton,
                               omnibarLayout}
                       : new View[] {omnibarLayout};
            case SearchEngine:
                return new View[] {omnibarLayout, actionButton};
            case StartPagePlaceHolder:
                return new View[] {startPageUrlLayout};
            default:
                return new View[0];
        }
    }

    /**
     * Each control gets the requested state only while input is not locked; during a lock,
     * setButtonsEnabled(true) still disables them all. The navigation buttons are then refreshed
     * from the current tab.
     */
    private void setButtonsEnabled(boolean enable) {
        View[] views = new View[] {
                operaMenuButton, tabButton, urlField, searchEngineButton,
                actionButton, backButton, forwardButtonContainer, favoritesButton,
        };
        for (View view : views)
            view.setEnabled(!inputLocked && enable);
        updateButtonStates();
    }

    private static void setViewsVisibility(View[] views, int visibility) {
        for (View view : views)
            view.setVisibility(visibility);
    }

    /**
     * Builds, but does not start, the transition to mode. Target views are made visible, the
     * omnibar width may animate, and a shared fade from 0 to 1 drives four view lists. Controls
     * stay disabled until setMode calls setButtonsEnabled(true).
     */
    public Animator animateToMode(Mode mode) {
        pendingMode = mode;
        List<View> toFadeIn = new ArrayList<View>();
        List<View> toFadeOut = new ArrayList<View>();
        List<View> toLateFadeIn = new ArrayList<View>();
        List<View> toLateFadeOut = new ArrayList<View>();

        boolean isSearchMode = mode == Mode.SearchEngine;
        // The url bar's own mode switches at once, before any animation runs.
        omniBar.setMode(isSearchMode ? AddressBarView.UrlBarMode.Edit : AddressBarView.UrlBarMode.Browse);

        View[] inViews = viewsForMode(mode);
        setViewsVisibility(inViews, View.VISIBLE);

        List<Animator> animators = new ArrayList<Animator>();

        // transitions for each button during animation
        if (currentMode == Mode.OnlyOmniBar || mode == Mode.OnlyOmniBar) {
            // Width changes only happen when leaving or entering OnlyOmniBar.
            int startWidth = omnibarLayout.getWidth();
            // Deltas are counted in buttons. Landscape OnlyOmniBar to SearchEngine gives a
            // horizontal delta of 0 - 2 = -2 and a vertical delta of 0 - 3 = -3, so the width
            // animator gets 2 and 3 button widths as absolute values. Portrait OnlyOmniBar to
            // TabsAndOperaMenu gives 0 and 2.
            int deltaH = getWidthDelta(true, mode) * buttonWidth;
            int deltaV = getWidthDelta(false, mode) * buttonWidth;
            boolean moveBar = shouldAnimateOmnibar(mode);

            // With both deltas zero, as for portrait OnlyOmniBar to SearchEngine, no width
            // animator is added.
            if (deltaH != 0 || deltaV != 0) {
                Animator widthAnimator = new ViewWidthAnimator(omnibarLayout,
                        startWidth, 0, Math.abs(deltaH), Math.abs(deltaV), moveBar);
                animators.add(widthAnimator);
            }
            switch (mode) {
                case TabsAndOperaMenu:
                case OnlyOmniBar:
                    // The engine button fades out only if it is on screen. The action button is
                    // removed at once, without a fade.
                    if (searchEngineButton.isShown()) {
                        toFadeOut.add(searchEngineButton);
                    }
                    ViewUtils.setVisibility(actionButton, GONE);
                    break;
                case SearchEngine:
                    // The engine button joins the fade-in only while the omnibar is editing a
                    // search.
                    if (omniBar.isSearchEditing()) {
                        toFadeIn.add(searchEngineButton);
                        ViewUtils.setVisibility(searchEngineButton, VISIBLE);
                    }
                    toFadeIn.add(actionButton);
                    break;
            }
        }

        // if any of the specific modes are to animate in/out
        if (mode == Mode.StartPagePlaceHolder) {
            // Entering the start page hands the space from the omnibar to the engine title late in
            // the fade and fades the barcode button in. Leaving the start page does the reverse.
            toLateFadeOut.add(omnibarLayout);
            toLateFadeIn.add(searchEngineTitle);
            toFadeIn.add(barcodeScanButton);
        } else if (currentMode == Mode.StartPagePlaceHolder) {
            if (omniBar.isSearchEditing()) {
                ViewUtils.setVisibility(searchEngineButton, VISIBLE);
            }
            toLateFadeIn.add(omnibarLayout);
            toLateFadeOut.add(searchEngineTitle);
            toFadeOut.add(barcodeScanButton);
        }

        ValueAnimator fadeAnimator = ValueAnimator.ofFloat(0, 1);
        fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float time = (Float) valueAnimator.getAnimatedValue();
                for (View inView : toFadeIn)
                    inView.setAlpha(time);
                for (View outView : toFadeOut)
                    outView.setAlpha(1 - time);
                // The late lists use the last three quarters of the fade for fading in and the
                // first quarter for fading out. At time 0.25, late-in alpha is 0 and late-out is
                // 0; at 0.5, late-in is 1/3; at 1, it is 1.
                float lateTime = time * 4;
                float lateAlpha = Math.max(0, (lateTime - 1) / 3);
                for (View inView : toLateFadeIn)
                    inView.setAlpha(lateAlpha);
                for (View outView : toLateFadeOut)
                    outView.setAlpha(Math.max(0, 1 - lateTime));
            }
        });
        animators.add(fadeAnimator);

        // Controls stay disabled during the transition. applyMode later resets the alphas the fade
        // changed.
        setButtonsEnabled(false);
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        return set;
    }

    /**
     * Commits mode. It restyles for the start page when the mode changes, applies final
     * visibilities and button widths, and re-enables controls. Then it either focuses the url
     * field on a posted runnable for SearchEngine, or closes the engine panel and menu.
     */
    public void setMode(Mode mode) {
        final boolean isSearchMode = mode == Mode.SearchEngine;
        omniBar.setMode(isSearchMode ? AddressBarView.UrlBarMode.Edit : AddressBarView.UrlBarMode.Browse);

        // Styling is only recomputed on a real mode change and only once a tab manager exists,
        // because the current tab is read here.
        if (currentMode != mode && snapController != null) {
            final Tab tab = snapController.getCurrentTab();

            // Because && binds tighter than ||, start-page style applies in two cases. One is
            // StartPagePlaceHolder. The other is SearchEngine on a non-secure pinned tab whose url
            // is not a speed dial farm url, while news mode is off.
            applyStartPageStyle(
                    mode == Mode.StartPagePlaceHolder ||
                            (mode == Mode.SearchEngine &&
                                    !tab.isSecure() && tab.isPinned()) &&
                                    !UrlUtils.isSpeedDialFarmUrl(tab.getUrl())
                                    && !SystemUtil.getMainActivity().isNewsMode());
        }

        currentMode = mode;

        applyMode(currentMode, portrait);
        updateButtonWidths(portrait);
        setButtonsEnabled(true);

        if (currentMode == Mode.SearchEngine) {
            // Focus is moved to a posted runnable so it runs after the visibility changes made
            // above.
            post(new Runnable() {
                @Override
                public void run() {
                    focusSearchField();
                    omniBar.focusUrlField();
                }
            });
        } else {
            hideSearchEnginePanel();
        }
    }

    /**
     * Target offset minus the current mode's offset, both in button counts. For example, landscape
     * TabsAndOperaMenu to SearchEngine on the vertical axis gives 0 - 3 = -3.
     */
    private int getWidthDelta(boolean horizontal, Mode target) {
        int targetRaw = horizontal ? getHorizontalOffset(target) : getVerticalOffset(target);
        int curRaw = horizontal ? getHorizontalOffset(
                currentMode) : getVerticalOffset(currentMode);
        return targetRaw - curRaw;
    }

    /**
     * Decides whether the width animator also moves the omnibar. Every enum value returns from the
     * switch, so Check.fail is reached only for a value outside it.
     */
    private boolean shouldAnimateOmnibar(Mode target) {
        switch (currentMode) {
            case TabsAndOperaMenu:
                return true;
            case OnlyOmniBar:
                return !portrait && target == Mode.SearchEngine;
            case SearchEngine:
                return false;
            case StartPagePlaceHolder:
                return true;
        }

        Check.fail();
        return false;
    }

    /**
     * Button count per mode on this axis. In landscape it is 3 for every mode except SearchEngine;
     * in portrait it is 2 for TabsAndOperaMenu and 0 otherwise. SearchEngine is 0 in both
     * orientations.
     */
    private int getVerticalOffset(Mode target) {
        switch (target) {
            case TabsAndOperaMenu:
                return !portrait ? 3 : 2;
            case OnlyOmniBar:
            case StartPagePlaceHolder:
                return !portrait ? 3 : 0;
        }

        return 0;
    }

    /**
     * 2 in landscape and 0 in portrait for every mode except SearchEngine, which is 0 in both.
     */
    private int getHorizontalOffset(Mode target) {
        switch (target) {
            case TabsAndOperaMenu:
            case OnlyOmniBar:
            case StartPagePlaceHolder:
                return portrait ? 0 : 2;
        }

        return 0;
    }

    // apply final view states
    private void applyMode(Mode mode, boolean isPortrait) {
        // Sets every view's end state for mode with no animation, so it also undoes partial fades
        // left by animateToMode. In the non-search modes, portrait makes back, forward and
        // favorites GONE and landscape shows them. SearchEngine mode leaves the url field's
        // interactivity as it is.
        if (mode != Mode.SearchEngine) {
            setSearchFieldInteractive(true);
        }
        final int finalVisibility = isPortrait ? View.GONE : View.VISIBLE;

        switch (mode) {
            case TabsAndOperaMenu:
                ViewUtils.setVisibility(searchEngineButton, View.GONE);
                ViewUtils.setVisibility(actionButton, View.GONE);
                ViewUtils.setVisibility(tabLayout, View.VISIBLE);
                ViewUtils.setVisibility(operaMenuButton, View.VISIBLE);

                ViewUtils.setVisibility(backButton, finalVisibility);
                ViewUtils.setVisibility(forwardButtonContainer, finalVisibility);
                ViewUtils.setVisibility(favoritesButton, finalVisibility);
                break;
            case OnlyOmniBar:
            case StartPagePlaceHolder:
                // skip showing actionButton
                ViewUtils.setVisibility(searchEngineButton, View.GONE);
                ViewUtils.setVisibility(actionButton, View.GONE);
                ViewUtils.setVisibility(tabLayout, finalVisibility);
                ViewUtils.setVisibility(operaMenuButton, finalVisibility);

                ViewUtils.setVisibility(backButton, finalVisibility);
                ViewUtils.setVisibility(forwardButtonContainer, finalVisibility);
                ViewUtils.setVisibility(favoritesButton, finalVisibility);
                break;
            case SearchEngine:
                // show searchEngine mark only if we have three engines:
                final View searchEngineMarkView = findViewById(R.id.search_engine_mark);
                ViewUtils.setVisibility(searchEngineMarkView, hasThreeEngines ? VISIBLE : INVISIBLE);

                ViewUtils.setVisibility(actionButton, View.VISIBLE);
                ViewUtils.setVisibility(tabLayout, View.GONE);
                ViewUtils.setVisibility(operaMenuButton, View.GONE);

                ViewUtils.setVisibility(backButton, View.GONE);
                ViewUtils.setVisibility(forwardButtonContainer, View.GONE);
                ViewUtils.setVisibility(favoritesButton, View.GONE);
                break;
        }

        final boolean isStartPage = mode == Mode.StartPagePlaceHolder;
        final boolean isFindInPage = overlayState == OverlayState.FindInPage;

        // The title and barcode button are reset to full alpha and made visible every time. Their
        // parent startPageUrlLayout alone decides whether they appear.
        searchEngineTitle.setAlpha(1);
        ViewUtils.setVisibility(searchEngineTitle, View.VISIBLE);

        barcodeScanButton.setAlpha(1);
        ViewUtils.setVisibility(barcodeScanButton, View.VISIBLE);

        ViewUtils.setVisibility(startPageUrlLayout,
                isStartPage && !isFindInPage ? View.VISIBLE : View.GONE);

        omnibarLayout.setAlpha(1);

        // Read as isStartPage || isFindInPage || (favoritesManageMode && !isPortrait). The omnibar
        // hides on the start page, under find-in-page, and during landscape favorites management.
        ViewUtils.setVisibility(omnibarLayout, isStartPage || isFindInPage ||
                        favoritesManageMode && !isPortrait
                        ? View.GONE
                        : View.VISIBLE);

        requestLayout();
    }

    /**
     * Switches backgrounds, paddings and margins between start-page and web-page resources. It
     * returns at once when the style is unchanged. Otherwise it also posts a HeaderScrollEvent of
     * 0 for the start page or 1 for a web page, and asks the main activity to refresh the status
     * bar color.
     */
    private void applyStartPageStyle(boolean enabled) {
        final Resources res = getResources();
        if (startPageStyle == enabled) return;

        startPageStyle = enabled;
        int backgroundResId =
                startPageStyle ? R.drawable.start_page_action_bar_bg : R.drawable.actionbar_bg;
        ViewUtils.setBackground(actionButton, startPageStyle ? null : res.getDrawable(
                R.drawable.button_background));
        ViewUtils.setBackground(searchEngineButton, startPageStyle ? null : res.getDrawable(
                R.drawable.button_background));
        searchEngineButton.setPadding(
                res.getDimensionPixelSize(startPageStyle ? R.dimen
                                .action_bar_search_engine_button_padding_left_start_page
                        : R.dimen.action_bar_search_engine_button_padding_left_web_page), 0, 0, 0);
        findViewById(R.id.url_icon).setPadding(
                res.getDimensionPixelSize(!startPageStyle ? R.dimen
                                .action_bar_search_engine_button_padding_left_web_page
                        : R.dimen.action_bar_search_engine_button_padding_left_start_page), 0, 0,
                0);

        LayoutParams searchEngineMarkLayout =
                (LayoutParams) findViewById(R.id.search_engine_mark).getLayoutParams();
        searchEngineMarkLayout.bottomMargin = res.getDimensionPixelSize(startPageStyle ?
                R.dimen.search_engine_mark_bottom_margin_startpage
                : R.dimen.search_engine_mark_bottom_margin_web_page);

        if (searchEngineNotification != null) {
            ((LayoutParams) searchEngineNotification.getLayoutParams()).topMargin =
                    res.getDimensionPixelSize(startPageStyle ? R.dimen
                            .search_engine_notification_top_margin_startpage : R.dimen
                            .search_engine_notification_top_margin_web_page);
            ((LayoutParams) searchEngineNotification.getLayoutParams()).rightMargin =
                    res.getDimensionPixelSize(startPageStyle ? R.dimen
                            .search_engine_notification_right_margin_startpage : R.dimen
                            .search_engine_notification_right_margin_web_page);
        }

        View moreEngines = searchEngineMenu.findViewById(R.id.more_search_engines);
        ViewUtils.setBackground(moreEngines,
                startPageStyle ? null : res.getDrawable(R.drawable.button_background));
        ((LinearLayout.LayoutParams) moreEngines.getLayoutParams()).leftMargin =
                res.getDimensionPixelSize(startPageStyle ? R.dimen
                        .search_engine_more_button_left_margin_startpage : R.dimen
                        .search_engine_more_button_left_margin_web_page);
        ((LinearLayout.LayoutParams) moreEngines.getLayoutParams()).rightMargin =
                res.getDimensionPixelSize(startPageStyle ? R.dimen
                        .search_engine_more_button_right_margin_startpage : R.dimen
                        .search_engine_more_button_right_margin_web_page);

        leftStateButton.getLayoutParams().width =
                res.getDimensionPixelSize(
                    startPageStyle ? R.dimen.action_bar_left_button_width_start_page
                                   : R.dimen.action_bar_left_button_width_web_page);

        ViewUtils.setBackground(favoritesButton,
                startPageStyle ? null : res.getDrawable(R.drawable.button_background));

        actionButton.setPadding(
                res.getDimensionPixelSize(startPageStyle ? R.dimen
                        .action_bar_action_button_width_start_page_left_padding : R.dimen
                        .action_bar_action_button_width_web_page_left_padding),
                0,
                res.getDimensionPixelSize(startPageStyle ? R.dimen
                        .action_bar_action_button_width_start_page_right_padding : R.dimen
                        .action_bar_action_button_width_web_page_right_padding),
                0);

        // Only the start-page style gets top padding on the omnibar layout.
        omnibarLayout.setPadding(0,
                enabled ? res.getDimensionPixelSize(R.dimen.omnibar_top_padding) : 0, 0, 0);

        setBackgroundResource(backgroundResId);
        // Padding is reset after the background is set, because setting a drawable background can
        // apply that drawable's own padding.
        setPadding(0, 0, 0, 0);

        EventDispatcher.post(new HeaderScrollEvent(enabled ? 0.0F : 1.0F, false, true));

        SystemUtil.getMainActivity().updateStatusBarColor();
    }

    public boolean isStartPageStyle() {
        return startPageStyle;
    }

    public void setSearchEngineIcon(Drawable icon) {
        searchEngineIcon.setImageDrawable(icon);
    }

    /**
     * Ends any preload fade first so the button sits at full alpha. snapController is dereferenced
     * for every click, so setSnapController must have run before the bar receives clicks.
     */
    @Override
    public void onClick(View view) {
        if (preloadButton.isEnabled() && preloadAnimator != null) {
            preloadAnimator.end();
        }
        final int id = view.getId();
        final Tab tab = snapController.getCurrentTab();
        switch (id) {
            case R.id.action_bar_forward_button:
                EventDispatcher.post(new HistoryNavigation(HistoryNavigation.Direction.FORWARD));
                break;
            case R.id.action_bar_stop_button:
                tab.stopLoading();
                EventDispatcher.post(new StopEvent(false));
                break;
            // Preload posts the same forward history navigation as the forward button.
            case R.id.action_bar_preload_button:
                EventDispatcher.post(new HistoryNavigation(HistoryNavigation.Direction.FORWARD));
                break;
            case R.id.action_bar_back_button:
                EventDispatcher.post(new HistoryNavigation(HistoryNavigation.Direction.BACK));
                break;
            // Reached only while setSearchFieldInteractive(true) makes the url field act as a
            // button.
            case R.id.url_field:
                showSuggestions();
                break;
            case R.id.start_page_url_layout:
                EventLogger.logName(EventLogger.Scope.UI, EventLogger.Name.STARTPAGE_ACTION_BAR);
                showSuggestions();
                break;
            case R.id.tab_button:
                EventDispatcher.post(new NewTabEvent());
                EventLogger.logId(EventLogger.Scope.UI, id);
                break;
            case R.id.action_bar_favorites_button:
                // The event carries the tab's position, and then the tab's progress is set to 1.
                EventDispatcher.post(new FavoritesEvent(tab.getPosition()));
                tab.setProgress(1);
                break;
            case R.id.action_bar_start_page_barcode_scan_button:
                EventDispatcher.post(new BarcodeScanEvent(true));
                break;
            case R.id.search_engine_button:
                toggleSearchEngineMenu();
                // remove notification if it is present
                if (searchEngineNotification != null && searchEngineNotification.isShown()) {
                    // Clearing is permanent: the view reference is dropped and the setting stored
                    // as false, so later inflations never look it up again.
                    searchEngineNotification.setVisibility(View.GONE);
                    searchEngineNotification = null;
                    SettingsManager.getInstance().setBoolean("search_engine_notification", false);
                }
                break;
            case R.id.search_engine_history_1:
            case R.id.search_engine_history_2:
            case R.id.search_engine_history_3:
                // The tag is the SearchEngineInfo stored by refreshSearchEngineHistory. A slot
                // that was never filled has no tag and only toggles the menu.
                SearchEngineInfo engine = (SearchEngineInfo) view.getTag();
                if (engine != null) {
                    SearchEngineManager.getInstance().setCurrentEngine(engine, Location.OMNI_BAR);
                }
                toggleSearchEngineMenu();
                break;
            case R.id.more_search_engines:
                showSearchEnginePanel();
                break;
            case R.id.opera_menu_button:
                EventDispatcher.post(new MenuOpenEvent());
                break;
            case R.id.exit_favorite_manage_mode:
                EventDispatcher.post(new GridEditModeEvent(false));
                break;
        }
    }

    /**
     * True only when the history menu and all its ancestors are visible.
     */
    public boolean isSuggestionShown() {
        return searchEngineMenu != null && searchEngineMenu.isShown();
    }

    /**
     * The direction comes from whether the menu is shown right now. The menu is made visible first
     * so a slide-out can be drawn, and only at the animation's end is it set to its final
     * visibility. The action button and the engine mark take the opposite state.
     */
    private void toggleSearchEngineMenu() {
        if (searchEngineMenu != null) {
            final boolean showing = !searchEngineMenu.isShown();
            ViewUtils.setVisibility(actionButton, showing
                                                ? View.GONE
                                                : View.VISIBLE);
            searchEngineMenu.setVisibility(View.VISIBLE);
            Animation menuAnimation =
                    AnimationUtils.loadAnimation(getContext(), showing
                                    ? R.animator.search_engine_menu_slide_fade_in
                                    : R.animator.search_engine_menu_slide_fade_out);

            menuAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    searchEngineMenu.setVisibility(showing ? View.VISIBLE : View.GONE);
                    final View searchEngineMarkView =
                            findViewById(R.id.search_engine_mark);
                    searchEngineMarkView.setVisibility(showing ? View.GONE : View.VISIBLE);
                }
            });

            // Clearing a running animation first means a toggle in the middle of a slide starts
            // fresh in the new direction.
            searchEngineMenu.clearAnimation();
            searchEngineMenu.startAnimation(menuAnimation);
        }
    }

    /**
     * Builds a full-width popup with a paged engine list when none is open; a call while one is
     * open does nothing. Picking an engine makes it current for OMNI_BAR and closes the panel and
     * the menu.
     */
    private void showSearchEnginePanel() {
        if (searchEnginePopup == null) {
            View popupView = View.inflate(getContext(), R.layout.search_engine_panel, null);

            final SearchEnginePanelViewPager pager =
                    (SearchEnginePanelViewPager) popupView.findViewById(R.id.view_pager);
            pager.setAdapter(
                    new SearchEnginePagerAdapter(pager,
                            new SearchEnginePagerAdapter.OnEngineSelectedListener() {
                                @Override
                                public void onEngineSelected(SearchEngineInfo info) {
                                    SearchEngineManager.getInstance().setCurrentEngine(info, Location.OMNI_BAR);
                                    hideSearchEnginePanel();
                                }
                            }));

            ((CustomViewPagerIndicator) popupView.findViewById(R.id.view_pager_indicator))
                    .setPageSource(pager);

            searchEnginePopup = new PopupWindow(popupView, LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT);
            // The popup's window layout type is set through reflection.
            ReflectUtils.invokeMethod(
                    searchEnginePopup, "setWindowLayoutType", new Class[]{
                            int.class}, 1002);
            searchEnginePopup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
            searchEnginePopup.setAnimationStyle(R.style.SearchEnginePanelPopupAnimation);
            searchEnginePopup.setBackgroundDrawable(new ColorDrawable(0));
            searchEnginePopup.setFocusable(true);
            // On dismiss, the adapter is unregistered and the field cleared, so the next call
            // builds a new popup.
            searchEnginePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    ((SearchEnginePagerAdapter) pager.getAdapter()).unregister();
                    searchEnginePopup = null;
                }
            });

            // Anchored to the main activity's main_ui view at offset 0,0.
            searchEnginePopup.showAtLocation(
                    (View) SystemUtil.getMainActivity().findViewById(R.id.main_ui), Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Dismissing triggers the listener that clears searchEnginePopup. The history menu is closed
     * too if it is shown.
     */
    private void hideSearchEnginePanel() {
        if (searchEnginePopup != null) {
            searchEnginePopup.dismiss();
        }
        if (isSuggestionShown()) {
            toggleSearchEngineMenu();
        }
    }

    public void showSuggestions() {
        showSuggestionsWithFocus(false, false);
    }

    /**
     * Opens the suggestion view without the clipboard menu, optionally clearing a non-empty url
     * field.
     */
    public void showSuggestionsFocus(boolean clearUrlField) {
        showSuggestionsWithFocus(false, clearUrlField);
    }

    /**
     * Runs after the activity's suggestion view animation. It shows the bar fully, makes the url
     * field editable, switches to SearchEngine mode, then optionally opens the clipboard menu or
     * clears the field. The context is cast directly, so it must be the main activity class.
     */
    private void showSuggestionsWithFocus(final boolean openClipboardPopup,
            final boolean clearUrlField) {
        OperaMainActivity activity = (OperaMainActivity) getContext();
        activity.showSuggestionViewAnimation(true, true, new Runnable() {
            @Override
            public void run() {
                moveToMargin(actionBarHeight);
                setSearchFieldInteractive(false);
                setMode(Mode.SearchEngine);
                if (openClipboardPopup) {
                    omniBar.showClipboardMenu();
                }

                if (clearUrlField && !omniBar.isUrlEmpty()) {
                    omniBar.clearUrlField();
                }
            }
        });
    }

    /**
     * The field is made focusable here before requestFocus, because
     * setSearchFieldInteractive(true) turns focus off.
     */
    private void focusSearchField() {
        omniBar.getUrlField().setFocusable(true);
        omniBar.getUrlField().setFocusableInTouchMode(true);
        omniBar.getUrlField().requestFocus();
    }

    /**
     * true makes the field an unfocusable tap target routed to onClick's url_field case. false
     * removes the click listener and lets the field take focus and typing.
     */
    private void setSearchFieldInteractive(boolean asButton) {
        final AddressBarView omniBar = this.omniBar;
        omniBar.getUrlField().setOnClickListener(asButton ? this : null);
        omniBar.getUrlField().setFocusable(!asButton);
        omniBar.getUrlField().setFocusableInTouchMode(!asButton);
    }

    /**
     * SearchEngineManager callback: shows the active OMNI_BAR engine's icon and rebuilds the
     * history slots.
     */
    @Override
    public void onChanged() {
        setSearchEngineIcon(SearchEngineManager.getProvider(Location.OMNI_BAR)
                .getActiveSearchEngine().getIcon(getResources()));
        refreshSearchEngineHistory();
    }

    /**
     * Limits change notifications to those whose location intersects OMNI_BAR.
     */
    @Override
    public boolean appliesTo(Location flags) {
        return flags.intersects(Location.OMNI_BAR);
    }

    /**
     * The context is cast to Activity, so it must be one.
     */
    private boolean isUrlFieldFocused() {
        View focusedView = ((Activity) getContext()).getCurrentFocus();
        return focusedView != null && focusedView.getId() == R.id.url_field;
    }

    private boolean isFeedbackPending() {
        return feedbackPending;
    }

    /**
     * True when the bar must stay: a secure tab, a tab with a navigation state, a focused url
     * field, pending gesture feedback, or a Chromium tab with the suggestion holder visible.
     * Whenever this holds, hide requests are turned into show requests.
     */
    public boolean shouldShowActionBar(Tab tab) {
        if (tab.isSecure() || tab.getNavigationState() != null)
            return true;

        if (isUrlFieldFocused())
            return true;

        if (isFeedbackPending())
            return true;

        if (isChromiumEngine() && suggestionHolder != null &&
                suggestionHolder.getView().getVisibility() == View.VISIBLE)
            return true;

        return false;
    }

    private boolean isChromiumEngine() {
        Tab tab = snapController != null ? snapController.getCurrentTab() : null;
        return tab != null && tab.getBrowserType() == BrowserController.BrowserType.Chromium;
    }

    /**
     * Does nothing without a current tab.
     */
    private void updateButtonStates() {
        Tab tab = snapController != null ? snapController.getCurrentTab() : null;
        if (tab == null) {
            return;
        }

        boolean secureConnection = tab.isSecure();

        backButton.setEnabled(tab.canGoBack());

        // the stop button replaces forward and preload only for a secure tab
        // whose thumbnail url is set and is not an Opera UI url
        if (!secureConnection || TextUtils.isEmpty(tab.getThumbnailUrl()) ||
                UrlUtils.isOperaUi(tab.getThumbnailUrl())) {

            stopButton.setEnabled(false);
            stopButton.setVisibility(View.INVISIBLE);


            // Forward follows canGoForward. Preload takes forward's place only when the tab cannot
            // go forward and is private. So a private tab at the end of its history shows preload,
            // and a normal one shows neither.
            forwardButton.setEnabled(tab.canGoForward());
            forwardButton.setVisibility(View.VISIBLE);

            preloadButton.setEnabled(!tab.canGoForward() &&
                            tab.isPrivate());
            ViewUtils.setVisibility(
                    preloadButton, !tab.canGoForward() && tab.isPrivate() ? View.VISIBLE : View
                            .INVISIBLE);
        } else {

            // Stop replaces both. The other slots are kept INVISIBLE, so they still take their
            // space and the layout does not shift.
            forwardButton.setEnabled(false);
            forwardButton.setVisibility(View.INVISIBLE);

            preloadButton.setEnabled(false);
            ViewUtils.setVisibility(preloadButton, View.INVISIBLE);


            stopButton.setEnabled(true);
            stopButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * For Chromium tabs the request becomes a toolbar visibility on the tab, and a show with
     * immediate wins outright. Otherwise shouldShowActionBar decides whether to keep the bar, and
     * a hide uses ALWAYS_HIDE for closable tabs and a scroll-in variant for the rest. Other tabs
     * go through setVisibleOrScroll, with show as its animated flag.
     */
    public void setActionBarVisible(boolean show, boolean immediate) {
        if (isChromiumEngine()) {
            Tab tab = snapController.getCurrentTab();
            if (show && immediate) {
                tab.setToolbarVisibility(Tab.ToolbarVisibility.SHOW_IMMEDIATELY, false);
                return;
            }
            if (shouldShowActionBar(tab)) {
                // With a navigation state, the bar is shown by moving the margin directly rather
                // than through the tab.
                if (tab.getNavigationState() != null) {
                    moveToMargin(actionBarHeight);
                } else {
                    tab.setToolbarVisibility(Tab.ToolbarVisibility.ALWAYS_SHOW, true);
                }
            } else {
                if (tab.isClosable()) {
                    tab.setToolbarVisibility(Tab.ToolbarVisibility.ALWAYS_HIDE, true);
                } else {
                    if (immediate) {
                        tab.setToolbarVisibility(Tab.ToolbarVisibility.SCROLL_IN_DEFAULT_SHOW, true);
                    } else {
                        tab.setToolbarVisibility(Tab.ToolbarVisibility.SCROLL_IN, true);
                    }
                }
            }
        } else {
            setVisibleOrScroll(0, show);
        }
    }

    /**
     * With animated true, the bar jumps to full height through moveToMargin; with false, it
     * animates there through setVisibleWithCallback. With delta 0, as setActionBarVisible passes,
     * the hide branch asks for the current height, so moveToMargin returns without any change.
     */
    private void setVisibleOrScroll(int delta, boolean animated) {
        Tab tab = snapController != null ? snapController.getCurrentTab() : null;
        if (isNullOrHidden(tab))
            return;

        if (shouldShowActionBar(tab)) {
            if (animated) {
                moveToMargin(actionBarHeight);
            } else {
                setVisibleWithCallback(true, null);
            }
        } else {
            moveToMargin(getCurrentTopMargin() - delta);
        }
    }

    /**
     * A closable tab counts as hidden, and callers skip all visibility work for it.
     */
    private boolean isNullOrHidden(Tab tab) {
        return tab == null || tab.isClosable();
    }

    public void showBar() {
        moveToMargin(actionBarHeight);
    }

    /**
     * Skips the layout request when the margin is unchanged.
     */
    private void setTopMargin(View view, LayoutParams params, int margin) {
        if (params.topMargin != margin) {
            params.topMargin = margin;
            view.setLayoutParams(params);
            view.requestLayout();
        }
    }

    /**
     * Converts a visible height into a parent margin. An offset of 40 on a 56 px bar gives a
     * margin of -16, and the progress bar's top margin becomes 40.
     */
    private void setTopOffset(int offset) {
        int newTopMargin = offset - actionBarHeight;
        setTopMargin(animatedParent, parentLayoutParams, newTopMargin);
        setTopMargin(loadingProgressBar,
                (LayoutParams) loadingProgressBar.getLayoutParams(), Math.max(offset, 0));
    }

    /**
     * Instant move in visible-height units, from 0 to actionBarHeight. The early return compares
     * the unclamped offset, so -5 with a hidden bar still reaches setTopOffset; that clamps to 0,
     * changes no margin, and only the event is posted.
     */
    private void moveToMargin(int offset) {
        if (marginAnimation.isRunning()) {
            marginAnimation.cancel();
        }

        int currentMargin = getCurrentTopMargin();
        if (offset == currentMargin) {
            return;
        }

        setTopOffset(MathUtils.clampInt(0, offset, actionBarHeight));

        EventDispatcher.post(new ActionBarEvent());
    }

    /**
     * Animated move in parent-margin units, from -actionBarHeight when hidden to 0 when shown, the
     * opposite convention to moveToMargin. If the bar is already at the target or an animation is
     * running, nothing starts and the callback runs at once. Otherwise the callback becomes
     * pendingAction for the end of the animation.
     */
    private void animateToMargin(int offset, final Runnable callback) {
        int indent = offset;
        indent = MathUtils.clampInt(-actionBarHeight, indent, 0);

        if (indent != parentLayoutParams.topMargin && !marginAnimation.isRunning()) {
            pendingAction = callback;
            marginAnimation.setRange(parentLayoutParams.topMargin, indent);
            marginAnimation.start();
        } else {
            if (callback != null)
                callback.run();
        }
    }

    /**
     * Instant show or hide, and Chromium tabs also get ALWAYS_SHOW or ALWAYS_HIDE. The callback is
     * posted rather than run, so it comes after the margin change.
     */
    private void setBarVisible(final boolean visible, Runnable callback) {
        Tab tab = snapController.getCurrentTab();
        if (tab.getBrowserType() == BrowserController.BrowserType.Chromium) {
            tab.setToolbarVisibility(visible ?
                    Tab.ToolbarVisibility.ALWAYS_SHOW : Tab.ToolbarVisibility.ALWAYS_HIDE, false);
        }
        moveToMargin(visible ? actionBarHeight : 0);
        if (callback != null)
            post(callback);
    }

    /**
     * Start-page urls move instantly unless the main activity is showing its waiting placeholder.
     * Other pages animate, with the direction recorded in pendingShow. margin is in parent-margin
     * units: 0 is shown and -actionBarHeight is hidden.
     */
    private void setVisibleWithCallback(final boolean visible, Runnable callback) {
        final int margin = visible ? 0 : -actionBarHeight;

        String url = snapController.getCurrentTab().getUrl();
        if (UrlUtils.isStartpageUrl(url) && !SystemUtil.getMainActivity().isWaitingPlaceholderShown()) {
            setBarVisible(visible, callback);
        } else {
            pendingShow = visible;
            animateToMargin(margin, callback);
        }
    }

    /**
     * Records the orientation and picks the button width for later animations. During favorites
     * management it applies animateFavoritesBar's end state at once: in landscape the omnibar is
     * INVISIBLE and the exit button VISIBLE, and in portrait the omnibar is visible and the exit
     * button GONE.
     */
    private void applyPortrait(boolean isPortrait) {
        portrait = isPortrait;
        buttonWidth = portrait ? portraitButtonWidth : landscapeButtonWidth;

        if (favoritesManageMode) {
            final boolean isLandscape = !portrait;
            exitFavoriteManageButton.setTranslationY(0);
            ViewUtils.setVisibility(omnibarLayout,
                    isLandscape ? INVISIBLE : VISIBLE);
            ViewUtils.setVisibility(exitFavoriteManageButton,
                    isLandscape ? VISIBLE : GONE);
        }
    }

    /**
     * Applies the orientation's width to each of the five widthViews and requests layout.
     */
    private void updateButtonWidths(boolean animate) {
        int w = portrait ? portraitButtonWidth : landscapeButtonWidth;
        for (View view : widthViews) {
            view.getLayoutParams().width = w;
            view.requestLayout();
        }
    }

    /**
     * Keeps the bar shown when shouldShowActionBar holds, even if visible is false. With no tab or
     * a closable one, it returns without running the callback.
     */
    public void requestVisibility(final boolean visible, final Runnable callback) {
        final Tab tab = snapController != null ? snapController.getCurrentTab() : null;
        if (isNullOrHidden(tab))
            return;

        setVisibleAnimated(shouldShowActionBar(tab) || visible, false, callback);
    }

    /**
     * A request in the direction already animating only swaps in the new callback, and the
     * previous callback is dropped. An opposite request ends the running animation first. Chromium
     * tabs get ALWAYS_SHOW, ALWAYS_HIDE for a back gesture, or SCROLL_IN, and the callback runs
     * 150 ms later.
     */
    public void setVisibleAnimated(final boolean visible, boolean hasBackGesture,
            final Runnable callback) {
        if (marginAnimation.isRunning()) {
            if (pendingShow == visible) {
                pendingAction = callback;
                return;
            }

            marginAnimation.end();
        }

        if (isChromiumEngine()) {
            Tab.ToolbarVisibility vis =
                    visible ? Tab.ToolbarVisibility.ALWAYS_SHOW
                            : hasBackGesture ? Tab.ToolbarVisibility.ALWAYS_HIDE : Tab.ToolbarVisibility.SCROLL_IN;
            snapController.getCurrentTab().setToolbarVisibility(vis, true);
            final int gesturesFinishDelay = 150;
            postDelayed(callback, gesturesFinishDelay);
        } else {
            setVisibleWithCallback(visible, callback);
        }
    }

    /**
     * Ignores repeats. A change updates only portrait, the button width and the favorites-manage
     * layout; it does not reapply the mode.
     */
    public void setPortrait(boolean isPortrait) {
        if (portrait == isPortrait) {
            return;
        }

        applyPortrait(isPortrait);
    }

    public Mode getCurrentMode() {
        return currentMode;
    }
}
