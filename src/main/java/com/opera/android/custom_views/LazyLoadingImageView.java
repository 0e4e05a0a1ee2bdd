/*
 * An ImageView that passes its lifecycle and content events to a Loader built from its XML
 * attributes. Constructing the view with attributes creates the loader. After that, attach,
 * visibility and drawable-state changes are relayed to it, and each image setter calls
 * onContentChanged once the superclass holds the new image. A view built from a Context alone has
 * no loader, so every hook does nothing.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import unnamed.ImageViewLoader;
import unnamed.Loader;

public class LazyLoadingImageView extends ImageView {
    /**
     * Null when the Context-only constructor is used, and also while the superclass constructor
     * runs, because ImageView can set its source drawable before this field is assigned. That is
     * why every use checks for null.
     */
    private Loader<ImageView> loader;

    public LazyLoadingImageView(Context context) {
        super(context);
    }

    public LazyLoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLoader(attrs);
    }

    public LazyLoadingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initLoader(attrs);
    }

    /**
     * Called after each setter's super call, so the loader sees the image already in place.
     */
    private void refreshImage() {
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    private final void initLoader(AttributeSet attrs) {
        loader = new ImageViewLoader(this, attrs);
    }

    @Override
    public void drawableStateChanged() {
        super.drawableStateChanged();

        if (loader != null) {
            loader.onDrawableStateChanged();
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (loader != null) {
            loader.onAttachedToWindow();
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        if (loader != null) {
            loader.onVisibilityChanged(visibility);
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);

        refreshImage();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        refreshImage();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);

        refreshImage();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);

        refreshImage();
    }
}
