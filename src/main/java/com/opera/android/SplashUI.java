/*
 * Sets up the splash screen's navigation controls to match where the navigation bar is placed.
 * With the bar at the bottom, the top tab and menu buttons are hidden and back and forward are
 * disabled; otherwise the bottom bar is hidden. setPortraitMode, which needs onFinishInflate to
 * have run first, resizes the bottom bar and shows its fullscreen controls only in landscape.
 */
package com.opera.android;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.custom_views.BaseView;
import com.opera.android.custom_views.OrientationLinearLayout;
import com.opera.android.custom_views.PortraitModeListener;
import com.opera.android.settings.SettingsManager;
import com.drarino.browser.R;

public class SplashUI extends BaseView implements PortraitModeListener {
	private OrientationLinearLayout bottomBar;

	public SplashUI(Context context) {
		super(context);
	}

	public SplashUI(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	private void updateBottomBarHeight(boolean isPortrait) {
		Resources resources = getResources();
		// Changes the bar's existing layout params object in place; the new height takes effect
		// when the bar is next laid out.
		ViewGroup.LayoutParams params = bottomBar.getLayoutParams();
		int height = isPortrait ? resources.getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait)
				: resources.getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_landscape);
		params.height = height;
	}

	@Override
	public void onFinishInflate() {
		this.bottomBar = ((OrientationLinearLayout) findViewById(R.id.splash_bottom_navigation_bar));
		if (SettingsManager.getInstance().isNavigationBarAtBottom()) {
			findViewById(R.id.splash_tab_button).setVisibility(GONE);
			findViewById(R.id.splash_opera_menu_button).setVisibility(GONE);
			bottomBar.findViewById(R.id.splash_bottom_navigation_bar_back_button).setEnabled(false);
			bottomBar.findViewById(R.id.splash_bottom_navigation_bar_forward_button).setEnabled(
					false);
		} else {
			bottomBar.setVisibility(GONE);
		}
	}

	@Override
	public void setPortraitMode(boolean isPortraitMode) {
		bottomBar.setPortraitMode(isPortraitMode);
		updateBottomBarHeight(isPortraitMode);
		// The fullscreen separator and button are hidden in portrait and shown in landscape.
		int visibility = isPortraitMode ? GONE : View.VISIBLE;
		findViewById(R.id.splash_bottom_navigation_bar_fullscreen_separator).setVisibility(
				visibility);
		findViewById(R.id.splash_bottom_navigation_bar_fullscreen_button).setVisibility(visibility);
	}
}
