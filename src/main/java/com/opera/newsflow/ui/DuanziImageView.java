/*
 * An image view that sizes itself from its drawable's aspect ratio and tracks bitmap drawables as
 * they are swapped in and out. onMeasure starts from the drawable's intrinsic size, or from the
 * size given to setFallbackSize when the intrinsic size is unknown. It scales that size to
 * whichever dimension the layout params fix, then caps the height at width times a ratio read from
 * the HWRatio styleable. Each image setter marks the replaced drawable, and every layer of a
 * LayerDrawable, as no longer in use; setImageDrawable also marks the new drawable as in use.
 */
package com.opera.newsflow.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeImageView;

import unnamed.RefCountedBitmapDrawable;

public class DuanziImageView extends NightModeImageView {

    private int fallbackWidth;
    private int fallbackHeight;

    /**
     * A ratio of 0 or below disables the height cap; it stays 0 when the one-argument constructor
     * is used.
     */
    private float ratio = 0.0F;
    /**
     * Captured once at inflation, so later setScaleType calls do not change onMeasure; it stays
     * null for the one-argument constructor.
     */
    private ImageView.ScaleType scaleType;

    public DuanziImageView(Context context) {
        super(context);
    }

    public DuanziImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initStateHelper(context, attrs);
    }

    public DuanziImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initStateHelper(context, attrs);
    }

    private void initStateHelper(Context context, AttributeSet attrs) {
        // Index 0 is the first attribute declared in HWRatio.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.HWRatio);
        ratio = a.getFloat(0, 0.0F);
        a.recycle();
        scaleType = getScaleType();
    }

    public void setFallbackSize(int fallbackWidth, int fallbackHeight) {
        this.fallbackWidth = fallbackWidth;
        this.fallbackHeight = fallbackHeight;
    }

    /**
     * Despite its name, this only returns the ratio.
     */
    public float refreshState() {
        return this.ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable image = this.getDrawable();
        int layoutWidth, layoutHeight;
        if (image == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int imageWidth = image.getIntrinsicWidth();
        int imageHeight = image.getIntrinsicHeight();
        // Drawables with no intrinsic size report -1, which routes them to the fallback size.
        if (imageWidth <= 0 || imageHeight <= 0) {
            imageWidth = this.fallbackWidth;
            imageHeight = this.fallbackHeight;
        }
        // If the fallback was never set it is 0, and measuring falls back to the default
        // behaviour.
        if (imageWidth > 0 && imageHeight > 0) {
            final int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
            final int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            // Without matching layout params, the image's own size is used.
            layoutWidth = imageWidth;
            layoutHeight = imageHeight;
            if (this.scaleType == ScaleType.MATRIX) {
                // This fits the image width to the available width; for example, an image 200 wide
                // with 600 available gets a scale of 3.
                final float scale = (float) maxWidth / imageWidth;
                Matrix matrix = this.getImageMatrix();
                matrix.setScale(scale, scale);
                this.setImageMatrix(matrix);
            }
            ViewGroup.LayoutParams paramsLayoutParams = this.getLayoutParams();
            // -1 is MATCH_PARENT and -2 is WRAP_CONTENT; for example, a width of 600 with a
            // 200x100 image gives a height of 300. If no branch matches, the intrinsic or fallback
            // size is kept.
            if (paramsLayoutParams.width == -1 && paramsLayoutParams.height == -2) {
                layoutWidth = maxWidth;
                layoutHeight = layoutWidth * imageHeight / imageWidth;
            } else if (paramsLayoutParams.width == -2 && paramsLayoutParams.height == -1) {
                layoutHeight = maxHeight;
                layoutWidth = layoutHeight * imageWidth / imageHeight;
            } else if (paramsLayoutParams.width > 0 && paramsLayoutParams.height <= 0) {
                layoutWidth = paramsLayoutParams.width;
                layoutHeight = layoutWidth * imageHeight / imageWidth;
            } else if (paramsLayoutParams.width <= 0 && paramsLayoutParams.height > 0) {
                layoutHeight = paramsLayoutParams.height;
                layoutWidth = layoutHeight * imageWidth / imageHeight;
            }

            if (ratio > 0.0F) {
                // The cap only shrinks: a width of 600 with a ratio of 0.4 limits the height to
                // 240, so 300 becomes 240 while 200 is left unchanged.
                final int newHeight = (int) (layoutWidth * ratio);
                if (layoutHeight > newHeight) {
                    layoutHeight = newHeight;
                }
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        this.setMeasuredDimension(layoutWidth, layoutHeight);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable oldDrawable = this.getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is marked in use and the old one released, after super has swapped
        // them.
        applyToDrawables(drawable, true);
        applyToDrawables(oldDrawable, false);
    }

    @Override
    public void setImageResource(int resId) {
        Drawable oldDrawable = this.getDrawable();
        super.setImageResource(resId);
        // The drawable super creates here is not marked, so only the old one is released.
        applyToDrawables(oldDrawable, false);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        Drawable oldDrawable = this.getDrawable();
        super.setImageBitmap(bitmap);
        applyToDrawables(oldDrawable, false);
    }

    /**
     * Recursion reaches nested LayerDrawables, and other drawable types are ignored; a null
     * drawable matches neither instanceof check.
     */
    private static void applyToDrawables(final Drawable drawable, final boolean inUse) {
        if (drawable instanceof RefCountedBitmapDrawable) {
            ((RefCountedBitmapDrawable) drawable).setInUse(inUse);
        } else if (drawable instanceof LayerDrawable) {
            final LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0, n = layerDrawable.getNumberOfLayers(); i < n; i++) {
                applyToDrawables(layerDrawable.getDrawable(i), inUse);
            }
        }
    }
}  //class DuanziImageView
