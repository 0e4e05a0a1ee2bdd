package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.support.v4.app.FragmentActivity;
import android.widget.FrameLayout;

import com.drarino.browser.R;
import com.opera.android.brightness.BrightnessDialog;
import com.opera.android.control_center.ControlCenterDialog;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.AnimatableMenu;

import unnamed.ReloadEvent;
import unnamed.TabManager;
import unnamed.TrafficStatisticEvent;

/**
 * The function menu: two pages of buttons in an OperaMenuViewPager. Each button reaches its job
 * through the Listener (the main activity), an event, or the setting that it toggles; the main
 * activity reacts to setting changes in its own handler.
 */
public class OperaFunctionMenu extends FrameLayout implements AnimatableMenu, View.OnClickListener {

    /** What the menu's buttons ask the main activity for. */
    public interface Listener {
        void onShare();

        void onShowFindInPage();

        void onShowSettings();

        void onShowDownloads();

        void onShowBookmarkHistory();

        void onShowSavedPage();

        void onExit();

        void setNightMode(boolean enabled);

        void requestHideMenu(boolean shouldAnimate);
    }

    private static final int[] BUTTONS = {
            R.id.function_menu_bookmark_button, R.id.function_menu_downloads_button,
            R.id.function_menu_savedpage_button_bottom, R.id.function_menu_settings_button,
            R.id.function_menu_share_button, R.id.function_menu_find_button_top,
            R.id.function_menu_reload_button, R.id.function_menu_night_button,
            R.id.function_menu_private_button, R.id.function_menu_image_button,
            R.id.function_menu_font_button, R.id.function_menu_exit_button,
            R.id.function_menu_brightness_button, R.id.function_menu_data_traffic_button,
    };

    private Listener mListener;
    private TabManager mTabManager;
    private OperaMenuViewPager mPager;
    private boolean mPortrait = true;
    private boolean mBottomNavigation;
    private boolean mTablet;
    private boolean mOperaBrowser;

    public OperaFunctionMenu(Context context) {
        super(context);
    }

    public OperaFunctionMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Fills the pager with the two pages and wires every button of both. */
    public void initialize() {
        mPager = (OperaMenuViewPager) findViewById(R.id.menu_items);
        OperaMenuPagerAdapter adapter = new OperaMenuPagerAdapter(getContext());
        mPager.setAdapter(adapter);
        for (Object page : adapter.views) {
            for (int id : BUTTONS) {
                View button = ((View) page).findViewById(id);
                if (button != null) {
                    button.setOnClickListener(this);
                }
            }
        }
        updateStates();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void setTabManager(TabManager tabManager) {
        mTabManager = tabManager;
    }

    public void setTablet(boolean tablet) {
        mTablet = tablet;
    }

    public void setOperaBrowser(boolean operaBrowser, boolean update) {
        mOperaBrowser = operaBrowser;
        if (update) {
            updateStates();
        }
    }

    public void setPortrait(boolean portrait) {
        mPortrait = portrait;
    }

    public void setBottomNavigation(boolean bottom, boolean animate) {
        mBottomNavigation = bottom;
    }

    /** Marks the toggle buttons with the current settings. */
    private void updateStates() {
        SettingsManager settings = SettingsManager.getInstance();
        select(R.id.function_menu_night_button, settings.isNightMode());
        select(R.id.function_menu_private_button, settings.getBoolean("private_mode"));
        select(R.id.function_menu_image_button,
                settings.getImageMode() == SettingsManager.ImageMode.NO_IMAGES);
    }

    private void select(int id, boolean selected) {
        if (mPager == null) {
            return;
        }
        View button = mPager.findViewById(id);
        if (button != null) {
            button.setSelected(selected);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener == null) {
            return;
        }
        SettingsManager settings = SettingsManager.getInstance();
        int id = v.getId();
        mListener.requestHideMenu(true);
        if (id == R.id.function_menu_bookmark_button) {
            mListener.onShowBookmarkHistory();
        } else if (id == R.id.function_menu_downloads_button) {
            mListener.onShowDownloads();
        } else if (id == R.id.function_menu_savedpage_button_bottom) {
            mListener.onShowSavedPage();
        } else if (id == R.id.function_menu_settings_button) {
            mListener.onShowSettings();
        } else if (id == R.id.function_menu_share_button) {
            mListener.onShare();
        } else if (id == R.id.function_menu_find_button_top) {
            mListener.onShowFindInPage();
        } else if (id == R.id.function_menu_reload_button) {
            EventDispatcher.post(new ReloadEvent());
        } else if (id == R.id.function_menu_night_button) {
            mListener.setNightMode(!settings.isNightMode());
        } else if (id == R.id.function_menu_private_button) {
            settings.setBoolean("private_mode", !settings.getBoolean("private_mode"));
        } else if (id == R.id.function_menu_image_button) {
            // Toggles between no images and the default quality.
            settings.setInt("image_mode", settings.getImageMode() == SettingsManager.ImageMode.NO_IMAGES
                    ? SettingsManager.ImageMode.MEDIUM.ordinal()
                    : SettingsManager.ImageMode.NO_IMAGES.ordinal());
        } else if (id == R.id.function_menu_font_button) {
            new ControlCenterDialog().show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                    "control_center");
        } else if (id == R.id.function_menu_brightness_button) {
            new BrightnessDialog().show(((FragmentActivity) getContext()).getSupportFragmentManager(),
                    "brightness_dialog");
        } else if (id == R.id.function_menu_data_traffic_button) {
            EventDispatcher.post(new TrafficStatisticEvent());
        } else if (id == R.id.function_menu_exit_button) {
            mListener.onExit();
        }
        updateStates();
    }

    @Override
    public void attach(View target) {
        show();
    }

    @Override
    public void runWithAnimation(Runnable endAction, boolean wasDismissed) {
        if (endAction != null) {
            endAction.run();
        }
        hide();
    }

    @Override
    public void show() {
        if (mPager != null) {
            mPager.resetToFirstPage();
        }
        updateStates();
        setVisibility(View.VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(View.GONE);
    }
}
