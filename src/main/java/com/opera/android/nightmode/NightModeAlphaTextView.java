/*
 * A night-mode text view that also sets its view alpha on every mode change. It is half opaque at
 * night and fully opaque by day unless setAlphas supplies other values.
 */
package com.opera.android.nightmode;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 夜间模式 TextView，根据夜间模式设置一个不透明度。
 *
 */
public class NightModeAlphaTextView extends NightModeTextView
{
    private float nightAlpha = 0.5f;
    private float dayAlpha = 1f;

    public NightModeAlphaTextView(Context context)
    {
        super(context);
    }

    public NightModeAlphaTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public NightModeAlphaTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setNightMode(boolean nightMode) {
        super.setNightMode(nightMode);
        // View.setAlpha fades the whole view, including its background, not only the text colour.
        setAlpha(nightMode ? nightAlpha : dayAlpha);
    }

    /**
     * 设置夜间和白天模式下文本视图的不透明度。
     *
     * @param nightAlpha 夜间模式下的不透明度。 有效范围从0（完全透明）到1（完全不透明）。
     * @param dayAlpha 白天模式下的不透明度。 有效范围从0（完全透明）到1（完全不透明）。
     */
    public void setAlphas(float nightAlpha, float dayAlpha)
    {
        this.nightAlpha = nightAlpha;
        this.dayAlpha = dayAlpha;
        // Reapplying the current inherited mode makes the new alphas take effect at once instead
        // of at the next mode switch.
        setNightMode(nightMode);
    }
}
