/*
 * A frame layout that keeps its bottom padding in step with the system navigation bar and the
 * fullscreen setting. While attached, it registers eventListener with EventDispatcher and
 * unregisters it on detach. On attach it reads the fullscreen setting and recomputes the padding.
 * The static helpers let other code set the fullscreen flag, read bottomNavigationShown and
 * reapply padding. Every padding change goes through applyPadding.
 */
package com.opera.android;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;

import unnamed.PagerEventListener;

public class PagerView extends NightModeFrameLayout
{

    public PagerEventListener eventListener;

    public PagerView(Context context)
    {
        super(context);
        // Each constructor creates the listener and reads the padding size once; bottomPadding is
        // final, so later resource changes do not reach it.
        eventListener = new PagerEventListener(this, (byte)0);
        bottomPadding = getResources().getDimensionPixelSize(2131492952);
    }

    public PagerView(Context context, AttributeSet attributeset)
    {
        super(context, attributeset);
        eventListener = new PagerEventListener(this, (byte)0);
        bottomPadding = getResources().getDimensionPixelSize(2131492952);
    }

    public PagerView(Context context, AttributeSet attributeset, int i)
    {
        super(context, attributeset, i);
        eventListener = new PagerEventListener(this, (byte)0);
        bottomPadding = getResources().getDimensionPixelSize(2131492952);
    }

	public final void refreshBottomPadding() {
		// Passes the current system navigation-bar state as showPadding, not the
		// bottomNavigationShown field.
		applyPadding(SystemUtil.getSystemInfo().isBottomNavigationBarShown());
	}

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        EventDispatcher.register(eventListener);
        // Fullscreen is read before the padding refresh, so the padding uses the current setting.
        fullscreen = SettingsManager.getInstance().getBoolean("fullscreen");
        refreshBottomPadding();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        EventDispatcher.unregister(eventListener);
    }

    private boolean fullscreen;
    public boolean bottomNavigationShown;
    private final int bottomPadding;
    
	public static void setBottomPadding(PagerView pagerview, boolean showPadding) {
		pagerview.applyPadding(showPadding);
	}
	
	public static boolean isBottomNavigationShown(PagerView pagerview) {
		return pagerview.bottomNavigationShown;
	}
	
	/**
	 * When bottomNavigationShown and fullscreen are both true, the bottom padding is 0. Otherwise
	 * it is bottomPadding if showPadding is true and 0 if showPadding is false.
	 */
	private void applyPadding(boolean showPadding) {
		// With bottomNavigationShown true and fullscreen false, flag1 is false; a true showPadding
		// then makes flag2 false, and bottomPadding is applied.
		boolean flag1 = bottomNavigationShown && fullscreen;
		boolean flag2;
		if (!flag1)
			flag2 = !showPadding;
		else
			flag2 = flag1;		
		// Only the bottom edge changes; the other three sides keep their current padding.
		setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), flag2 == false ? bottomPadding : 0);
	}

	/**
	 * Stores the flag without reapplying padding, so the new value takes effect at the next
	 * refresh. Returns its argument.
	 */
	public static boolean setFullscreen(PagerView pagerview, boolean fullscreen) {
		pagerview.fullscreen = fullscreen;
		return fullscreen;
	}

	public static void refreshPadding(PagerView pagerview) {
		pagerview.refreshBottomPadding();
	}

}
