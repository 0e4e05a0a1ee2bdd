/*
 * Draws a favorite grid tile by hand on top of the thumbnail view: a background bitmap, the item
 * image, a centered label and an optional badge, painted in that order in onDraw. All per-item
 * state lives in a BadgeDrawer created by the constructors, while the Paint, margins and sizes are
 * static members of BadgeDrawer shared by every tile. setBackgroundResource creates and starts the
 * bitmap loader, and onSizeChanged resizes it to the square thumbnail side from
 * BadgeDrawer.computeSize(width) and loads again. onMeasure makes the tile that square plus room
 * for the label.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.opera.android.custom_views.ThumbnailImageView;
import com.opera.android.utilities.DeviceInfoUtils;

import unnamed.BadgeCallback;
import unnamed.BadgeDrawer;
import unnamed.BadgeType;
import unnamed.BitmapLoader;
import unnamed.FavoriteItem;

// Favorite grid item that draws its background, thumbnail image, label and badge itself.
public class DrarinoFavoriteGridItem extends ThumbnailImageView implements FavoriteItem {

    /**
     * Per-item drawing state read by onDraw: layer alphas and rects, background bitmap, label and
     * color, badge type, drawable and text, and the bitmap loader.
     */
    private BadgeDrawer badge;
    /**
     * Set only by setImageBitmap and drawn by this class's onDraw, not handed to the superclass.
     */
    private Bitmap image;
    /**
     * Kept here because the image is drawn by hand with the shared paint, which must get this
     * filter at draw time.
     */
    private ColorFilter colorFilter;

    public DrarinoFavoriteGridItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBadge();
    }

    public DrarinoFavoriteGridItem(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        initBadge();
    }

    private void initBadge() {
        badge = new BadgeDrawer(this);

        // reset the background layer offsets
        badge.bgLayer.offsetX = 0;
        // Each offset change is followed by an invalidate so the background layer is redrawn at
        // its reset position.
        badge.bgLayer.view.invalidate();
        badge.bgLayer.offsetY = 0;
        badge.bgLayer.view.invalidate();
    }

    /**
     * Compute the size of the thumbnail image.
     *
     * @return The size to use.
     */
    @Override
    protected final int getThumbnailSize() {
        // The thumbnail is a square whose side is derived from the view width; onDraw and
        // onSizeChanged use the same computeSize(width), so the drawn rects and the loader size
        // agree.
        return BadgeDrawer.computeSize(getWidth());
    }

    /**
     * Compute height of the thumbnail image.
     *
     * @return The size to use.
     */
    @Override
    protected final int getThumbnailHeight() {
        return getThumbnailSize();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The superclass draws first; the four layers below are painted over it, later ones on
        // top.
        super.onDraw(canvas);

        // Draw the background bitmap
        if (badge.background != null && badge.bgLayer.alpha != 0) {
            // The layer rect comes from the layer itself, given the static margins and the square
            // side; layer alpha is a 0..1 fraction scaled to 0..255, so 0.5 gives 127.
            int width = badge.view.getWidth();
            RectF dst = badge.bgLayer.getRect(BadgeDrawer.marginLeft, BadgeDrawer.marginTop,
                    BadgeDrawer.computeSize(width), BadgeDrawer.computeSize(width));
            // An empty destination rect skips the draw entirely.
            if (!dst.isEmpty()) {
                Rect src = new Rect(0, 0, badge.background.getWidth(), badge.background.getHeight());
                BadgeDrawer.paint.setAlpha((int) (badge.bgLayer.alpha * 255));
                canvas.drawBitmap(badge.background, src, dst, BadgeDrawer.paint);
            }
        }

        // Draw the thumbnail image with the current color filter
        if (image != null && badge.imageLayer.alpha != 0) {
            int width = badge.view.getWidth();
            Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
            RectF dst = badge.imageLayer.getRect(BadgeDrawer.marginLeft, BadgeDrawer.marginTop,
                    BadgeDrawer.computeSize(width), BadgeDrawer.computeSize(width));
            BadgeDrawer.paint.setAlpha((int) (badge.imageLayer.alpha * 255));
            BadgeDrawer.paint.setColorFilter(colorFilter);
            canvas.drawBitmap(image, src, dst, BadgeDrawer.paint);
            // The paint is static and shared, so the filter is cleared here to keep the label, the
            // badge and other tiles from being tinted.
            BadgeDrawer.paint.setColorFilter(null);
        }

        // Draw the label, shortened with "..." when it does not fit
        if (badge.label != null && badge.label.length() != 0) {
            BadgeDrawer.paint.setTextSize(BadgeDrawer.labelSize);
            String text = badge.label;
            int width = badge.view.getWidth();
            float[] widths = new float[badge.label.length()];
            // breakText counts how many leading characters fit in the view width; for a
            // 10-character label where 7 fit, count becomes 5 and the text drawn is the first 5
            // characters plus "...". Labels that fit, or where fewer than 2 fit, are drawn whole.
            int count = BadgeDrawer.paint.breakText(badge.label, true, width, widths);
            if (count < badge.label.length() && count >= 2) {
                count -= 2;
                text = badge.label.substring(0, count) + "...";
            }
            BadgeDrawer.paint.setColor(badge.labelColor);
            // Drawn at the horizontal center with the baseline half a label size above the bottom,
            // inside the extra height added in onMeasure.
            canvas.drawText(text, badge.view.getWidth() * 0.5f,
                    badge.view.getHeight() - BadgeDrawer.labelSize * 0.5f, BadgeDrawer.paint);
        }

        // Draw the badge
        if (badge.showBadge && badge.badgeType != BadgeType.UNKNOWN && badge.badgeLayer.alpha != 0) {
            int width = badge.view.getWidth();
            int iconWidth = badge.badgeDrawable.getIntrinsicWidth();
            int iconHeight = badge.badgeDrawable.getIntrinsicHeight();
            Rect bounds = null;
            Rect textBounds;
            if (badge.badgeType == BadgeType.COUNTER) {
                textBounds = new Rect();
                // The counter text size is 16 scaled by screen density, and its measured bounds
                // decide the badge width.
                BadgeDrawer.paint.setTextSize(16 * DeviceInfoUtils.getDensity(badge.view.getContext()));
                BadgeDrawer.paint.getTextBounds(badge.badgeText, 0, badge.badgeText.length(), textBounds);
                // The badge grows only by the text width beyond a quarter of the icon width: icon
                // 40 and text 20 give 20 > 10, so the width is 40 + (int)(10.5) = 50; the bounds
                // are right-aligned at the view's right edge.
                int badgeWidth = textBounds.width() > iconWidth * 0.25f
                        ? iconWidth + (int) (textBounds.width() - iconWidth * 0.25f + 0.5f) : iconWidth;
                bounds = new Rect(width - badgeWidth, 0, width, iconHeight);
            } else if (badge.badgeType == BadgeType.NEW) {
                // A NEW badge sits at the thumbnail's top-right corner, overlapping it by
                // badgeOverlap and raised by badgeRaise.
                int right = BadgeDrawer.marginLeft + BadgeDrawer.computeSize(width)
                        - BadgeDrawer.badgeOverlap + 1;
                int top = BadgeDrawer.marginTop - BadgeDrawer.badgeRaise + BadgeDrawer.badgeOverlap - 1;
                bounds = new Rect(right - iconWidth, top, right, iconHeight + top);
                textBounds = null;
            } else {
                textBounds = null;
            }
            int alpha = (int) (badge.badgeLayer.alpha * 255);
            // The view's drawable state is passed to the drawable and to the text color list, so a
            // pressed tile shows pressed badge colors.
            int[] state = badge.view.getDrawableState();
            badge.badgeDrawable.setBounds(bounds);
            badge.badgeDrawable.setAlpha(alpha);
            badge.badgeDrawable.setState(state);
            badge.badgeDrawable.draw(canvas);
            if (badge.badgeType == BadgeType.COUNTER) {
                int color = BadgeDrawer.badgeTextColors.getColorForState(state,
                        BadgeDrawer.badgeTextColors.getDefaultColor());
                BadgeDrawer.paint.setColor(color);
                // The baseline is pushed down by 40% of the text height from the badge center so
                // the digits appear vertically centered.
                canvas.drawText(badge.badgeText, bounds.centerX(),
                        textBounds.height() * 0.4f + bounds.centerY(), BadgeDrawer.paint);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // when the height is unconstrained, add room for the label below the square thumbnail
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // With an unconstrained height, a width of 100 gives a height of 100 + labelSize; in every
        // other case the superclass measures.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED && width > 0) {
            setMeasuredDimension(width, width + BadgeDrawer.labelSize);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int wold, int hold) {
        super.onSizeChanged(width, height, wold, hold);
        // The loader is resized to the new square side and asked to load again, so the background
        // matches the new size.
        badge.loader.setSize(
                BadgeDrawer.computeSize(width),
                BadgeDrawer.computeSize(width),
                false);
        badge.loader.load();
    }

    @Override
    public void setBackgroundResource(int resId) {
        // The loader is created on first use, with a callback tied to this tile's BadgeDrawer;
        // later calls reuse it and only change the resource.
        if (badge.loader == null) {
            badge.loader = new BitmapLoader(badge.view.getResources(), new BadgeCallback(badge));
        }
        badge.loader.setResourceId(resId);
        // The shared static loader configuration is applied before each load.
        badge.loader.configure(BadgeDrawer.loaderConfig);
        badge.loader.load();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        super.setColorFilter(filter);
        // The superclass gets the filter too, and the stored copy is what onDraw applies to the
        // hand-drawn image.
        colorFilter = filter;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // The bitmap is only stored; it appears when onDraw next runs.
        image = bitmap;
    }

}
