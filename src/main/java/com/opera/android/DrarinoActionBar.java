/*
 * Specializes the base action bar with three overrides and two helpers. canSlide answers true
 * outright in two cases and otherwise defers to the parent. setBarStyle switches the omni bar's
 * edit mode and the button set while DrarinoOmniBar's usesDefaultDisplay flag is off. The search
 * engine icon is set from a fresh drawable instance. The URL field's input type can be read and
 * written through the bar.
 */
package com.opera.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.opera.android.browser.WebTab;
import com.opera.android.search.SearchEngineManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceUtils;

public class DrarinoActionBar extends com.opera.android.ActionBar {

    public DrarinoActionBar(Context context) {
        super(context);
    }

    public DrarinoActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrarinoActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canSlide(WebTab tab) {
        final SettingsManager settings = SettingsManager.getInstance();
        // Sliding is allowed without further checks when the settings slide check is disabled or
        // the device type reports 1; only in other cases does the base class decide.
        if (!settings.isSlideCheckEnabled() || DeviceUtils.getDeviceType() == 1) {
            return true;
        } else {
            return super.canSlide(tab);
        }
    }

    /**
     * usesDefaultDisplay is false while the mode change and the button-set change run, and is set
     * back to true afterwards. SearchEngine puts the omni bar in Edit mode; every other mode puts
     * it in Browse.
     */
    public void setBarStyle(ActionBarMode newMode) {
        boolean searchEngineMode = newMode == ActionBarMode.SearchEngine;
        ((DrarinoOmniBar)omniBar).usesDefaultDisplay = false;
        omniBar.setMode(!searchEngineMode ? OmniBarEditMode.Browse : OmniBarEditMode.Edit);
        currentMode = newMode;
        setButtonSet(newMode);
        ((DrarinoOmniBar)omniBar).usesDefaultDisplay = true;
    }

    @Override
    public void updateSearchEngineIcon() {
        if (SearchEngineManager.getInstance().getDefaultEngine() != null) {
            // The default engine is looked up a second time here rather than held in a local.
            Drawable d = SearchEngineManager.getInstance().getDefaultEngine().getIcon(getResources());
            // newDrawable on the constant state gives the bar its own drawable instance, separate
            // from the engine's. A null icon is passed on as null.
            setSearchEngineIcon(d != null ? d.getConstantState().newDrawable(getResources()) : d);
        } else {
            setSearchEngineIcon(null);
        }
    }

    /**
     * Both accessors reach straight through to the omni bar's URL field.
     */
    int getUrlInputType() {
        return omniBar.getUrlField().getInputType();
    }

    void setUrlInputType(int inputType) {
        omniBar.getUrlField().setInputType(inputType);
    }

}
