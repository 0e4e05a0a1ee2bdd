/*
 * Empty view that reserves room for the title bar. It takes whatever width its parent offers and a
 * fixed height read once at construction from the titlebar_height dimension.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.util.AttributeSet;

import com.drarino.browser.R;
import com.opera.android.nightmode.NightModeView;

public class TitleBarPlaceHolder extends NightModeView {

    private int height;

    public TitleBarPlaceHolder(Context context) {
        super(context);
        initHeight();
    }

    public TitleBarPlaceHolder(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHeight();
    }

    public TitleBarPlaceHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHeight();
    }

    private void initHeight() {
        height = getResources().getDimensionPixelSize(R.dimen.titlebar_height);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The parent's height spec is ignored, so the view is always exactly the title bar height.
        int measuredHeight = height;
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

}
