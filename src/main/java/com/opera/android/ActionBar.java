/*
 * Hosts the address bar (omniBar) with tab, menu and search-engine buttons, and moves between
 * three button layouts by animating the omnibar's width. It also slides the bar in and out as
 * pages scroll by changing the parent's top margin. switchMode works out a target width from how
 * many buttons each mode shows and builds a ViewWidthAnimator. It then runs or posts a
 * ModeChangeRunnable, and this class's animation callbacks swap the buttons and commit pendingMode
 * into currentMode. For Chromium tabs the scroll behaviour is handed to the tab as a ScrollMode;
 * for other tabs updateScrollOffset, slideBar and setBarOffset keep the parent margin, progress
 * bar margin, shadow alpha and the scroll controller's viewport offset in step. onFinishInflate
 * must run before the other methods because it sets omniBar, tabGlow and actionBarHeight, and
 * setTabManager passes that height on, so it belongs after inflation.
 */
package com.opera.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.view.ViewHelper;
import com.opera.android.browser.BrowserType;
import com.opera.android.browser.ScrollController;
import com.opera.android.browser.ScrollMode;
import com.opera.android.browser.TabManager;
import com.opera.android.browser.WebTab;
import com.opera.android.custom_views.PrivateStateButton;
import com.opera.android.search.SearchEngineListener;
import com.opera.android.search.SearchEngineManager;
import com.opera.android.utilities.ViewAnimator;
import com.opera.android.utilities.ViewWidthAnimator;
import com.drarino.browser.R;

public class ActionBar extends FrameLayout
        implements View.OnClickListener, Animation.AnimationListener, SearchEngineListener {
    
    /**
     * Mode whose buttons are committed; it starts as tabs plus menu and is replaced in
     * onAnimationStart, not when the animation ends.
     */
    protected ActionBarMode currentMode = ActionBarMode.TabsAndOperaMenu;
    /**
     * Target of the width animation being set up; null when none is waiting, and cleared once
     * onAnimationStart copies it into currentMode.
     */
    protected ActionBarMode pendingMode;
    /**
     * Task created by switchMode to start the width animation; while it is non-null switchMode
     * treats a change as scheduled and cancels it before starting another.
     */
    Runnable pendingRunnable;

    /**
     * Margin animator for the bar's parent; while non-null, slideBar will not start a second
     * slide.
     */
    com.opera.android.utilities.ViewAnimator slideAnimator;
    private BottomNavigationBar bottomNavigationBar;
    /**
     * Moves the loading progress bar's top margin along with each slide so it stays under the bar.
     */
    com.opera.android.utilities.ViewAnimator progressAnimator;

    /**
     * Current omnibar width animation; switchMode reads its current width so an interrupted change
     * continues from where the bar is instead of jumping.
     */
    com.opera.android.utilities.ViewWidthAnimator widthAnimator;

    /**
     * Full bar height in pixels, read in onFinishInflate; visible offsets and top margins are
     * measured against it.
     */
    int actionBarHeight;
    boolean scrolledAway;

    View tabGlow;

    protected OmniBar omniBar;
    private TabMenu tabMenu;
    private OperaMenu operaMenu;
    private OmniBarMode omniBarMode;

    private boolean privateMode;
    /**
     * Search button background captured at inflation so setPrivateMode can put it back when
     * private mode ends.
     */
    private Drawable searchEngineButtonBackground;
    /**
     * Extra drawable state merged in by onCreateDrawableState while private mode is on.
     */
    private static final int[] PRIVATE_STATE_SET = { R.attr.private_mode };

    com.opera.android.browser.TabManager tabManager;

    public ActionBar(Context context) {
        super(context);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Dereferences the active tab, so setTabManager must have been called and a tab must exist.
     */
    final boolean isChromiumTab() {
        return tabManager.getActiveTab().getType() == BrowserType.Chromium;
    }

    private boolean hasBottomNavigation() {
        return bottomNavigationBar != null && bottomNavigationBar.isActive();
    }

    /**
     * Signed change in visible buttons from the current mode; for example, TabsAndOperaMenu (2) to
     * OnlyOmniBar (0) gives -2, which makes switchMode widen the omnibar by two button widths.
     */
    private int getModeOffset(ActionBarMode mode) {
        assert mode != currentMode;
        return getModeWeight(mode) - getModeWeight(currentMode);
    }

    /**
     * Weight equals the number of buttons a mode shows: tab and menu give 2, the search button
     * gives 1, none gives 0; any other value falls through to 0.
     */
    private int getModeWeight(ActionBarMode mode) {
        switch (mode) {
            case OnlyOmniBar:
                return 0;

            case SearchEngine:
                return 1;

            case TabsAndOperaMenu:
                return 2;

            default:
                break;
        }
        assert false : "should never be reached";
        return 0;
    }

    /**
     * Restores tap-to-search on the URL field before queuing ShowDelayedTask to run on the main
     * thread.
     */
    public void onShowDelayed() {
        setUrlFieldClickable(true);

        MessageBus.runOn(new ShowDelayedTask(this), ExecutionThread.Main);
    }

    /**
     * Applies a mode's button visibilities at once, with no animation.
     */
    protected void setButtonSet(ActionBarMode mode) {
        View operaMenuButton = findViewById(R.id.opera_menu_button);
        View tabSearchContainer = findViewById(R.id.tab_search_container);
        View tabButton = tabSearchContainer.findViewById(R.id.tab_layout);
        View searchButton = tabSearchContainer.findViewById(R.id.search_engine_button);

        // Outside search mode the URL field gets its click listener back and stops being
        // focusable, so a tap opens search instead of placing a cursor.
        if (mode != ActionBarMode.SearchEngine) {
            setUrlFieldClickable(true);
        }

        switch (mode) {
            case TabsAndOperaMenu:
                tabSearchContainer.setVisibility(View.VISIBLE);
                tabButton.setVisibility(View.VISIBLE);
                operaMenuButton.setVisibility(View.VISIBLE);
                searchButton.setVisibility(View.GONE);
                break;

            case SearchEngine:
                tabSearchContainer.setVisibility(View.VISIBLE);
                tabButton.setVisibility(View.GONE);
                operaMenuButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.VISIBLE);
                break;

            case OnlyOmniBar:
                tabSearchContainer.setVisibility(View.GONE);
                tabButton.setVisibility(View.GONE);
                operaMenuButton.setVisibility(View.GONE);
                searchButton.setVisibility(View.GONE);

                setUrlFieldClickable(true);
                break;

            default:
                assert false : "should never happen";
                break;
        }

        // Showing and hiding with GONE changes the row's sizes, so the layout must be measured
        // again.
        requestLayout();
    }

    public void switchMode(ActionBarMode mode) {
        // A change is still waiting for its delay: if it targets the same mode there is nothing to
        // do; otherwise the posted task is removed and its state dropped.
        if (this.pendingRunnable != null) {
            assert this.widthAnimator != null;
            assert this.pendingMode != null;
            if (mode == this.pendingMode) {
                return;
            }
            removeCallbacks(this.pendingRunnable);
            this.pendingRunnable = null;
            this.widthAnimator = null;
            this.pendingMode = null;
        }

        if (mode == this.currentMode)
            return;

        // Before the first layout the omnibar has no width to animate from, so the buttons for the
        // new mode are set directly.
        if (this.omniBar.getWidth() <= 0) {
            this.currentMode = mode;
            setButtonSet(mode);
            return;
        }
        Resources resources = getContext().getResources();

        int duration_ms;
        int toWidth;
        int fromWidth;

        // Cancelling a running resize and starting from its current width keeps the bar from
        // snapping back to its old size.
        if (this.widthAnimator != null) {
            fromWidth = this.widthAnimator.getCurrentWidth();
            this.widthAnimator.cancel();
            this.omniBar.clearAnimation();
            this.widthAnimator = null;
        } else {
            fromWidth = this.omniBar.getWidth();
        }

        duration_ms = resources.getInteger(R.integer.action_bar_mode_animation_duration);
        // Example: from a width of 800 with 48-pixel buttons, going from tabs to search gives an
        // offset of -1, so the target width is 800 - 48 × (-1) = 848.
        toWidth = fromWidth - (resources.getDimensionPixelSize(R.dimen.action_bar_button_width)
                * this.getModeOffset(mode));

        this.widthAnimator = new ViewWidthAnimator(this.omniBar,
                fromWidth, toWidth);
        this.widthAnimator.setDuration(duration_ms);
        this.widthAnimator.setAnimationListener(this);

        this.pendingMode = mode;
        this.pendingRunnable = new ModeChangeRunnable(this);

        // Going to tabs or to the bare omnibar waits action_bar_mode_animation_delay before
        // starting; entering search starts at once.
        if (this.pendingMode == ActionBarMode.TabsAndOperaMenu
                || this.pendingMode == ActionBarMode.OnlyOmniBar) {
            postDelayed(this.pendingRunnable, resources
                .getInteger(R.integer.action_bar_mode_animation_delay));
        } else {
            this.pendingRunnable.run();
        }
    }

    /**
     * When clickable, a tap reaches onClick and opens search while the field refuses focus; when
     * not, the field has no listener and can take focus for typing.
     */
    private void setUrlFieldClickable(boolean isClickable) {
        this.omniBar.getUrlField().setOnClickListener(isClickable ? this : null);
        this.omniBar.getUrlField().setFocusable(!isClickable);
        this.omniBar.getUrlField().setFocusableInTouchMode(!isClickable);
    }

    /**
     * Focusability is turned on before focusing and the mode switch, so the field can take input
     * while the buttons animate.
     */
    public void showSearchEngine(boolean startVoiceSearch) {
        setUrlFieldClickable(false);

        this.omniBar.setIMEPopup(startVoiceSearch);

        this.focusUrlField();
        this.switchMode(ActionBarMode.SearchEngine);

        if (startVoiceSearch) {
            this.omniBar.showKeyboard();
        }
    }

    public void applyScrollMode(boolean hasFindInPageUi, boolean hideByDefault) {
        // Chromium tabs manage the bar themselves through a ScrollMode chosen in this order of
        // priority; canSlide is tested first, so while it returns true the tab always gets
        // ALWAYS_SHOW.
        if (this.isChromiumTab()) {
            WebTab tab = this.tabManager.getActiveTab();
            if (this.canSlide(tab)) {
                tab.setScrollMode(ScrollMode.ALWAYS_SHOW);
            } else if (tab.isFullscreen()) {
                tab.setScrollMode(ScrollMode.ALWAYS_HIDE);
            } else if (this.hasBottomNavigation()) {
                tab.setScrollMode(ScrollMode.SCROLL_IN_AT_TOP);
            } else if (hideByDefault) {
                tab.setScrollMode(ScrollMode.SCROLL_IN_DEFAULT_SHOW);
            } else {
                tab.setScrollMode(ScrollMode.SCROLL_IN);
            }
        } else {
            // Other tabs settle the bar directly, with offset 0 meaning no scroll in progress.
            updateScrollOffset(0, hasFindInPageUi);
        }
    }

    /**
     * Returns true for every tab and ignores its argument; subclasses can override it.
     */
    public boolean canSlide(WebTab tab) {
        return true;
    }

    /**
     * Clearing first restarts the fade-in from the start even if a fade is already running.
     */
    public void animateTabGlowIn() {
        Animation animation = AnimationUtils.loadAnimation(this.getContext(),
                R.animator.tab_glow_fade_in);
        animation.setAnimationListener(new TabGlowInListener(this));
        this.tabGlow.setVisibility(View.VISIBLE);
        this.tabGlow.clearAnimation();
        this.tabGlow.startAnimation(animation);
    }

    public void animateTabGlowOut() {
        // Fades out only when the glow is visible, so repeated calls do not restart the fade-out.
        if (this.tabGlow.getVisibility() == View.VISIBLE) {
            Animation animation = AnimationUtils.loadAnimation(this.getContext(),
                    R.animator.tab_glow_fade_out);
            animation.setAnimationListener(new TabGlowOutListener(this));
            this.tabGlow.clearAnimation();
            this.tabGlow.startAnimation(animation);
        }
    }

    public void scrollBy(int offset) {
        // Ignored while the tab menu or the main menu is open.
        if ((this.tabMenu == null || this.tabMenu.getVisibility() != View.VISIBLE)
                && (this.operaMenu == null || this.operaMenu.getVisibility() != View.VISIBLE)) {
            // The offset counts from fully shown and is clamped in setBarOffset; for example, with
            // a height of 56 and an offset of -20 the visible part is 36 and the top margin
            // becomes -20.
            this.setBarOffset(actionBarHeight + offset);
            this.applyScrollMode(false, false);
        }
    }

    protected void focusUrlField() {
        this.omniBar.getUrlField().setFocusable(true);
        this.omniBar.getUrlField().setFocusableInTouchMode(true);
        this.omniBar.getUrlField().requestFocus();
    }

    @Override
    public void updateSearchEngineIcon() {
        // With no default engine the icon is cleared instead.
        if (SearchEngineManager.getInstance().getDefault() != null) {
            this.setSearchEngineIcon(SearchEngineManager.getInstance().getDefault().getIcon(getContext().getResources()));
        } else {
            this.setSearchEngineIcon(null);
        }
    }

    public boolean getPrivateMode() {
        return privateMode;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Runs when the width animation ends and re-applies the committed mode's buttons; this is
        // where the bare-omnibar mode finally hides them.
        setButtonSet(this.currentMode);
        if (currentMode == ActionBarMode.SearchEngine) {
            this.omniBar.showKeyboard();
        }
        // The animator is kept if switchMode has already scheduled another change.
        if (this.pendingRunnable == null) {
            this.widthAnimator = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        // Runs as the width animation starts and makes the change final, switching the omnibar to
        // edit mode only when search is the target.
        assert this.currentMode != this.pendingMode;
        boolean isSearchEngine = pendingMode == ActionBarMode.SearchEngine;

        this.omniBar.setMode(isSearchEngine ?
                OmniBarEditMode.Edit : OmniBarEditMode.Browse);
        // Changes to or from the bare omnibar are not faded: buttons for a target that has them
        // appear now, and those being removed stay until onAnimationEnd.
        if (currentMode == ActionBarMode.OnlyOmniBar ||
                pendingMode == ActionBarMode.OnlyOmniBar) {
            if (pendingMode != ActionBarMode.OnlyOmniBar) {
                setButtonSet(pendingMode);
            }
        } else {
            View tabLayout = this.findViewById(R.id.tab_layout);
            View searchEngineButton = this.findViewById(R.id.search_engine_button);
            View[] views;

            // views lists the buttons of the target mode, which ViewFadeListener receives when the
            // fade-out finishes.
            switch (pendingMode) {
                case TabsAndOperaMenu:
                    views = new View[] {
                            tabLayout,
                            this.findViewById(R.id.opera_menu_button)
                    };
                    break;

                case SearchEngine:
                    views = new View[] {
                            searchEngineButton,
                    };
                    break;

                default:
                    assert false : "should never happen";
                    views = null;
                    break;
            }

            // The fades use the width animation's duration so they end together with the resize.
            int duration = (int) animation.getDuration();

            AlphaAnimation in = new AlphaAnimation(0, 1);
            in.setDuration(duration);

            AlphaAnimation out = new AlphaAnimation(1, 0);
            out.setDuration(duration);
            out.setAnimationListener(new ViewFadeListener(this, views));

            // The tab layout and the search button cross-fade: the one belonging to the target
            // fades in and the other fades out.
            switch (pendingMode) {
                case TabsAndOperaMenu:
                    tabLayout.startAnimation(in);
                    searchEngineButton.startAnimation(out);
                    break;

                case SearchEngine:
                    searchEngineButton.startAnimation(in);
                    tabLayout.startAnimation(out);
                    break;

                default:
                    break;
            }
        }

        // Committing here means currentMode already names the target while the animation runs, and
        // a later switchMode measures offsets from it.
        this.currentMode = this.pendingMode;
        this.pendingMode = null;
    }

    @Override
    public void onClick(View v) {
        // Button taps become MessageBus events; a tap on the URL field opens search without voice
        // input.
        int id = v.getId();

        if (id == R.id.opera_menu_button) {
            MessageBus.post(new OperaMenuClickEvent());
        } else if (id == R.id.tab_button) {
            MessageBus.post(new TabClickEvent());
        } else if (id == R.id.search_engine_button) {
            MessageBus.post(new SearchEngineClickEvent());
        } else if (id == R.id.url_field) {
            this.showSearchEngine(false);
        }
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Adds the private_mode attribute so drawables that use that state change while private
        // mode is on.
        if (privateMode) {
            final int[] drawableState = super.onCreateDrawableState(extraSpace
                    + PRIVATE_STATE_SET.length);
            mergeDrawableStates(drawableState, PRIVATE_STATE_SET);
            return drawableState;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    @Override
    public void onFinishInflate() {
        this.findViewById(R.id.opera_menu_button).setOnClickListener(this);
        this.findViewById(R.id.tab_button).setOnClickListener(this);
        this.findViewById(R.id.search_engine_button).setOnClickListener(this);
        this.searchEngineButtonBackground =
                this.findViewById(R.id.search_engine_button).getBackground();

        this.omniBar = (OmniBar) this.findViewById(R.id.omni_bar);
        this.tabGlow = this.findViewById(R.id.tab_glow);
        this.actionBarHeight = getResources().getDimensionPixelSize(R.dimen.action_bar_height);
        MessageBus.post(new ActionBarCreatedEvent());
    }

    public void setBottomNavigationBar(BottomNavigationBar newBar) {
        this.bottomNavigationBar = newBar;
    }

    public void setMode(OmniBarMode newMode) {
        // Returns early when the mode is unchanged; otherwise it swaps the omnibar layout and the
        // find-in-page bar and activates the latter when it is shown.
        if (this.omniBarMode == newMode)
            return;

        this.omniBarMode = newMode;

        switch (this.omniBarMode) {
            case Go:
                this.findViewById(R.id.omnibar_layout).setVisibility(View.VISIBLE);
                this.findViewById(R.id.find_in_page).setVisibility(View.GONE);
                break;

            case FindInPage:
                this.findViewById(R.id.omnibar_layout).setVisibility(View.GONE);
                this.findViewById(R.id.find_in_page).setVisibility(View.VISIBLE);
                ((FindInPage) this.findViewById(R.id.find_in_page)).activate();
                break;
        }
    }

    public void setOperaMenu(OperaMenu operaMenu) {
        this.operaMenu = operaMenu;
    }

    public void setPrivateMode(boolean privateMode) {
        // Does nothing when the state is unchanged; otherwise it updates the buttons, the tab
        // count colour and the search background, then refreshDrawableState re-runs
        // onCreateDrawableState.
        if (privateMode == this.privateMode) {
            return;
        }
        this.privateMode = privateMode;
        PrivateStateButton tabButton = (PrivateStateButton) findViewById(R.id.tab_button);
        PrivateStateButton menuButton = (PrivateStateButton) findViewById(R.id.opera_menu_button);
        tabButton.setPrivateMode(privateMode);
        menuButton.setPrivateMode(privateMode);
        View searchEngineButton = findViewById(R.id.search_engine_button);
        TextView tabCount = (TextView) findViewById(R.id.tab_count);
        final Resources res = getResources();
        if (privateMode) {
            tabCount.setTextColor(res.getColor(R.color.action_bar_tab_count_private));
            searchEngineButton
                    .setBackgroundResource(R.drawable.button_background_on_black);
        } else {
            tabCount.setTextColor(res.getColor(R.color.action_bar_tab_count));
            searchEngineButton
                    .setBackgroundDrawable(this.searchEngineButtonBackground);
        }
        refreshDrawableState();
    }

    public void setSearchEngineIcon(Drawable icon) {
        ((ImageView)this.findViewById(R.id.search_engine_icon)).setImageDrawable(icon);
    }

    /**
     * Passes actionBarHeight on, so it must be called after onFinishInflate has read it.
     */
    public void setTabManager(TabManager tabManager) {
        this.tabManager = tabManager;
        this.tabManager.setActionBarHeight(this.actionBarHeight);
    }

    public void setTabMenu(TabMenu menu) {
        tabMenu = menu;
    }

    /**
     * Moves the bar for non-Chromium tabs; offset is the scroll delta (0 means settle) and
     * isAlreadySolid snaps it into place instead of animating.
     */
    private void updateScrollOffset(int offset, boolean isAlreadySolid) {
        WebTab tab = this.tabManager != null ? this.tabManager.getActiveTab() : null;
        if (tab == null || tab.isFullscreen())
            return;

        if (this.canSlide(tab)) {
            if (isAlreadySolid) {
                setBarOffset(actionBarHeight);
            } else {
                slideBar(true, null);
            }
            return;
        }

        ScrollController controller = tab.getScrollController();
        int webPageOffset =
                controller.getVerticalScrollPositionInScreenCoords();

        // With a bottom navigation bar the bar simply follows the page position.
        if (this.hasBottomNavigation()) {
            setBarOffset(-webPageOffset);
            return;
        }

        // topOfActionBar is the number of bar pixels on screen: the top margin runs from
        // -actionBarHeight to 0.
        int actionBarOffset =
                ((LinearLayout.LayoutParams) ((View) getParent()).getLayoutParams()).topMargin;
        int topOfActionBar = actionBarOffset + actionBarHeight;
        int minimalOffset = Math.max(-webPageOffset, topOfActionBar - offset);

        if (offset != 0) {
            setBarOffset(minimalOffset);
            return;
        }

        // When settling, the bar is shown if at least half of it is visible; with a height of 56,
        // a margin of -20 leaves 36 ≥ 28 and shows it, while -30 leaves 26 and hides it.
        boolean showActionBar = topOfActionBar >= actionBarHeight / 2;
        boolean isAtTheTop = webPageOffset < 0;

        if (!isAtTheTop || showActionBar) {
            if (isAlreadySolid) {
                setBarOffset(showActionBar ? actionBarHeight : 0);
                return;
            }

            slideBar(showActionBar, null);
            return;
        }

        // At the top of the page with the bar being hidden, the page is moved instead: it is set
        // back to 0 or scrolled by the larger of the visible bar and the page offset.
        if (isAlreadySolid) {
            controller.setVerticalPosition(0);
            return;
        }

        controller.scrollVerticallyBy(Math.max(topOfActionBar, -webPageOffset));
    }

    /**
     * Stops any slide in progress before choosing a ScrollMode for Chromium tabs or sliding
     * directly for other tabs.
     */
    public void slideBarWithRunnable(boolean isSolid , boolean doNothing, Runnable runnable) {
        if (slideAnimator != null) {
            View v = (View) this.getParent();
            slideAnimator.cancel();
            v.clearAnimation();
            slideAnimator = null;
        }

        if (this.isChromiumTab()) {
            WebTab tab = this.tabManager.getActiveTab();
            // Chromium tabs get a fixed 150 ms wait before the runnable runs, instead of a
            // callback at the end of an animation.
            int duration_ms = 150;

            ScrollMode mode;
            if (isSolid) {
                mode = ScrollMode.ALWAYS_SHOW;
            } else if (doNothing) {
                mode = ScrollMode.ALWAYS_HIDE;
            } else if (this.hasBottomNavigation()) {
                mode = ScrollMode.SCROLL_IN_AT_TOP;
            } else {
                mode = ScrollMode.SCROLL_IN;
            }

            tab.setScrollMode(mode);
            this.postDelayed(runnable, duration_ms);
        } else {
            this.slideBar(isSolid, runnable);
        }
    }

    private void slideBar(boolean isSolid, final Runnable runnable) {

        // A slide is already running: it is not redirected, and the runnable runs at once.
        if (this.slideAnimator != null) {
            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        Resources resources;
        View speedDialBar;
        View shadow;
        int animSpeed;
        int topMargin;
        int destMargin;

        resources = getResources();
        speedDialBar = (View) getParent();
        shadow = getRootView().findViewById(R.id.action_bar_shadow);
        animSpeed = resources.getInteger(R.integer.action_bar_show_animation_duration);
        topMargin = ((LinearLayout.LayoutParams) speedDialBar.getLayoutParams()).topMargin;
        // Target top margin is 0 when shown and -actionBarHeight when hidden.
        destMargin = isSolid ? 0 : -actionBarHeight;

        if (topMargin == destMargin) {
            // Already at the target, only the viewport offset is synced (height + margin, so
            // either the full height or 0) before the runnable runs.
            this.tabManager.getActiveTab().getScrollController().setVerticalViewportOffset(actionBarHeight + destMargin);

            if (runnable != null) {
                runnable.run();
            }
            return;
        }

        this.slideAnimator = new ViewAnimator(speedDialBar, destMargin);
        this.slideAnimator.setDuration(animSpeed);
        this.slideAnimator.setFillAfter(true);
        this.slideAnimator.setListener(new SlideAnimationListener(
                this,
                isSolid,
                speedDialBar,
                shadow,
                destMargin,
                runnable));

        // When hiding, the page viewport is moved to offset 0 before the bar animates away.
        if (!isSolid) {
            this.tabManager.getActiveTab().getScrollController().setVerticalViewportOffset(actionBarHeight + destMargin);
        }

        // The shadow fades from 0 to 1 when showing and from 1 to 0 when hiding.
        float startAlpha = isSolid ? 1.f : 0.f;
        AlphaAnimation fade = new AlphaAnimation(1.f - startAlpha, startAlpha);
        fade.setDuration(animSpeed);
        fade.setFillAfter(true);

        speedDialBar.setVisibility(View.VISIBLE);
        shadow.setVisibility(View.VISIBLE);

        this.tabManager.getActiveTab().getScrollController()
                .addAnimator(this.slideAnimator);
        this.slideAnimator.start();
        shadow.startAnimation(fade);

        View progress = getRootView().findViewById(R.id.loading_progressbar);

        // A previous progress bar animation is cancelled so the two animations do not fight over
        // its margin.
        if (progressAnimator != null) {
            progressAnimator.cancel();
            progress.clearAnimation();
        }

        // The progress bar moves by the same amount as the bar, relative to its base margin of
        // opera_progress_top_margin.
        progressAnimator = new ViewAnimator(progress,
                (int) resources.getDimension(R.dimen.opera_progress_top_margin) + destMargin);
        progressAnimator.setDuration(animSpeed);
        progressAnimator.setFillAfter(true);
        progressAnimator.start();

        progressAnimator.setListener(
                new ProgressAnimationListener(this, progress));
    }

    /**
     * offset is the number of visible bar pixels, clamped to the range 0 to actionBarHeight, and
     * actionbarHeight holds the matching top margin (offset − height), which runs from
     * -actionBarHeight to 0.
     */
    private void setBarOffset(int offset) {
        final int solidOffsetTop = 0;
        final int scrolledOffsetTop = -actionBarHeight;

        offset = Math.min(actionBarHeight, Math.max(solidOffsetTop, offset));
        int actionbarHeight = offset - actionBarHeight;

        assert actionbarHeight <= solidOffsetTop;
        View parent = (View) this.getParent();

        View shadow = getRootView().findViewById(R.id.action_bar_shadow);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) parent.getLayoutParams();

        // The parent, the progress bar and the viewport are updated only when the margin actually
        // changes, which avoids extra layout passes.
        if (params.topMargin != actionbarHeight) {
            params.topMargin = actionbarHeight;
            parent.requestLayout();

            {
                View progress = getRootView().findViewById(R.id.loading_progressbar);

                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) progress.getLayoutParams();
                lp.topMargin = (int)getResources().getDimension(R.dimen.opera_progress_top_margin) + actionbarHeight;
                progress.requestLayout();
            }

            this.tabManager.getActiveTab().getScrollController().setVerticalViewportOffset(actionBarHeight + actionbarHeight);
        }

        // The shadow's alpha is the visible fraction, for example 28 / 56 = 0.5; at 0 visible
        // pixels the parent and the shadow become INVISIBLE.
        if (actionbarHeight > scrolledOffsetTop) {
            parent.setVisibility(View.VISIBLE);
            shadow.setVisibility(View.VISIBLE);
            float alphaOffset = (float) offset / actionBarHeight;
            ViewHelper.setAlpha(shadow, alphaOffset);

        } else {
            parent.setVisibility(View.INVISIBLE);
            shadow.setVisibility(View.INVISIBLE);
        }

    }
}
