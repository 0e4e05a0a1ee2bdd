/*
 * Splash layout that imitates the browser chrome: a top action bar of five buttons and an optional
 * bottom navigation bar. onFinishInflate looks up the views and sets the bottom bar from the
 * navigation-bar-at-bottom setting. setHidden then switches between a full action bar and a
 * reduced one, where the bottom bar takes over when that setting is on. While attached to an
 * activity window, the view applies the IME controller's keyboard mode and restores the previous
 * mode on detach.
 */
package com.opera.android.splash;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;

import com.opera.android.R;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IMEController;

import unnamed.DelayedDrawLayout;

/**
 * UI for the splash screen.
 */
public class SplashUI extends DelayedDrawLayout {

    private View bottomNavigationBar;
    private View backButton;
    private View forwardButton;
    private View tabButton;
    private View favoritesButton;
    private View menuButton;
    private View actionBarSeparator;

    /**
     * Holds the back, forward, tab, favorites and menu buttons so updateButtonWidth can resize
     * them in one loop.
     */
    private View[] actionButtons;
    /**
     * Drives both the bottom bar and the action-bar buttons; changed only through setHidden.
     */
    private boolean hidden;

    /**
     * Holds the keyboard mode from before attach; null means no window was found and there is
     * nothing to restore.
     */
    private IMEController.KeyboardMode keyboardMode = null;

    public SplashUI(Context context) {
        super(context);
    }

    public SplashUI(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        bottomNavigationBar = findViewById(R.id.splash_bottom_navigation_bar);

        View actionBar = findViewById(R.id.splash_action_bar);
        backButton = actionBar.findViewById(R.id.splash_back_button);
        forwardButton = actionBar.findViewById(R.id.splash_forward_button);
        tabButton = actionBar.findViewById(R.id.splash_tab_button);
        favoritesButton = actionBar.findViewById(R.id.splash_favorites_button);
        menuButton = actionBar.findViewById(R.id.splash_opera_menu_button);

        actionButtons = new View[]{backButton, forwardButton, tabButton,
            favoritesButton, menuButton};

        // With the bar at the bottom it stays in the layout with back and forward disabled;
        // otherwise it is removed until updateBottomBar shows it.
        if (SettingsManager.getInstance().isNavigationBarAtBottom()) {
            bottomNavigationBar.findViewById(R.id.splash_bottom_navigation_bar_back_button).setEnabled(false);
            bottomNavigationBar.findViewById(R.id.splash_bottom_navigation_bar_forward_button).setEnabled(false);
        } else {
            bottomNavigationBar.setVisibility(View.GONE);
        }

        actionBarSeparator = actionBar.findViewById(R.id.splash_actionbar_seperator);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        Window window = findWindow();
        if (window != null) {
            // The current mode is read before setKeyboardMode changes it, so detaching can
            // restore the previous mode.
            keyboardMode = IMEController.getKeyboardMode();
            IMEController.setKeyboardMode(window);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (keyboardMode != null) {
            Window window = findWindow();
            if (window != null) {
                IMEController.setKeyboardMode(window, keyboardMode);
            }
        }
    }

    /**
     * Only an Activity context has a window here; for any other context this returns null and the
     * keyboard mode is left untouched.
     */
    private Window findWindow() {
        Context context = getContext();
        if (context instanceof Activity) {
            return ((Activity) context).getWindow();
        } else {
            return null;
        }
    }

    private void updateButtonVisibility() {
        // Back, forward, favorites and the separator disappear whenever the view is hidden.
        final int baseVisibility = hidden ? View.GONE : View.VISIBLE;
        // Tab and menu stay visible unless the view is hidden and the bar is at the bottom. So
        // hidden with a top bar keeps just these two, while hidden with a bottom bar removes all
        // five.
        final int versioningVisibility = !hidden || !SettingsManager
                .getInstance().isNavigationBarAtBottom() ? View.VISIBLE : View.GONE;

        backButton.setVisibility(baseVisibility);
        forwardButton.setVisibility(baseVisibility);
        tabButton.setVisibility(versioningVisibility);
        favoritesButton.setVisibility(baseVisibility);
        menuButton.setVisibility(versioningVisibility);

        actionBarSeparator.setVisibility(baseVisibility);
    }

    /**
     * Hidden selects the portrait button width and shown selects the landscape one, applied to all
     * five buttons.
     */
    private void updateButtonWidth() {
        Resources res = getResources();

        int newWidth = hidden ? res
                .getDimensionPixelSize(R.dimen.action_bar_button_width_portrait)
                : res.getDimensionPixelSize(R.dimen.action_bar_button_width_landscape);

        for (View actionButton : this.actionButtons) {
            actionButton.getLayoutParams().width = newWidth;
            actionButton.requestLayout();
        }
    }

    private void updateViews() {
        updateButtonWidth();
        updateButtonVisibility();
    }

    /**
     * Must be called only after inflation, since the updates use the views found in
     * onFinishInflate.
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
        updateBottomBar();
        updateViews();
    }

    /**
     * The bottom bar is visible only when hidden and the bar-at-bottom setting are both true;
     * every other combination removes it.
     */
    private void updateBottomBar() {
        if (hidden && SettingsManager.getInstance().isNavigationBarAtBottom()) {
            bottomNavigationBar.setVisibility(View.VISIBLE);
        } else {
            bottomNavigationBar.setVisibility(View.GONE);
        }
    }

}
