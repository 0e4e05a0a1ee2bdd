/*
 * A ListView that appends the night-mode states to its drawable state while its night flag is set,
 * and passes the same state set to its divider, so both the list background and the divider follow
 * night mode. The flag is read from settings whenever the list is attached or returns from a
 * temporary detach. setNightMode refreshes the state only when the value changes.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.opera.android.settings.SettingsManager;

import unnamed.NightModeHelper;
import unnamed.NightModeListener;

public class NightModeListView extends ListView implements NightModeListener {
    protected boolean nightMode;

    public NightModeListView(Context context) {
        super(context);
        initView();
    }

    public NightModeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public NightModeListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }
    
    private void initView(){
        // A transparent cache color hint keeps the list from painting a solid fill behind its rows
        // while scrolling, so the state-driven background stays visible.
        this.setCacheColorHint(Color.TRANSPARENT);
    }

    @Override
    public void setNightMode(boolean night) {
        if (night == nightMode) {
            return;
        }

        nightMode = night;

        this.refreshDrawableState();
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        if (nightMode) {
            int[] drawableStates = super.onCreateDrawableState(extraSpace + NightModeHelper.nightModeState.length);
            mergeDrawableStates(drawableStates, NightModeHelper.nightModeState);
            return drawableStates;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        Drawable divider = getDivider();
        // Only stateful dividers react to setState; a plain color divider is left alone.
        if (divider != null) {
        	if(divider.isStateful()){
        		divider.setState(getDrawableState());
        	}
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!this.isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightModeEnabled());
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        if (!this.isInEditMode()) {
            setNightMode(SettingsManager.getInstance().isNightModeEnabled());
        }
    }

}
