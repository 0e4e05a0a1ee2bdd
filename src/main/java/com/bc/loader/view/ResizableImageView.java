/*
 * ImageView that, when it has a drawable, takes the width offered by its parent and a height that
 * keeps the drawable's aspect ratio. Without a drawable it measures like a plain ImageView.
 */
package com.bc.loader.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ResizableImageView extends ImageView {

    public ResizableImageView(Context context) {
        super(context);
    }


    public ResizableImageView(Context context, AttributeSet attributeset) {
        super(context, attributeset);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable drawable = getDrawable();
        if (drawable != null) {
            int diw = drawable.getIntrinsicWidth();
            int dih = drawable.getIntrinsicHeight();
            // 根据父布局给孩子指定的期望宽度，来计算孩子的高度
            int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
            // Example: an offered width of 300 with a 100x50 drawable gives ceil(300*50/100) =
            // 150. Only the size part of the width spec is read, and the height spec is not
            // consulted, so any height limit from the parent is not applied.
            int desiredHeight = (int) Math.ceil((float) desiredWidth * (float) dih / (float) diw);
            setMeasuredDimension(desiredWidth, desiredHeight);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
