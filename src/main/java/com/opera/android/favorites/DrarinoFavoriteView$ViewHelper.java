/*
 * Draws one favorite grid tile onto a host View's canvas. The tile is a square inner area inset by
 * the grid margins holding an icon or a loaded thumbnail, with an optional notification badge at
 * its top-right and a title line at the bottom. Each layer is scaled and faded through its own
 * AnimatorTarget, whose bounding rect is recomputed around the inner square on every draw. One
 * Paint and the margin, radius, shadow and text-size values are static, read once and shared by
 * every helper, so each draw method sets the paint state it needs before drawing. Setters
 * invalidate the view only when a value changes.
 */
package com.opera.android.favorites;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;

import com.opera.android.utilities.DeviceInfoUtils;
import com.drarino.browser.R;

public class DrarinoFavoriteView$ViewHelper {
    private static final boolean assertionsDisabled;
    /**
     * Pixel insets of the inner square from the view's left, top and right edges, filled in by the
     * first constructor.
     */
    static int gridMarginLeft;
    static int gridMarginTop;
    static int gridMarginRight;
    /**
     * Shared by all helpers and reconfigured by every draw call; its alpha, color, text size and
     * color filter carry over between calls unless reset.
     */
    private static Paint paint;
    private static ColorStateList notifyTextColors;
    private static int cornerRadius;
    static int previewCornerRadius;
    private static int shadowThickness;
    private static int shadowOffset;
    private static int titleSize;
    final View view;
    private final DrarinoFavoriteView.AnimatorTarget iconTarget;
    private final DrarinoFavoriteView.AnimatorTarget thumbnailTarget;
    private final DrarinoFavoriteView.AnimatorTarget notifyTarget;
    /**
     * Set by the ThumbnailIcon listener when a bitmap is ready; while null, drawThumbnail draws
     * nothing.
     */
    Bitmap thumbnailBitmap;
    private ThumbnailIcon thumbnailIcon;
    private String title;
    private int textColor;
    private String counterText;
    /**
     * UNKNOWN means no badge; drawNotify also requires notifyEnabled and a nonzero notify alpha.
     */
    private DrarinoFavNotification.NotifyType notifyType;
    private boolean notifyEnabled;
    /**
     * Kept in step with notifyType by setNotifyType, and null for UNKNOWN, a type drawNotify never
     * draws.
     */
    private Drawable notifyDrawable;

    static {
        // True when assertions are off for DrarinoFavoriteView, which skips the bounds check in
        // drawNotify.
        boolean disabled;
        if(!DrarinoFavoriteView.class.desiredAssertionStatus()) {
            disabled = true;
        }
        else {
            disabled = false;
        }

        assertionsDisabled = disabled;
    }

    /**
     * Each layer gets its own AnimatorTarget on the same view, so scaling or fading one layer
     * leaves the others untouched.
     */
    DrarinoFavoriteView$ViewHelper(View view) {
        super();
        this.notifyType = DrarinoFavNotification.NotifyType.UNKNOWN;
        this.view = view;
        this.iconTarget = new DrarinoFavoriteView.AnimatorTarget(view);
        this.thumbnailTarget = new DrarinoFavoriteView.AnimatorTarget(view);
        this.notifyTarget = new DrarinoFavoriteView.AnimatorTarget(view);
        // The null check runs the static setup only for the first helper; later helpers reuse
        // those dimensions and colors as they were read from that first view's resources.
        if(DrarinoFavoriteView$ViewHelper.paint == null) {
            DrarinoFavoriteView$ViewHelper.paint = new Paint();
            DrarinoFavoriteView$ViewHelper.paint.setAntiAlias(true);
            DrarinoFavoriteView$ViewHelper.paint.setFilterBitmap(true);
            DrarinoFavoriteView$ViewHelper.paint.setTextAlign(Paint.Align.CENTER);
            Resources resources = view.getResources();
            DrarinoFavoriteView$ViewHelper.gridMarginLeft = resources.getDimensionPixelSize(R.dimen.drarino_grid_margin_left);
            DrarinoFavoriteView$ViewHelper.gridMarginTop = resources.getDimensionPixelSize(R.dimen.drarino_grid_margin_top);
            DrarinoFavoriteView$ViewHelper.gridMarginRight = resources.getDimensionPixelSize(R.dimen.drarino_grid_margin_right);
            DrarinoFavoriteView$ViewHelper.cornerRadius = resources.getDimensionPixelSize(R.dimen.favorite_corner_radius);
            DrarinoFavoriteView$ViewHelper.previewCornerRadius = resources.getDimensionPixelSize(R.dimen.favorite_preview_corner_radius);
            DrarinoFavoriteView$ViewHelper.titleSize = resources.getDimensionPixelSize(R.dimen.grid_item_title_size);
            DrarinoFavoriteView$ViewHelper.shadowThickness = resources.getDimensionPixelSize(R.dimen.favorite_shadow_thickness);
            DrarinoFavoriteView$ViewHelper.shadowOffset = resources.getDimensionPixelSize(R.dimen.favorite_shadow_offset);
            DrarinoFavoriteView$ViewHelper.notifyTextColors = resources.getColorStateList(R.color.notify_text_color);
        }
    }

    /**
     * Adds the title text size to a height, e.g. a 180 px tile with a 14 px title size gives 194.
     */
    int addTitleSize(int height) {
        return height + DrarinoFavoriteView$ViewHelper.titleSize;
    }

    /**
     * Draws the whole bitmap stretched into a fixed rect at full opacity, ignoring every
     * AnimatorTarget, and clears the color filter afterwards so later draws with the shared paint
     * are unfiltered.
     */
    void drawBitmap(Canvas canvas, Bitmap bitmap, Rect dest, ColorFilter filter) {
        if(bitmap != null) {
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            DrarinoFavoriteView$ViewHelper.paint.setAlpha(255);
            DrarinoFavoriteView$ViewHelper.paint.setColorFilter(filter);
            canvas.drawBitmap(bitmap, src, dest, DrarinoFavoriteView$ViewHelper.paint);
            DrarinoFavoriteView$ViewHelper.paint.setColorFilter(null);
        }
    }

    /**
     * Draws the icon into the inner square as scaled by iconTarget, fading it by the target's
     * alpha; a fully transparent icon is skipped before any rect is built.
     */
    void drawIcon(Canvas canvas, Bitmap bitmap, ColorFilter filter) {
        if(bitmap != null) {
            if(this.iconTarget.getAlpha() == 0f) {
                return;
            }

            int width = this.view.getWidth();
            Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF bounds = this.iconTarget.getBoundingRect(((float)DrarinoFavoriteView$ViewHelper.gridMarginLeft), ((float)DrarinoFavoriteView$ViewHelper.gridMarginTop), ((float)(this.getInnerWidth(width))), ((float)this.getInnerHeight(width)));
            DrarinoFavoriteView$ViewHelper.paint.setAlpha(((int)(255f * this.iconTarget.getAlpha())));
            DrarinoFavoriteView$ViewHelper.paint.setColorFilter(filter);
            canvas.drawBitmap(bitmap, src, bounds, DrarinoFavoriteView$ViewHelper.paint);
            DrarinoFavoriteView$ViewHelper.paint.setColorFilter(null);
        }
    }

    /**
     * Draws the badge only when enabled, typed and visible. A COUNTER badge needs counterText set,
     * sits at the view's top-right and carries the text; a NEW badge sits at the inner square's
     * top-right, shifted by the shadow sizes.
     */
    void drawNotify(Canvas canvas) {
        Rect textBounds;
        Rect bounds;
        if(this.notifyEnabled && this.notifyType != DrarinoFavNotification.NotifyType.UNKNOWN && this.notifyTarget.getAlpha() != 0f) {
            int width = this.view.getWidth();
            int intrinsicWidth = this.notifyDrawable.getIntrinsicWidth();
            int intrinsicHeight = this.notifyDrawable.getIntrinsicHeight();
            if(this.notifyType == DrarinoFavNotification.NotifyType.COUNTER) {
                textBounds = new Rect();
                DrarinoFavoriteView$ViewHelper.paint.setTextSize(16f * DeviceInfoUtils.getDensity(this.view.getContext()));
                DrarinoFavoriteView$ViewHelper.paint.getTextBounds(this.counterText, 0, this.counterText.length(), textBounds);
                // Widen the badge when the counter text does not fit
                int badgeWidth = ((float)textBounds.width()) > 0.25f * ((float)intrinsicWidth)
                        ? intrinsicWidth + ((int)(((float)textBounds.width()) - 0.25f * ((float)intrinsicWidth) + 0.5f)) : intrinsicWidth;

                // Example: with an intrinsic width of 40 and text 14 px wide, the text exceeds a
                // quarter (10), so the badge is 40 + (int)(14 - 10 + 0.5) = 44 px wide, spanning x
                // = width - 44 to width.
                bounds = new Rect(width - badgeWidth, 0, width, intrinsicHeight);
            }
            else if(this.notifyType == DrarinoFavNotification.NotifyType.NEW) {
                textBounds = null;
                // The right edge is the inner square's right edge minus the shadow thickness plus
                // one pixel, and the top is the grid top raised by the shadow offset and lowered
                // by the shadow thickness minus one.
                int right = DrarinoFavoriteView$ViewHelper.gridMarginLeft + this.getInnerWidth(width) - DrarinoFavoriteView$ViewHelper.shadowThickness + 1;
                int top = DrarinoFavoriteView$ViewHelper.gridMarginTop - DrarinoFavoriteView$ViewHelper.shadowOffset + DrarinoFavoriteView$ViewHelper.shadowThickness - 1;
                bounds = new Rect(right - intrinsicWidth, top, right, top + intrinsicHeight);
            }
            else {
                bounds = null;
                textBounds = null;
            }

            if(!DrarinoFavoriteView$ViewHelper.assertionsDisabled && bounds == null) {
                throw new AssertionError();
            }

            int alpha = ((int)(this.notifyTarget.getAlpha() * 255f));
            // The view's drawable state drives both the badge drawable's state and the counter
            // text color, so pressed or focused tiles recolor the badge consistently.
            int[] drawableState = this.view.getDrawableState();
            this.notifyDrawable.setBounds(bounds);
            this.notifyDrawable.setAlpha(alpha);
            this.notifyDrawable.setState(drawableState);
            this.notifyDrawable.draw(canvas);
            if(this.notifyType == DrarinoFavNotification.NotifyType.COUNTER) {
                int color = DrarinoFavoriteView$ViewHelper.notifyTextColors.getColorForState(drawableState, DrarinoFavoriteView$ViewHelper.notifyTextColors.getDefaultColor());
                DrarinoFavoriteView$ViewHelper.paint.setColor(color);
                // The paint is center-aligned, so x is the badge center; drawText takes a
                // baseline, and dropping it 0.4 of the text height below the center roughly
                // centers the digits vertically.
                canvas.drawText(this.counterText, ((float)bounds.centerX()), ((float)bounds.centerY()) + ((float)textBounds.height()) * 0.4f, DrarinoFavoriteView$ViewHelper.paint);
            }
        }
    }

    /**
     * Like drawIcon but for the asynchronously loaded thumbnail; it leaves the color filter as the
     * previous draw call left it.
     */
    void drawThumbnail(Canvas canvas) {
        if(this.thumbnailBitmap != null) {
            if(this.thumbnailTarget.getAlpha() == 0f) {
                return;
            }

            int width = this.view.getWidth();
            RectF bounds = this.thumbnailTarget.getBoundingRect(((float)DrarinoFavoriteView$ViewHelper.gridMarginLeft), ((float)DrarinoFavoriteView$ViewHelper.gridMarginTop), ((float)(this.getInnerWidth(width))), ((float)this.getInnerHeight(width)));
            // A zero scale yields an empty rect, which is skipped rather than drawn.
            if(!bounds.isEmpty()) {
                Rect src = new Rect(0, 0, this.thumbnailBitmap.getWidth(), this.thumbnailBitmap.getHeight());
                DrarinoFavoriteView$ViewHelper.paint.setAlpha(((int)(255f * this.thumbnailTarget.getAlpha())));
                canvas.drawBitmap(this.thumbnailBitmap, src, bounds, DrarinoFavoriteView$ViewHelper.paint);
            }
        }
    }

    /**
     * Draws the title centered horizontally with its baseline half a title size above the view's
     * bottom edge, shortened with "..." when wider than the view.
     */
    void drawTitle(Canvas canvas) {
        if(this.title == null || this.title.length() == 0) {
            return;
        }

        DrarinoFavoriteView$ViewHelper.paint.setTextSize(((float)DrarinoFavoriteView$ViewHelper.titleSize));
        String text = this.title;
        int width = this.view.getWidth();
        float[] widths = new float[this.title.length()];
        // breakText returns how many leading characters fit within the view width.
        int fitCount = DrarinoFavoriteView$ViewHelper.paint.breakText(this.title, true, ((float)width), widths);
        // Ellipsize titles that do not fit the view width
        if(fitCount < this.title.length() && fitCount >= 2) {
            // Two characters are dropped to make room for the dots: a 20-character title of which
            // 12 fit becomes its first 10 characters plus "...". With fewer than 2 fitting, the
            // full title is drawn.
            text = this.title.substring(0, fitCount - 2) + "...";
        }

        DrarinoFavoriteView$ViewHelper.paint.setColor(this.textColor);
        canvas.drawText(text, ((float)this.view.getWidth()) * 0.5f, ((float)this.view.getHeight()) - 0.5f * (((float)DrarinoFavoriteView$ViewHelper.titleSize)), DrarinoFavoriteView$ViewHelper.paint);
    }

    DrarinoFavoriteView.AnimatorTarget getIconTarget() {
        return this.iconTarget;
    }

    /**
     * The inner area is square, so its height equals its width; e.g. width 200 with 10 px side
     * margins gives a 180 x 180 inner square.
     */
    int getInnerHeight(int width) {
        return this.getInnerWidth(width);
    }

    int getInnerWidth(int width) {
        return width - DrarinoFavoriteView$ViewHelper.gridMarginLeft - DrarinoFavoriteView$ViewHelper.gridMarginRight;
    }

    DrarinoFavoriteView.AnimatorTarget getNotifyTarget() {
        return this.notifyTarget;
    }

    DrarinoFavoriteView.AnimatorTarget getThumbnailTarget() {
        return this.thumbnailTarget;
    }

    /**
     * Needs loadThumbnail first, which creates thumbnailIcon; the icon is sized to the inner
     * square from the width alone.
     */
    void layoutThumbnail(int width, int height) {
        this.thumbnailIcon.setSize(this.getInnerWidth(width), this.getInnerHeight(width), false);
        this.thumbnailIcon.refresh();
    }

    /**
     * The icon and its listener are created once per helper and reused on later loads; the
     * listener is what moves a ready bitmap into thumbnailBitmap and triggers redraws.
     */
    void loadThumbnail(int resourceId) {
        if(this.thumbnailIcon == null) {
            this.thumbnailIcon = new ThumbnailIcon(this.view.getResources(), new DrarinoFavoriteView$ViewHelper$1(this));
        }

        this.thumbnailIcon.setResourceId(resourceId);
        this.thumbnailIcon.setCornerRadius(DrarinoFavoriteView$ViewHelper.cornerRadius);
        this.thumbnailIcon.refresh();
    }

    /**
     * Only the COUNTER badge shows this text, so a redraw is requested only while notifications
     * are enabled.
     */
    void setCounterText(String counterText) {
        if(!TextUtils.equals(this.counterText, counterText)) {
            this.counterText = counterText;
            if(this.notifyEnabled) {
                this.view.invalidate();
            }
        }
    }

    void setNotifyEnabled(boolean enabled) {
        if(this.notifyEnabled != enabled) {
            this.notifyEnabled = enabled;
            this.view.invalidate();
        }
    }

    /**
     * Swaps the badge drawable to match the type, so drawNotify can rely on a non-null drawable
     * for COUNTER and NEW.
     */
    void setNotifyType(DrarinoFavNotification.NotifyType type) {
        if(this.notifyType != type) {
            this.notifyType = type;
            if(type == DrarinoFavNotification.NotifyType.COUNTER) {
                this.notifyDrawable = this.view.getResources().getDrawable(R.drawable.notify_counter);
            }
            else if(type == DrarinoFavNotification.NotifyType.NEW) {
                this.notifyDrawable = this.view.getResources().getDrawable(R.drawable.notify_new);
            }
            else {
                this.notifyDrawable = null;
            }

            if(this.notifyEnabled) {
                this.view.invalidate();
            }
        }
    }

    /**
     * Takes effect at the next drawTitle; unchanged colors do not invalidate.
     */
    void setTextColor(int color) {
        if(this.textColor != color) {
            this.textColor = color;
            this.view.invalidate();
        }
    }

    void setTitle(String title) {
        if(!TextUtils.equals(title, this.title)) {
            this.title = title;
            this.view.invalidate();
        }
    }
}
