/*
 * Provides the main menu panel, a ScrollView that holds navigation buttons, downloads, settings
 * and exit entries, and a block of compression savings. onFinishInflate resolves the child views,
 * wires the click handlers and posts a MenuReadyTask. The listener and tab manager must be set
 * before the menu is clicked or shown. show refreshes the items from the active tab and the
 * settings, then plays a grow animation. hide plays a shrink animation whose end sets the menu
 * GONE and runs the caller's callback. setCompressionPosition and setPortrait move one compression
 * view among a top container, a bottom container and a landscape container.
 */
package com.opera.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.opera.android.browser.NavigationDirection;
import com.opera.android.browser.NavigationRequest;
import com.opera.android.browser.TabManager;
import com.opera.android.browser.WebTab;
import com.opera.android.compression.CompressionStats;
import com.opera.android.custom_views.PriceBubble;
import com.opera.android.custom_views.ToggleSwitch;
import com.opera.android.news.NewsUrlChecker;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DataSizeFormatter;
import com.opera.android.utilities.MenuLifecycle;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.ViewAnimations;
import com.drarino.browser.R;

public class OperaMenu extends ScrollView
        implements View.OnClickListener, View.OnLongClickListener, Animation.AnimationListener, MenuLifecycle {

    protected OperaMenuListener listener;
    protected boolean portrait;
    /**
     * compressionView is a single view that gets re-parented. compressionContainer is the portrait
     * container currently chosen to hold it.
     */
    protected View compressionView;
    protected LinearLayout compressionContainer;
    /**
     * When true, the menu anchors at the bottom right, shows the bottom navigation bar, and uses
     * the bottom grow and shrink animations.
     */
    protected boolean compressionOnTop;
    private TabManager tabManager;
    private ToggleSwitch compressionSwitch;
    private TextView compressionPercentage;
    private TextView compressionPercentageText;
    private TextView totalDataSaved;
    /**
     * show asserts this is null, so each show needs a hide animation start or a
     * clearFocusReturnView call before the next show.
     */
    private View focusReturnView;
    private FrameLayout landscapeContainer;
    private View verticalDivider;
    /**
     * Set by hide, run once when the hide animation ends, then cleared.
     */
    private Runnable hideCallback;

    public OperaMenu(Context context) {
        super(context);
    }

    public OperaMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OperaMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void setupListeners() {
        compressionSwitch.setListener(new CompressionToggleListener(this));
    }

    /**
     * Called once from onFinishInflate, after the views it uses have been looked up.
     */
    private void setupMainMenuClicks() {
        setupActionBarClicks();
        setupListeners();
        setupBottomBarClicks();
        setupCompressionSwitch();
    }

    private void updateCompressionSwitch() {
        // The switch position and the enabled state of the stat texts both follow the
        // "compression" setting.
        final boolean compressionEnabled = SettingsManager.getInstance().getBoolean("compression");
        compressionSwitch.setOn(compressionEnabled);
        setCompressionEnabled(compressionEnabled);
    }

    private void updateCompressionStats() {
        final Resources res = getContext().getResources();
        // For example, a saved percentage of 37 shows as "37%". data_received is filled with the
        // formatted received and original sizes.
        compressionPercentage.setText(CompressionStats.instance.data.getSavedPercentage() + "%");
        totalDataSaved.setText(res.getString(R.string.data_received,
                DataSizeFormatter.format(CompressionStats.instance.data.getReceivedSize()),
                DataSizeFormatter.format(CompressionStats.instance.data.getOriginalSize())));
    }

    final void updateMenuItems() {
        // Requires a tab manager with an active tab. Share needs a valid URL that is neither
        // excluded nor news. Find-in-page needs a valid URL or a tab that supports it. Forward
        // follows canGoForward.
        final WebTab tab = tabManager.getActiveTab();
        final String url = tab.getUrl();
        final boolean urlValid = !StringUtils.isExcludedUrl(url) && StringUtils.isUrl(url);
        final boolean news = NewsUrlChecker.isNewsUrl(url);
        final boolean shareEnabled = !news && urlValid;
        final boolean findInPageEnabled = urlValid || tab.supportsFindInPage();
        setShareEnabled(shareEnabled);
        setFindInPageEnabled(findInPageEnabled);
        setForwardEnabled(tab.canGoForward());
    }

    protected void setupActionBarClicks() {
        findViewById(R.id.menu_downloads).setOnClickListener(this);
        findViewById(R.id.menu_settings).setOnClickListener(this);

    }

    /**
     * Shows the menu.
     *
     * @param returnFocusTo A view that should recieve focus when the menu is hidden, or null.
     */
    @Override
    public void show(View returnFocusTo) {
        // These asserts catch a second show without an intervening reset, and a menu frame that
        // cannot take focus.
        assert focusReturnView == null;
        focusReturnView = returnFocusTo;
        View menuFrame = findViewById(R.id.opera_menu_frame);
        assert(menuFrame.isFocusable());
        assert(menuFrame.isFocusableInTouchMode());
        boolean focused = menuFrame.requestFocus();
        assert(focused);
        // Contents are refreshed before the animation starts, so the first frame already shows the
        // current state.
        updateCompressionSwitch();
        updateMenuItems();
        updateCompressionStats();
        // Any animation still running on the menu is cancelled before the grow animation starts.
        refreshAnimation();
        startAnimation(AnimationUtils.loadAnimation(getContext(),
                compressionOnTop ? R.animator.grow_fade_in_bottom : R.animator.grow_fade_in));
        // This enabled state is reversed when the next hide animation starts.
        setEnabled(true);
        setVisibility(View.VISIBLE);

        // Force a layout up the entire view hierarchy.
        for (View v = this; v != null; ) {
            v.requestLayout();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
    }

    @Override
    public void hide(Runnable callback) {
        // A second hide before the first one ends replaces the stored callback, so only the last
        // callback runs.
        hideCallback = callback;
        Context ctx = getContext();
        refreshAnimation();
        final Animation anim = AnimationUtils.loadAnimation(ctx, compressionOnTop ? R.animator.shrink_fade_out_bottom : R.animator.shrink_fade_out);
        // With this view as the listener, onAnimationStart disables the menu and onAnimationEnd
        // sets it GONE and runs the callback.
        anim.setAnimationListener(this);
        startAnimation(anim);
    }


    protected void setCompressionEnabled(boolean enabled) {
        compressionPercentage.setEnabled(enabled);
        compressionPercentageText.setEnabled(enabled);
        totalDataSaved.setEnabled(enabled);
    }

    public void setCompressionPosition(boolean isTop, boolean force) {
        // force runs the update even when isTop matches the current value; the assertion then
        // allows the container to stay the same.
        if (compressionOnTop != isTop || force) {
            compressionOnTop = isTop;
            int topNavigationBarVisibility, bottomNavigationBarVisibility;
            int backgroundId;
            int gravity;
            if (compressionOnTop) {
                //hide regular buttons, enable navigation bar layout
                bottomNavigationBarVisibility = View.VISIBLE;
                topNavigationBarVisibility = View.GONE;
                backgroundId = R.drawable.opera_menu2;
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
            } else {
                bottomNavigationBarVisibility = View.GONE;
                topNavigationBarVisibility = View.VISIBLE;
                backgroundId = R.drawable.opera_menu;
                gravity = Gravity.TOP | Gravity.RIGHT;
            }
            findViewById(R.id.opera_menu_bottom_navigation_bar_specific).setVisibility(bottomNavigationBarVisibility);
            findViewById(R.id.opera_menu_action_bar_specific).setVisibility(topNavigationBarVisibility);
            setBackgroundResource(backgroundId);
            ((FrameLayout.LayoutParams)getLayoutParams()).gravity = gravity;
            LinearLayout newContainer = (LinearLayout)findViewById(compressionOnTop ? R.id.opera_menu_compression_portrait_container_top
                    : R.id.opera_menu_compression_portrait_container_bottom);

            assert(force || compressionContainer != newContainer);
            // The view moves only in portrait. In landscape, only the reference changes, and
            // setPortrait later places the view in the chosen container.
            if (portrait) {
                compressionContainer.setVisibility(View.GONE);
                compressionContainer.removeView(compressionView);
                // Index 0 puts it first in the top container; index 1 puts it after the first
                // child in the bottom container.
                newContainer.addView(compressionView, compressionOnTop ? 0 : 1);
                newContainer.setVisibility(View.VISIBLE);
            }
            compressionContainer = newContainer;
            compressionContainer.requestLayout();
        }
    }

    protected void setupBottomBarClicks() {
        // These are the buttons of the top-mode bar; forward also gets a long click that opens the
        // tab history popup.
        View bar = findViewById(R.id.opera_menu_action_bar_specific);
        bar.findViewById(R.id.history_button).setOnClickListener(this);
        bar.findViewById(R.id.home_button).setOnClickListener(this);
        bar.findViewById(R.id.favorites_button).setOnClickListener(this);
        bar.findViewById(R.id.find_in_page_button).setOnClickListener(this);
        bar.findViewById(R.id.forward_button).setOnClickListener(this);
        bar.findViewById(R.id.forward_button).setOnLongClickListener(this);
        bar.findViewById(R.id.share_button).setOnClickListener(this);
    }

    protected void setupCompressionSwitch() {
        // These are the bottom bar's buttons, whose find-in-page id differs from the top bar's.
        View compressionBar = findViewById(R.id.opera_menu_bottom_navigation_bar_specific);
        compressionBar.findViewById(R.id.history_button).setOnClickListener(this);
        compressionBar.findViewById(R.id.home_button).setOnClickListener(this);
        compressionBar.findViewById(R.id.share_button).setOnClickListener(this);
        compressionBar.findViewById(R.id.menu_find_in_page).setOnClickListener(this);
    }

    public boolean isMenuShown() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void clearFocusReturnView() {
        focusReturnView = null;
    }

    @Override
    public void refreshAnimation() {
        ViewAnimations.cancelAnimation((View) this, (Animation.AnimationListener) this);
    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // Runs for animations whose listener is this view, which only hide sets, so reaching the
        // end means the menu is now hidden.
        setVisibility(View.GONE);
        if (hideCallback != null) {
            hideCallback.run();
            hideCallback = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation arg0) {
    }

    @Override
    public void onAnimationStart(Animation arg0) {
        // Focus is returned at the start of the hide, and only to a target that is on screen; the
        // reference is dropped either way.
        if (focusReturnView != null) {
            if (focusReturnView.isShown()) {
                focusReturnView.requestFocus();
            }
            focusReturnView = null;
        }
        // Disabling the menu here stops clicks from landing while it fades out.
        setEnabled(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.history_button:
            { listener.onShowHistory(); break; }
            case R.id.find_in_page_button:
            case R.id.menu_find_in_page:
            { listener.onFindInPage(); break; }
            case R.id.share_button:
            { listener.onShare(); break; }
            // Home and favorites post the same TabMessage, and forward also goes through the
            // message bus rather than the listener.
            case R.id.home_button:
            case R.id.favorites_button:
            { MessageBus.post(new TabMessage(1)); break; }
            case R.id.forward_button:
            { MessageBus.post(new NavigationRequest(NavigationDirection.FORWARD));  break;}
            case R.id.menu_settings:
            { listener.onShowSettings();  break;}
            case R.id.menu_downloads:
            { listener.onShowDownloads();  break; }
            // Exit is the last case, so it needs no break.
            case R.id.menu_exit:
            {listener.onExit(); }

        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        compressionPercentage = (TextView) findViewById(R.id.compression_percentage);
        compressionPercentageText = (TextView) findViewById(R.id.compression_percentage_text);
        totalDataSaved = (TextView) findViewById(R.id.total_data_saved);
        compressionSwitch = (ToggleSwitch) findViewById(R.id.compression_switch);
        compressionView = findViewById(R.id.opera_menu_compression);
        // Starting in the bottom portrait container with portrait true matches compressionOnTop
        // starting false.
        compressionContainer = (LinearLayout) findViewById(R.id.opera_menu_compression_portrait_container_bottom);
        landscapeContainer = (FrameLayout) findViewById(  R.id.opera_menu_compression_landscape_container);
        verticalDivider = findViewById(R.id.opera_menu_vertical_divider);
        setupMainMenuClicks();
        View close = findViewById(R.id.menu_exit);
        close.setOnClickListener(this);
        close.setVisibility(View.VISIBLE);
        findViewById(R.id.opera_menu_exit_divider).setVisibility(View.VISIBLE);
        portrait = true;
        // Readiness is announced as a posted task at Main priority, not through a direct call.
        MessageBus.postTask(new MenuReadyTask(this), MessagePriority.Main);
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long click unconsumed when no history menu applies. The
        // context cast requires a BrowserActivity, and the popup is anchored to the root's
        // main_frame view.
        final WebTab tab = tabManager.getActiveTab();
        if (!ContextMenuUtils.canShowHistoryMenu(tab, false)) {
            return false;
        }
        Context ctx = getContext();
        PriceBubble bubble = ContextMenuUtils.createHistoryMenu(ctx, tab, false, getRootView().findViewById(R.id.main_frame));
        ((BrowserActivity)ctx).showPopup(bubble);
        listener.onPopupShown();
        return true;
    }

    public void setFindInPageEnabled(boolean enabled) {
        // The find-in-page buttons of both bars are kept in step, as share is in setShareEnabled.
        findViewById(R.id.find_in_page_button).setEnabled(enabled);
        findViewById(R.id.menu_find_in_page).setEnabled(enabled);
    }

    public void setForwardEnabled(boolean enabled) {
        findViewById(R.id.forward_button).setEnabled(enabled);
    }

    public void setListener(OperaMenuListener listener) {
        this.listener = listener;
    }

    public void setPortrait(boolean shouldBePortrait) {
        // Moves the compression view between the current portrait container and the landscape
        // container, showing the vertical divider only in landscape; an unchanged value does
        // nothing.
        if (portrait != shouldBePortrait) {
            portrait = shouldBePortrait;
            if (portrait) {
                compressionContainer.setVisibility(View.VISIBLE);
                landscapeContainer.setVisibility(View.GONE);
                verticalDivider.setVisibility(View.GONE);
                landscapeContainer.removeView(compressionView);
                compressionContainer.addView(compressionView, compressionOnTop ? 0 : 1);
                compressionContainer.requestLayout();
            } else {
                compressionContainer.setVisibility(View.GONE);
                landscapeContainer.setVisibility(View.VISIBLE);
                verticalDivider.setVisibility(View.VISIBLE);
                compressionContainer.removeView(compressionView);
                landscapeContainer.addView(compressionView);
                landscapeContainer.requestLayout();
            }
        }
    }

    public void setShareEnabled(boolean enabled) {
        findViewById(R.id.opera_menu_bottom_navigation_bar_specific).findViewById(R.id.share_button).setEnabled(enabled);
        findViewById(R.id.opera_menu_action_bar_specific).findViewById(R.id.share_button).setEnabled(enabled);
    }

    public void setTabManager(TabManager tabManager) {
        this.tabManager = tabManager;
    }
}
