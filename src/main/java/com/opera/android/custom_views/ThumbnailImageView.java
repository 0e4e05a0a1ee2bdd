/*
 * Displays a thumbnail whose bitmap comes from a ThumbnailRequest, which every constructor creates
 * through initStateHelper. Callers pass the size and source on through setSize and loadImage.
 * onLayout gives the request the view's width and height only when the view sits under a
 * FolderPreviewLayout or a ThumbnailContainer. draw calls update on the request before each paint,
 * and the request reports back through a listener that installs bitmaps and invalidates the view.
 */
package com.opera.android.custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.favorites.FolderPreviewLayout;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.utilities.ViewUtils;

import unnamed.ThumbnailContainer;
import unnamed.ThumbnailRequest;

public class ThumbnailImageView extends NightModeImageView {
    private ThumbnailRequest bitmapLoader;
    protected int maxSize;

    public ThumbnailImageView(Context context) {
        super(context);

        initStateHelper(context, null);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initStateHelper(context, attrs);
    }

    public ThumbnailImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initStateHelper(context, attrs);
    }

    public void setSize(int size) {
        bitmapLoader.setSourceId(size);
    }

    public void loadImage(String url, int token) {
        bitmapLoader.setSource(url, token);
    }

    public void refreshState() {
        bitmapLoader.clear();
    }

    @Override
    public void draw(Canvas canvas) {
        // Runs before super.draw, so anything the request delivers during update is in place
        // before the image is painted.
        bitmapLoader.update();

        super.draw(canvas);
    }

    protected int getViewWidth() {
        return getWidth();
    }

    protected int getViewHeight() {
        return getHeight();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // FolderPreviewLayout is checked first, so a view under both ancestor types gets the true
        // flag. A view under neither never receives a size from here.
        if (ViewUtils.hasAncestorOfType(this, FolderPreviewLayout.class)) {
            bitmapLoader.setSize(getViewWidth(), getViewHeight(), true);
            bitmapLoader.update();
        } else if (ViewUtils.hasAncestorOfType(this, ThumbnailContainer.class)) {
            bitmapLoader.setSize(getViewWidth(), getViewHeight(), false);
            bitmapLoader.update();
        }
    }

    private void initStateHelper(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ThumbnailImageView);

        for (int i = 0, attributeCount = typedArray.getIndexCount(); i < attributeCount; i++) {
            int attr = typedArray.getIndex(i);

            switch (attr) {
                // first attribute of the ThumbnailImageView styleable
                case 0:
                    // Falls back to 0 when the attribute has no dimension. It is read before the
                    // request is built, so the setRotation call below receives it.
                    maxSize = typedArray.getDimensionPixelSize(attr, 0);
                    break;
            }
        }

        typedArray.recycle();

        bitmapLoader = new ThumbnailRequest(getResources(), new ThumbnailRequest.ResultListener() {
            @Override
            public void onChanged() {
                invalidate();
            }

            @Override
            public void onBitmap(Bitmap bitmap) {
                // A delivered bitmap replaces the current image, and invalidate is called as well
                // so a redraw follows.
                setImageBitmap(bitmap);
                invalidate();
            }
        });

        bitmapLoader.setRotation(maxSize);
    }

    @Override
    public void requestLayout() {
        // Layout requests are deliberately ignored.
    }

}
