/*
 * Gives the layout bottom padding equal to the bottom navigation bar height while the activity
 * shows that bar, so content sits above it. The padding drops to zero when the current page shows
 * the bar itself and the bottom-bar setting is on. The event handler is registered only while the
 * view is attached, and each attach rereads both the setting and the activity state.
 */
package unnamed;

import android.content.Context;

import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

/**
 *
 * 底部导航栏显示的布局
 */
public class BottomNavPaddingLayout extends NightModeFrameLayout {
    private boolean bottomNavEnabled;

    /**
     * Read once at construction, from the portrait dimension.
     */
    private final int bottomNavHeight = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait);
    /**
     * Whether the current page is showing the bottom navigation bar.
     */
    private boolean barVisible;

    public BottomNavPaddingLayout(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventDispatcher.register(eventHandler);
        bottomNavEnabled = SettingsManager.getInstance().isNavigationBarAtBottom();
        refreshPadding();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventDispatcher.unregister(eventHandler);
    }

    // No padding is needed when the current page shows the bar itself.
    private void updatePadding(boolean barVisible) {
        // The field barVisible is the page's own flag, while the parameter is the activity's bar
        // state. When the page shows the bar and the bottom setting is on, the parameter is forced
        // false, so the padding becomes 0.
        if (this.barVisible && bottomNavEnabled) {
            barVisible = false;
        }
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(),
                barVisible ? bottomNavHeight : 0);
    }

    private void refreshPadding() {
        // Asks the activity directly instead of waiting for an event.
        boolean barVisible = SystemUtil.getActivity().isBottomNavigationBarShown();
        updatePadding(barVisible);
    }

    // Set whether the current pager is showing the bottom navigation bar.
    public void setBarVisible(boolean visible) {
        barVisible = visible;
        refreshPadding();
    }


    class BottomNavEventHandler {
        @Subscribe
        public void onNavEvent(BarVisibilityEvent event) {
            // Uses the event's visibility without asking the activity again.
            updatePadding(event.visible); // Update padding accordingly.
        }

        @Subscribe
        public void onSettingsEvent(FullscreenEvent event) {
            // This value only changes the result of updatePadding while the page flag is set, so
            // the refresh below is skipped otherwise.
            bottomNavEnabled = event.fullscreen;
            if (barVisible) { // Update view padding now.
                refreshPadding();
            }
        }
    }

    /**
     * Kept in a field so that the same instance passed to register is later passed to unregister.
     */
    public BottomNavEventHandler eventHandler = new BottomNavEventHandler();
}
