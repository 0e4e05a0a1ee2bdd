/*
 * Draws a folder thumbnail holding up to four favorite icons in a 2x2 grid, framed by the helper's
 * background, title and notification. updatePreview computes a Rect for each cell and starts an
 * IconLoader for it. The loaders report bitmaps later through per-index listeners into the bitmaps
 * array, and onDraw paints whichever bitmaps are present into their cell bounds with the current
 * tint. The arrays bitmaps, itemDrawables and cellBounds share slots 0 to 3. Night mode and state
 * colors go through drawable state: setNightMode refreshes it, onCreateDrawableState adds the
 * night flags, and drawableStateChanged picks the tint.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.opera.android.settings.SettingsManager;

import unnamed.FavoriteItem;
import unnamed.FaviconCache;
import unnamed.FolderPreviewHelper;
import unnamed.IconLoader;
import unnamed.NightModeAware;
import unnamed.DrawableStateSets;
import unnamed.AnimatorTargetProvider;

public class DrarinoFolderPreviewLayout extends FolderPreviewLayout implements NightModeAware, AnimatorTargetProvider {

    // Helper that draws the folder background, title and notification around the icons.
    private FolderPreviewHelper previewHelper;

    /**
     * Holds the last value given to setNightMode; onCreateDrawableState reads it to decide whether
     * to add the night-mode state flags.
     */
    private boolean nightMode;

    /**
     * One loader per grid cell, created lazily in updatePreview and released, but kept in the
     * array for reuse, when its cell has no item.
     */
    private IconLoader[] itemDrawables;
    /**
     * Latest bitmap per cell, written by the per-index listener and nulled for empty cells; it is
     * package-private so that listener can write to it.
     */
    Bitmap[] bitmaps;

    /**
     * Destination rectangle per cell, reused across updates and set only for cells below the
     * current item count.
     */
    private Rect[] cellBounds;

    /**
     * Comes from the folderColor attribute and stays null when that attribute is unset.
     * drawableStateChanged turns its color for the current state into tintFilter, which onDraw
     * applies to every icon.
     */
    private ColorStateList tintColors;
    private ColorFilter tintFilter;

    public DrarinoFolderPreviewLayout(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public DrarinoFolderPreviewLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public DrarinoFolderPreviewLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Shared setup for all constructors. setWillNotDraw(false) makes the view call onDraw, where
     * all of its content is painted. The arrays have four slots to match the 2x2 grid.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        setWillNotDraw(false);
        previewHelper = new FolderPreviewHelper(this);

        bitmaps = new Bitmap[4];
        itemDrawables = new IconLoader[4];
        cellBounds = new Rect[4];

        // Without attributes, tintColors stays null and the icons draw untinted.
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FolderPreviewLayout);
            final int N = a.getIndexCount();
            for (int i = 0; i < N; i++) {
                int attr = a.getIndex(i);
                switch (attr) {
                    case R.styleable.FolderPreviewLayout_folderColor:
                        tintColors = a.getColorStateList(attr);
                        break;
                }
            }
            // The TypedArray must be recycled after the last read from it.
            a.recycle();
        }
    }

    private void setColorFilter(ColorFilter colorFilter) {
        tintFilter = colorFilter;
    }

    /**
     * cellSize splits the padded grid width into two columns with one spacing between them. For
     * example, a grid width of 100, padding of 5 and 5, and itemSpacing 4 give (100-5-5-4)/2 = 43.
     * Cell 3 is in column 3%2=1 and row 3/2=1, so its x is gridLeft + 5 + 47.
     */
    @Override
    protected final void updatePreview(int iconPadding) {
        final int iconSize = FolderPreviewHelper.getGridWidth(iconPadding);
        // Icons are laid out in a 2x2 grid
        final int cellSize = (iconSize - getPaddingLeft() - getPaddingRight()
                - itemSpacing) / 2;
        // Items after the fourth are not previewed, and a count of 0 leaves every cell empty.
        final int count = Math.min(adapter.getCount(), 4);

        for (int i = 0; i < count; i++) {
            final FavoriteItem item = (FavoriteItem) adapter.getItem(i);

            int x = FolderPreviewHelper.gridLeft + getPaddingLeft()
                    + (cellSize + itemSpacing) * (i % 2);
            int y = FolderPreviewHelper.gridTop + getPaddingTop()
                    + (cellSize + itemSpacing) * (i / 2);

            if (cellBounds[i] == null) {
                cellBounds[i] = new Rect();
            }
            cellBounds[i].set(x, y, x + cellSize, y + cellSize);

            // The listener captures i, so a loaded bitmap lands in the same slot as its bounds.
            if (itemDrawables[i] == null) {
                itemDrawables[i] = new IconLoader(getResources(), new DrarinoFolderPreviewLayout$1(this, i));
                itemDrawables[i].setStyle(FolderPreviewHelper.iconStyle);
            }

            itemDrawables[i].setSize(cellSize, cellSize, true);
            String url = item.getIconUrl();
            FaviconCache.getInstance();
            // A null icon URL falls back to the bundled default favicon.
            if (url != null) {
                itemDrawables[i].loadUrl(url);
            } else {
                itemDrawables[i].setImageResource(R.drawable.local_app_default_favicon);
            }
            itemDrawables[i].update();
        }

        // Cells no longer backed by an item drop their bitmap so that onDraw skips them.
        for (int i = count; i < 4; i++) {
            bitmaps[i] = null;
            if (itemDrawables[i] != null) {
                itemDrawables[i].release();
            }
        }

        // The helper is updated with the same padding so the frame and the title match the new
        // grid.
        previewHelper.update(iconPadding);
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // A color of 0, which is also the fallback when no state matches, clears the filter. Any
        // other color multiplies each icon pixel by that color.
        if (tintColors != null) {
            int currentColor = tintColors.getColorForState(getDrawableState(), 0);
            if (currentColor == 0) {
                setColorFilter(null);
            } else {
                setColorFilter(new PorterDuffColorFilter(currentColor, PorterDuff.Mode.MULTIPLY));
            }

            invalidate();
        }
    }

    /**
     * These getters hand out the helper's targets so the background, content and notification can
     * be animated separately.
     */
    public Object getBackgroundAnimatorTarget() {
        return previewHelper.backgroundTarget;
    }

    public Object getContentAnimatorTarget() {
        return previewHelper.contentTarget;
    }

    public Object getNotifyAnimatorTarget() {
        return previewHelper.notifyTarget;
    }

    /**
     * Reads the night_mode setting on every attach, so a view that is reattached picks up the
     * current mode.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        boolean nightMode = SettingsManager.getInstance().getBoolean("night_mode");
        setNightMode(nightMode);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Space for the night-mode states is reserved on top of extraSpace before merging, because
        // mergeDrawableStates writes into that spare room.
        if (nightMode) {
            int[] drawableStates = super.onCreateDrawableState(extraSpace + DrawableStateSets.NIGHT_MODE_STATE.length);
            mergeDrawableStates(drawableStates, DrawableStateSets.NIGHT_MODE_STATE);
            return drawableStates;
        } else {
            return super.onCreateDrawableState(extraSpace);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        previewHelper.drawBackground(canvas);

        // Each existing loader gets update() on every draw, including loaders of released cells.
        // Icons are painted over the background and under the title and notification.
        for (int i = 0; i < 4; i++) {
            if (itemDrawables[i] != null) {
                itemDrawables[i].update();
            }
            if (bitmaps[i] != null) {
                Bitmap bitmap = bitmaps[i];
                // The whole bitmap is scaled into its cell rectangle.
                Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                // iconPaint is static state of the helper. Alpha is forced to opaque, and the tint
                // is cleared after each bitmap so that later users of the paint do not inherit it.
                FolderPreviewHelper.iconPaint.setAlpha(255);
                FolderPreviewHelper.iconPaint.setColorFilter(tintFilter);
                canvas.drawBitmap(bitmap, source, cellBounds[i], FolderPreviewHelper.iconPaint);
                FolderPreviewHelper.iconPaint.setColorFilter(null);
            }
        }

        previewHelper.drawTitle(canvas);
        previewHelper.drawNotification(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        boolean ignoreHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED;

        // When the height is UNSPECIFIED, the view asks for a square icon area plus the title
        // strip: a width of 120 with titleAreaHeight 30 gives a height of 150. Otherwise the given
        // sizes are used whatever their mode.
        if (ignoreHeight) {
            height = FolderPreviewHelper.titleAreaHeight + width;
        }

        setMeasuredDimension(width, height);
    }

    @Override
    public void setBackgroundResource(int resid) {
        // The resource goes to the helper, which paints it in onDraw, and does not become the
        // View's own background.
        previewHelper.setBackgroundResource(resid);
    }

    @Override
    public void setNightMode(boolean on) {
        // Only an actual change refreshes drawable state, which re-runs onCreateDrawableState and
        // then drawableStateChanged to update the tint.
        if (on != nightMode) {
            nightMode = on;
            refreshDrawableState();
        }
    }

    /**
     * These setters pass straight to the helper; its drawing happens in onDraw.
     */
    public void setNotifyText(String text) {
        previewHelper.setNotifyText(text);
    }

    public void setNotifyType(int notifyType) {
        previewHelper.setNotifyType(notifyType);
    }

    public void setNotifyVisibility(boolean visible) {
        previewHelper.setNotifyVisibility(visible);
    }

    public void setTitle(String text) {
        previewHelper.setTitle(text);
    }

    public void setTitleColor(int color) {
        previewHelper.setTitleColor(color);
    }

}
