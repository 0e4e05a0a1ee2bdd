/*
 * A TextView counterpart of the lazy-loading image view. A TextViewLoader built from the XML
 * attributes receives the view's attach, visibility and drawable-state events. Every
 * compound-drawable setter, absolute or relative, by resource id or by Drawable, calls
 * onContentChanged after the superclass has applied the drawables. Views created from a Context
 * alone have no loader and behave like a plain TextView.
 */
package com.opera.android.custom_views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import unnamed.Loader;
import unnamed.TextViewLoader;

public class LazyLoadingTextView extends TextView {
    /**
     * Assigned only after super() returns. TextView's constructor can already call the
     * compound-drawable setters and drawableStateChanged, which reach the overrides below while
     * this is still null, so each use checks for null first.
     */
    private Loader<TextView> loader;

    public LazyLoadingTextView(Context context) {
        super(context);
    }

    public LazyLoadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initLoader(attrs);
    }

    public LazyLoadingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initLoader(attrs);
    }

    /**
     * Shared by all six setter overrides. The call comes after super, so the loader works on the
     * drawables that are now set.
     */
    private void refreshText() {
        if (loader != null) {
            loader.onContentChanged();
        }
    }

    private final void initLoader(AttributeSet attrs) {
        loader = new TextViewLoader(this, attrs);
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
    public void setCompoundDrawables(Drawable left, Drawable top,
                                     Drawable right, Drawable bottom) {
        super.setCompoundDrawables(left, top, right, bottom);

        refreshText();
    }

    /**
     * The relative variants exist only from API 17, so callers on older platforms must not invoke
     * these overrides.
     */
    @Override
    @TargetApi(17)
    public void setCompoundDrawablesRelative(Drawable start, Drawable top,
                                             Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelative(start, top, end, bottom);

        refreshText();
    }

    @Override
    @TargetApi(17)
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(int start, int top,
                                                                int end, int bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);

        refreshText();
    }

    @Override
    @TargetApi(17)
    public void setCompoundDrawablesRelativeWithIntrinsicBounds(Drawable start, Drawable top,
                                                                Drawable end, Drawable bottom) {
        super.setCompoundDrawablesRelativeWithIntrinsicBounds(start, top, end, bottom);

        refreshText();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(int left, int top,
                                                        int right, int bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        refreshText();
    }

    @Override
    public void setCompoundDrawablesWithIntrinsicBounds(Drawable left, Drawable top,
                                                        Drawable right, Drawable bottom) {
        super.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);

        refreshText();
    }
}
