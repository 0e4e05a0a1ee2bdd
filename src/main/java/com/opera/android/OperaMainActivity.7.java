package com.opera.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import com.opera.android.actionbar.ActionBar;
import com.opera.android.custom_views.LoadingProgressBar;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.startpage.StartPageContainerView;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.ViewUtils;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActionBarAlignment;
import unnamed.AddressBarView;
import unnamed.BrowseDurationTracker;
import unnamed.BrowserView;
import unnamed.ButtonPressHost;
import unnamed.DayChangedEvent;
import unnamed.DownloadsFragment;
import unnamed.EventAwareBase;
import unnamed.FavoriteManageModeEvent;
import unnamed.NewsFlowPager;
import unnamed.OperaDialog;
import unnamed.SearchEngineManager;
import unnamed.SearchModeChangedEvent;
import unnamed.Suggestion;
import unnamed.Tab;
import unnamed.TabMenuView;

public class OperaMainActivity extends FragmentActivity implements TabMenuView.TabMenuListener, AddressBarView.AddressBarListener, Suggestion.SuggestionClickListener, DownloadsFragment.DownloadsHost, OperaFunctionMenu.Listener, ButtonPressHost {
    /**
     * A shared no-op listener, passed to dim and undim calls that need no click action.
     */
    private static final NoOpDimmerListener sNullActionDimmerListener = new NoOpDimmerListener();
    private BottomNavigationBar mBottomNavigationBar;
    private Dimmer mMainFrameDimmer;
    private Dimmer mMainFrameDimmerWithoutActionBar;
    private boolean mPortrait = true;
    private Animator mSearchViewAnimation;
    private boolean mSuggestionViewAnimationCancelled;
    private SlidingMenuManager mTabMenuSlidingMenuManager;
    private LoadingProgressBar mProgressBar = null;
    private View mActionBarWrapper = null;
    private ActionBar mActionBar = null;
    private View mActionBarAlignView = null;
    private boolean mActionBarAlignToStartPagePlaceholder = true;
    private float mActionBarWidthProportion = 0.0f;
    private int mPageNavigatedCount = 0;
    private Dimmer mBottomNavigationBarDimmer = null;
    private boolean mIsFavoriteManageMode = false;
    private final ActivityLifecycleHandler mActivityLifecycleHandler = new ActivityLifecycleHandler();

    // Toggles the AccessibilityManager's enabled flag through reflection on API 16 only.
    static class AccessibilityWorkaround {
        /**
         * Static, so one saved value is shared by all instances.
         */
        private static boolean accessibilityWasEnabled;

        public static void disableAccessibilityFlag(Context context) {
            if (Build.VERSION.SDK_INT == 16) {
                AccessibilityManager manager = (AccessibilityManager) context.getSystemService("accessibility");
                ReflectUtils.setField(manager, "mIsEnabled", Boolean.FALSE);
            }
        }

        public static void saveAccessibilityState(Context context) {
            if (Build.VERSION.SDK_INT == 16) {
                accessibilityWasEnabled = ((AccessibilityManager) context.getSystemService("accessibility")).isEnabled();
            }
        }

        public static void restoreAccessibilityState(Context context) {
            // Only a previously enabled state is written back. A saved false leaves the field
            // unchanged.
            if (Build.VERSION.SDK_INT == 16 && accessibilityWasEnabled) {
                ReflectUtils.setField((AccessibilityManager) context.getSystemService("accessibility"), "mIsEnabled", Boolean.valueOf(accessibilityWasEnabled));
            }
        }
    }

    /**
     * The placeholder mode applies only in portrait, while aligned to the start page placeholder,
     * and with the start page not expanded.
     */
    private ActionBar.Mode getTargetActionBarButtonSet() {
        ActionBar.Mode mode = SettingsManager.getInstance().isOmniBarOnly() ? ActionBar.Mode.OnlyOmniBar : ActionBar.Mode.TabsAndOperaMenu;
        if (this.mActionBarAlignToStartPagePlaceholder && this.mPortrait) {
            StartPageContainerView startPageContainerView = getCurrentStartPageContainerView();
            if (startPageContainerView != null && !startPageContainerView.isExpanded()) {
                mode = ActionBar.Mode.StartPagePlaceHolder;
            }
        }
        return mode;
    }

    /**
     * Chooses which placeholder the action bar sits on. UPDATE uses the start page placeholder
     * whenever a start page is shown outside news mode. The other types use it only for
     * ALIGN_TO_STARTPAGE_PLACEHOLDER, outside news mode or while the news pager is being dragged.
     */
    private void updateActionBarAlignView(ActionBarAlignment.UpdateType updateType) {
        StartPageContainerView startPageContainerView = getCurrentStartPageContainerView();
        boolean toStartPagePlaceHolder;
        if (updateType == ActionBarAlignment.UpdateType.UPDATE) {
            toStartPagePlaceHolder = startPageContainerView != null && !isNewsMode();
        } else {
            toStartPagePlaceHolder = updateType == ActionBarAlignment.UpdateType.ALIGN_TO_STARTPAGE_PLACEHOLDER
                    && (!isNewsMode() || isChangingNewsMode());
        }
        View toolbarsPlaceholder = findViewById(R.id.top_toolbars_placeholder);
        if (toolbarsPlaceholder != null) {
            // 8 is GONE and 4 is INVISIBLE. The top placeholder gives up its space only when
            // aligning to the start page.
            toolbarsPlaceholder.setVisibility(toStartPagePlaceHolder ? 8 : 4);
        }
        boolean placeHolderShown = isWaitingPlaceholderShown();
        // The start page placeholder is not used while the waiting placeholder is shown.
        boolean alignToPlaceHolder = toStartPagePlaceHolder && !placeHolderShown;
        View alignView;
        if (alignToPlaceHolder && startPageContainerView != null) {
            alignView = startPageContainerView.findViewById(R.id.start_page_action_bar_placeholder);
        } else {
            alignView = findViewById(R.id.action_bar_placeholder);
        }
        if (alignView == null) {
            return;
        }
        if (this.mActionBarAlignView != alignView) {
            this.mActionBarAlignView = alignView;
            this.mActionBarAlignToStartPagePlaceholder = alignToPlaceHolder;
        }
        // Any search transition is finished first, so its final mode does not override the button
        // set chosen next.
        endSuggestionViewAnimation();
        updateActionBarButtonSet(true);
        updateActionBarVerticalPosition();
    }

    public boolean actionBarAlignToStartPagePlaceHolder() {
        return this.mActionBarAlignToStartPagePlaceholder;
    }

    /**
     * Places the action bar wrapper so its bottom meets the bottom of the align view, including
     * that view's translation and the wrapper's vertical margins. Nothing happens when the align
     * view is detached.
     */
    private void updateActionBarVerticalPosition() {
        if (this.mActionBarAlignView != null && this.mActionBarAlignView.getParent() != null) {
            ViewGroup root = (ViewGroup) findViewById(R.id.main_ui);
            Rect actionBarAlignViewRect = ViewUtils.getRectInAncestor(this.mActionBarAlignView, root);
            if (this.mActionBarWrapper == null) {
                this.mActionBarWrapper = findViewById(R.id.action_bar_wrapper);
            }
            ViewGroup.MarginLayoutParams actionBarMlp = (ViewGroup.MarginLayoutParams) this.mActionBarWrapper.getLayoutParams();
            int actionBarBottom = actionBarAlignViewRect.bottom + ((int) this.mActionBarAlignView.getTranslationY()) + actionBarMlp.topMargin + actionBarMlp.bottomMargin;
            if (this.mActionBarWrapper.getBottom() != actionBarBottom) {
                // Measures exactly the root width minus the side margins, with height at most the
                // root height. For example, a root 1080 wide with 16 px margins gives 1048.
                // Measuring and laying out only when the bottom moves avoids needless layout work.
                this.mActionBarWrapper.measure(View.MeasureSpec.makeMeasureSpec((root.getWidth() - actionBarMlp.leftMargin) - actionBarMlp.rightMargin, 1073741824), View.MeasureSpec.makeMeasureSpec(root.getHeight(), Integer.MIN_VALUE));
                this.mActionBarWrapper.layout(root.getLeft(), actionBarBottom - this.mActionBarWrapper.getMeasuredHeight(), root.getRight(), actionBarBottom);
            }
        }
    }

    private void updateActionBarHorizontalPosition(int left) {
        View actionBarWrapper = findViewById(R.id.action_bar_wrapper);
        actionBarWrapper.setTranslationX(left);
        this.mProgressBar.setTranslationX(left);
    }

    /**
     * animPos runs from 0, the normal margins, to 1, the in-search margins. Vertical and
     * horizontal margins stay symmetric. The width proportion follows animPos only when horizontal
     * margins are updated.
     */
    private void updateActionBarPadding(float animPos, boolean updateMargin, boolean updateHorizontalMargin) {
        int vMargin;
        int hMargin;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) this.mActionBar.getLayoutParams();
        if (updateMargin) {
            vMargin = MathUtils.interpolateInt(getResources().getDimensionPixelSize(R.dimen.omnibar_margin_vertical), getResources().getDimensionPixelSize(R.dimen.omnibar_margin_vertical_in_search), animPos);
        } else {
            vMargin = lp.topMargin;
        }
        if (updateHorizontalMargin) {
            hMargin = MathUtils.interpolateInt(getResources().getDimensionPixelSize(R.dimen.omnibar_margin_horizontal), getResources().getDimensionPixelSize(R.dimen.omnibar_margin_horizontal_in_search), animPos);
        } else {
            hMargin = lp.leftMargin;
        }
        if (updateHorizontalMargin) {
            this.mActionBarWidthProportion = animPos;
        }
        // Layout params are reassigned only on a change, which avoids a layout request on every
        // animation frame.
        if (lp.topMargin != vMargin || lp.bottomMargin != vMargin || lp.leftMargin != hMargin || lp.rightMargin != hMargin) {
            lp.topMargin = vMargin;
            lp.bottomMargin = vMargin;
            lp.leftMargin = hMargin;
            lp.rightMargin = hMargin;
            this.mActionBar.setLayoutParams(lp);
        }
        if (this.mActionBar.isStartPageStyle()) {
            // A start page styled bar switches to the edit mode background from 60% of the
            // transition on.
            if (animPos >= 0.6d) {
                this.mActionBar.setBackgroundResource(R.drawable.start_page_action_bar_editmode_bg);
            } else {
                this.mActionBar.setBackgroundResource(R.drawable.start_page_action_bar_bg);
            }
        }
    }

    public float getActionBarWidthProportion() {
        return this.mActionBarWidthProportion;
    }

    private void updateBrowserFragmentVisibility(boolean shown) {
        View browserFragmentContainer = findViewById(R.id.browser_fragment);
        // 0 is VISIBLE and 4 is INVISIBLE, so the hidden container keeps its layout space.
        int visibility = shown ? 0 : 4;
        if (browserFragmentContainer.getVisibility() != visibility) {
            browserFragmentContainer.setVisibility(visibility);
        }
    }

    public void updateMainFrameContainerVisibility(boolean shown) {
        View mainFrameContainerContainer = findViewById(R.id.main_frame_container);
        int visibility = shown ? 0 : 4;
        if (mainFrameContainerContainer.getVisibility() != visibility) {
            mainFrameContainerContainer.setVisibility(visibility);
        }
    }

    /**
     * Returns null when the current tab has no navigation state or its view has no start page.
     */
    private StartPageContainerView getCurrentStartPageContainerView() {
        BrowserView browserView = getTabManager().getCurrentTab().getNavigationState();
        if (browserView == null) {
            return null;
        }
        View currentView = browserView.getView();
        return (StartPageContainerView) currentView.findViewById(R.id.startpage);
    }

    private NewsFlowPager getCurrentStartPageNewsMainView() {
        BrowserView browserView = getTabManager().getCurrentTab().getNavigationState();
        if (browserView == null) {
            return null;
        }
        View currentView = browserView.getView();
        return (NewsFlowPager) currentView.findViewById(R.id.news_main_view);
    }

    public boolean isNewsMode() {
        NewsFlowPager pager = getCurrentStartPageNewsMainView();
        if (pager == null) {
            return false;
        }
        return pager.isNewsMode();
    }

    public boolean isChangingNewsMode() {
        NewsFlowPager pager = getCurrentStartPageNewsMainView();
        if (pager == null) {
            return false;
        }
        // News mode counts as changing while the pager is being dragged.
        return pager.isDragging();
    }

    private void leaveNewsMode() {
        NewsFlowPager pager = getCurrentStartPageNewsMainView();
        if (pager != null) {
            pager.refresh();
        }
    }

    public boolean isOnStartPage() {
        return getCurrentStartPageContainerView() != null;
    }

    public void endSuggestionViewAnimation() {
        if (this.mSearchViewAnimation != null) {
            this.mSearchViewAnimation.end();
        }
    }

    /**
     * Returns whether a transition was running. A running one is cancelled and then reversed.
     * Cancelling clears mSearchViewAnimation and sets the cancelled flag, so the reverse call
     * passes both guards.
     */
    public boolean cancelSuggestionViewAnimation(boolean animate) {
        boolean wasAnimating = this.mSearchViewAnimation != null;
        Animator searchViewAnimation = this.mSearchViewAnimation;
        if (searchViewAnimation != null) {
            searchViewAnimation.cancel();
            // Animate back to the state without the suggestion view.
            showSuggestionViewAnimation(false, animate, null);
        }
        return wasAnimating;
    }

    /**
     * Runs a single search show/hide transition at a time. A call made while one is running is
     * ignored. It also does nothing in favorite manage mode, or when the action bar already
     * matches the request, unless the last transition was cancelled.
     */
    public void showSuggestionViewAnimation(final boolean searchShowed, boolean animate, final Runnable onAnimationEnd) {
        if (this.mSearchViewAnimation != null) {
            return;
        }
        ActionBar.Mode currentMode = this.mActionBar.getMode();
        // The cancelled flag forces a rerun even when the mode already matches, so a cancelled
        // transition can be played back out.
        if (!this.mIsFavoriteManageMode && (this.mSuggestionViewAnimationCancelled || searchShowed != (currentMode == ActionBar.Mode.SearchEngine))) {
            AnimatorSet set = new AnimatorSet();
            // Set before anything else so a re-entrant call during setup returns at the guard
            // above.
            this.mSearchViewAnimation = set;
            this.mMainFrameDimmer.dim(sNullActionDimmerListener);
            if (this.mTabMenuSlidingMenuManager != null) {
                // Sliding menu gestures stay locked until the transition ends or is cancelled.
                this.mTabMenuSlidingMenuManager.setGestureLocked(true);
            }
            closePopupIfNeeded(false);
            this.mSuggestionViewAnimationCancelled = false;
            List<Animator> animators = new ArrayList<>();
            final StartPageContainerView startPageContainerView = getCurrentStartPageContainerView();
            final boolean onStartPage = isOnStartPage();
            // Start page transitions take 250 ms, and the others take 200 ms.
            int duration = onStartPage ? 250 : 200;
            if (onStartPage && searchShowed) {
                startPageContainerView.prepareSearchTransition();
            }
            if (!searchShowed) {
                // The browser fragment is made visible before hiding search, so content is already
                // shown while the search view animates away.
                updateBrowserFragmentVisibility(true);
            }
            if (searchShowed && (!onStartPage || isWaitingPlaceholderShown())) {
                int color = getResources()
                        .getColor(SettingsManager.getInstance().isNightMode()
                        ? R.color.drarino_background_dimmer_bg_color_night_mode
                        : R.color.drarino_background_dimmer_bg_color);
                this.mMainFrameDimmerWithoutActionBar.dimWithColor(sNullActionDimmerListener, color);
                this.mBottomNavigationBarDimmer.dimWithColor(sNullActionDimmerListener, color);
            }
            // Listeners get the new search mode before the animation starts, not after it ends.
            EventDispatcher.post(new SearchModeChangedEvent(onStartPage, searchShowed));
            animators.add(setupContentViewAnimationInSearch(startPageContainerView, searchShowed));
            animators.add(this.mActionBar.animateToMode(searchShowed ? ActionBar.Mode.SearchEngine : getTargetActionBarButtonSet()));
            set.playTogether(animators);
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (onStartPage) {
                        startPageContainerView.snapToCurrent(searchShowed);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    OperaMainActivity.this.mSuggestionViewAnimationCancelled = true;
                    OperaMainActivity.this.updateActionBarButtonSet(true);
                    OperaMainActivity.this.mMainFrameDimmer.undim(OperaMainActivity.sNullActionDimmerListener);
                    if (OperaMainActivity.this.mTabMenuSlidingMenuManager != null) {
                        OperaMainActivity.this.mTabMenuSlidingMenuManager.setGestureLocked(false);
                    }
                    // Cleared so the next showSuggestionViewAnimation call is not blocked by the
                    // guard.
                    OperaMainActivity.this.mSearchViewAnimation = null;
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (OperaMainActivity.this.mSuggestionViewAnimationCancelled) {
                        return;
                    }
                    if (!searchShowed) {
                        // When showing, animateToMode already targeted SearchEngine. When hiding,
                        // the mode is set here to the button set that fits the current layout.
                        OperaMainActivity.this.mActionBar.setMode(OperaMainActivity.this.getTargetActionBarButtonSet());
                    }
                    if (onStartPage) {
                        startPageContainerView.setExpanded(searchShowed);
                    }
                    if (!searchShowed) {
                        OperaMainActivity.this.mMainFrameDimmerWithoutActionBar.undim(OperaMainActivity.sNullActionDimmerListener);
                        if (OperaMainActivity.this.mBottomNavigationBar != null) {
                            OperaMainActivity.this.mBottomNavigationBar.setAlpha(1.0f);
                        }
                        if (OperaMainActivity.this.mBottomNavigationBarDimmer != null) {
                            OperaMainActivity.this.mBottomNavigationBarDimmer.undim(OperaMainActivity.sNullActionDimmerListener);
                        }
                    }
                    OperaMainActivity.this.mMainFrameDimmer.undim(OperaMainActivity.sNullActionDimmerListener);
                    if (OperaMainActivity.this.mTabMenuSlidingMenuManager != null) {
                        OperaMainActivity.this.mTabMenuSlidingMenuManager.setGestureLocked(false);
                    }
                    if (onAnimationEnd != null) {
                        onAnimationEnd.run();
                    }
                    // Cleared last, so a show call made from onAnimationEnd is still ignored.
                    OperaMainActivity.this.mSearchViewAnimation = null;
                }
            });
            set.setDuration(duration).start();
            // Without animation the set is started and then ended at once. This applies the final
            // values and runs the end listener synchronously.
            if (!animate) {
                endSuggestionViewAnimation();
            }
        }
    }

    /**
     * Picks the content animation. The start page scroll is animated only when a start page is
     * shown without the waiting placeholder and is not yet expanded. In every other case the
     * full-screen and bottom bar dimmers fade instead.
     */
    private Animator setupContentViewAnimationInSearch(final StartPageContainerView startPageContainerView, final boolean searchShowed) {
        final boolean onStartPage = (startPageContainerView == null || isWaitingPlaceholderShown()) ? false : true;
        final boolean animating = onStartPage && !startPageContainerView.isExpanded();
        final int fromScroll = animating ? startPageContainerView.getCurrentScroll() : 0;
        // Showing search scrolls to the maximum scroll, and hiding it returns to the clamped
        // scroll. Both ends stay 0 when no scroll is animated.
        final int toScroll = animating ? searchShowed ? startPageContainerView.getMaxScroll() : startPageContainerView.getClampedScroll() : 0;
        View view = onStartPage ? null : this.mMainFrameDimmerWithoutActionBar;
        final float toAlpha = searchShowed ? 1.0f : 0.0f;
        final float fromAlpha = view != null ? view.getAlpha() : toAlpha;
        // When already at the target alpha, animate from the opposite end.
        final float fromAlpha2 = fromAlpha == toAlpha ? 1.0f - toAlpha : fromAlpha;
        final View dimmer1 = view;
        final View dimmer2 = onStartPage ? null : this.mBottomNavigationBarDimmer;
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float progress = ((Float) animation.getAnimatedValue()).floatValue();
                if (animating && startPageContainerView != null) {
                    startPageContainerView.onPagerScrolled(searchShowed, progress, fromScroll, toScroll);
                }
                float alpha = MathUtils.interpolate(fromAlpha2, toAlpha, progress);
                if (dimmer1 != null) {
                    dimmer1.setAlpha(alpha);
                }
                if (dimmer2 != null) {
                    dimmer2.setAlpha(alpha);
                }
            }
        });
        return valueAnimator;
    }

    public void scaleDown() {
        // -16777216 is opaque black. It fills the area uncovered while the main UI is scaled down
        // to 95%.
        getWindow().setBackgroundDrawable(new ColorDrawable(-16777216));
        View mainUiContainer = findViewById(R.id.main_ui);
        mainUiContainer.clearAnimation();
        ViewPropertyAnimator animator = mainUiContainer.animate();
        animator.scaleX(0.95f);
        animator.scaleY(0.95f);
        animator.setDuration(350L);
        animator.start();
    }

    /**
     * The black window background is removed only when the scale animation ends. Without animation
     * the duration is 0, so this happens at once.
     */
    public void restoreScale(boolean animate) {
        View mainUiContainer = findViewById(R.id.main_ui);
        mainUiContainer.clearAnimation();
        ViewPropertyAnimator animator = mainUiContainer.animate();
        animator.scaleX(1.0f);
        animator.scaleY(1.0f);
        animator.setDuration(animate ? 350L : 0L);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the window background here undoes the black fill set in scaleDown.
                OperaMainActivity.this.getWindow().setBackgroundDrawable(null);
            }
        });
        animator.start();
    }

    public long getSessionUpTime() {
        return BrowseDurationTracker.getSessionUpTime();
    }

    public long getTotalUpTime() {
        return BrowseDurationTracker.getTotalUpTime();
    }

    public int getPageNavigated() {
        return this.mPageNavigatedCount;
    }

    public boolean isBottomNavigationBarShown() {
        return this.mBottomNavigationBar != null && this.mBottomNavigationBar.isShownNow();
    }

    static Dimmer.Listener getDummyActionDimmerListener() {
        return sNullActionDimmerListener;
    }

    private void updateBatterySaveModeLollipop(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService("power");
        SettingsManager.getInstance().setBoolean("battery_save_mode", pm.isPowerSaveMode());
    }

    /**
     * isPowerSaveMode exists from API 21. On older versions the stored setting is left unchanged.
     */
    private void updateBatterySaveMode(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            updateBatterySaveModeLollipop(context);
        }
    }

    public boolean isPaused() {
        return this.mActivityLifecycleHandler.isPaused();
    }

    class BatterySaveReceiver extends BroadcastReceiver {
        private BatterySaveReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            OperaMainActivity.this.updateBatterySaveMode(context);
        }
    }

    class HideDrarinoTipRunnable implements Runnable {
        private final int tipId;

        public HideDrarinoTipRunnable(int tipId) {
            this.tipId = tipId;
        }

        @Override
        public void run() {
            OperaMainActivity.this.hideDrarinoTip(this.tipId);
        }
    }

    private boolean onBackKeyUpOnOperaPage(Tab tab) {
        return false;
    }

    private boolean isTabLoadingBlockerNeeded(Tab tab) {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    static class PushedContentCheckTask extends EventAwareBase {
        private PushedContentCheckTask() {
        }

        @Override
        public void reload() {
            super.reload();
            // Every reload also checks for pushed content.
            DrarinoPushedContentManager.getInstance().checkPushedContent();
        }
    }

    static class AddSearchEngineDialog extends OperaDialog {
        AddSearchEngineDialog(Context context) {
            super(context);
        }

        void setupSearchEngineDialog(final EditText editText, final String baseUrl) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // -1 is DialogInterface.BUTTON_POSITIVE. Only OK stores the entered text, and
                    // both buttons dismiss the dialog.
                    if (which == -1) {
                        SearchEngineManager.getInstance().onContentUpdated(baseUrl, editText.getText().toString());
                    }
                    AddSearchEngineDialog.this.dismiss();
                }
            };
            setTitle(R.string.add_search_engine_title);
            setCustomView(editText);
            setPositiveButton(R.string.ok_button, listener);
            setNegativeButton(R.string.cancel_button, listener);
            boolean hasText = !TextUtils.isEmpty(editText.getText().toString());
            // The positive button is enabled only while the field holds text. The initial state is
            // set here, and the watcher keeps it updated.
            setPositiveButtonEnabled(hasText);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    boolean hasText2 = !TextUtils.isEmpty(s.toString());
                    AddSearchEngineDialog.this.setPositiveButtonEnabled(hasText2);
                }
            });
        }
    }

    static class IntentEventReceiver extends BroadcastReceiver {
        private IntentEventReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Each received broadcast is forwarded as a DayChangedEvent carrying its context and
            // intent.
            EventDispatcher.post(new DayChangedEvent(context, intent));
        }
    }

    static class FavoriteManageDimmerListener implements Dimmer.Listener {
        private FavoriteManageDimmerListener() {
        }

        @Override
        public void onDimmerClicked(Dimmer dimmer) {
            EventDispatcher.post(new FavoriteManageModeEvent(false));
        }
    }

    enum DrarinoTipType {
        NONE,
        PUSHED,
        LOADING,
        AD
    }
}
