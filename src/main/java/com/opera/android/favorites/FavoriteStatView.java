/*
 * Overlay on a favorite tile that draws two sizes, uncompressed and compressed, summed over the
 * tile's hosts from CompressionStatsManager. All instances share static state: the enabled flag, a
 * fade animator whose progress becomes each view's alpha, one Paint and a main-thread handler.
 * setStatViewEnabled(true) rebuilds keys for every attached view, fades the views in, and
 * schedules hideRunnable to disable them again after 5 seconds; disabling fades them out. A view
 * is bound through setTag, which runs updateItemKeys and then refreshStats. refreshStats sets
 * visibility, sums the stats and formats the two text lines that onDraw paints.
 */
package com.opera.android.favorites;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;

import com.opera.android.compressionstats.CompressionStatsManager;
import com.opera.android.compressionstats.SiteStats;
import com.opera.android.nightmode.NightModeView;
import com.drarino.browser.R;

import java.util.HashSet;
import java.util.Set;

import unnamed.IoUtils;
import unnamed.StatsEventHandler;
import com.opera.android.EventDispatcher;

public class FavoriteStatView extends NightModeView {

    /**
     * Holds the views attached to a window. onAttachedToWindow and onDetachedFromWindow keep it
     * current, and both the animator and enabling walk it.
     */
    public static final Set<FavoriteStatView> attachedViews = new HashSet<FavoriteStatView>();

    /**
     * Posts hideRunnable on the main thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    // Whether stat panel is enabled
    private static final StatsEventHandler dispatchLock = new StatsEventHandler();
    /**
     * Set only through setFavStatViewEnabled, and read by shouldShowStats and isStatViewEnabled.
     */
    private static boolean enabled = false;
    static {
        // Registers dispatchLock with the main EventDispatcher group once, when the class loads.
        EventDispatcher.register(dispatchLock, EventDispatcher.Group.Main);
    }

    // Drawing
    private static final Rect textBounds = new Rect();
    /**
     * Created by the first view constructed, with that view's resources fixing the text size, and
     * then shared by every instance.
     */
    private static Paint paint;

    /**
     * primarySize, drawn on the bottom line, is the uncompressed total. secondarySize, drawn above
     * it, is the compressed total. Both are null when no stats are found.
     */
    private String primarySize;
    private String secondarySize;
    // Animating
    static float animProgress = 0f;
    // Fade in/out when stat panel is enabled or disabled
    private static final ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f).setDuration(200);

    /**
     * Set by refreshStats when at least one key has stats; only views with it set follow the fade
     * progress.
     */
    public boolean hasStats;
    // keys correspond to CompressionStatsManager
    public final Set<String> itemKeys = new HashSet<String>();

    static {
        // On every frame, each attached view with stats must be VISIBLE, or an
        // IllegalStateException is thrown, and it takes the current progress as alpha. Views
        // without stats are held at alpha 0.
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator animator) {
                animProgress = (Float) animator.getAnimatedValue();
                for (FavoriteStatView view : attachedViews) {
                    if (view.hasStats) {
                        if (view.getVisibility() != VISIBLE) {
                            throw new IllegalStateException("StatView should be VISIBLE.");
                        }
                        IoUtils.setAlpha(view, animProgress);
                    } else {
                        IoUtils.setAlpha(view, 0f);
                    }
                }
            }
        });
    }

    public FavoriteStatView(Context context) {
        super(context);
        initPaint();
    }

    public FavoriteStatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    public FavoriteStatView(Context context,
                            AttributeSet attrs,
                            int defStyle) {
        super(context, attrs, defStyle);
        initPaint();
    }

    /**
     * Direction 1 formats the uncompressed total. Direction 2, and any value other than 0 and 1,
     * formats the compressed total. Direction 0 throws.
     */
    private static String formatSizeText(Context context, SiteStats stats, int direction) {
        String size;

        long down = stats.getUncompressed(CompressionStatsManager.Aggregation.TOTAL);
        long up = stats.getCompressed(CompressionStatsManager.Aggregation.TOTAL);

        switch (direction) {
            case 0:
                throw new IllegalStateException();
            case 1:
                size = Formatter.formatShortFileSize(context, down);
                break;
            case 2:
                size = Formatter.formatShortFileSize(context, up);
                break;
            default:
                size = Formatter.formatShortFileSize(context, up);
                break;
        }

        return size;
    }

    /**
     * A site gives one key. A folder gives one key per direct child. Any other type, including
     * null, leaves the set empty. The keys are the hosts that CompressionStatsManager looks up.
     * Duplicate URLs collapse into one key.
     */
    private void updateItemKeys(Favorite item) {
        // Clearing first keeps the previous favorite's hosts from lingering.
        itemKeys.clear();
        if (item instanceof BreamFavorite) {
            itemKeys.add(CompressionStatsManager.extractHost(item.getUrl()));
        } else if (item instanceof FavoriteContainer) {
            FavoriteContainer folder = (FavoriteContainer) item;
            for (int i = 0, n = folder.notifyVisualStateChanged(); i < n; i++) {
                itemKeys.add(CompressionStatsManager.extractHost(folder.getFavorite(i).getUrl()));
            }
        }

        // update with new stats
        refreshStats();
    }

    /**
     * Binds the view to the favorite whose totals it draws.
     */
    public void setFavorite(Favorite favorite) {
        // This goes through the overridden setTag, so keys and totals are rebuilt at once while
        // stats are showing.
        setTag(favorite);
    }

    /**
     * Unbinds the view from its favorite.
     */
    public void reset() {
        // While stats are showing, a null tag leaves itemKeys empty, so refreshStats clears both
        // texts and sets alpha to 0.
        setTag(null);
    }

    public static void setStatViewEnabled(boolean enabled) {
        setFavStatViewEnabled(enabled);
    }

    public static boolean isStatViewEnabled() {
        return enabled;
    }

    private void initPaint() {
        setWillNotDraw(false);

        // Only the first view builds the paint; later views reuse it as it is.
        if (paint == null) {
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setTypeface(Typeface.create((String) null, Typeface.BOLD));
            paint.setTextSize(getResources().getDimensionPixelSize(R.dimen.favorite_stat_size));
            paint.setStrokeWidth(2f);
        }
    }

    /**
     * Stays true while a fade-out is still running after disabling, so the views remain visible
     * until the fade ends.
     */
    private static boolean shouldShowStats() {
        return enabled || animator.isRunning();
    }

    private static void setFavStatViewEnabled(boolean value) {
        // Stores the flag first, so that when enabling, shouldShowStats is already true while
        // every attached view rebuilds its keys and totals.
        if ((FavoriteStatView.enabled = value) == true) {
            for (FavoriteStatView view : attachedViews) {
                view.updateItemKeys((Favorite) view.getTag());
            }
        }

        // The fade starts from the opposite end, 0 when enabling and 1 when disabling. If a fade
        // is running, it continues from the current value instead: disabling at 0.6 during a
        // fade-in animates from 0.6 to 0 rather than jumping to 1.
        float start = 1f;

        if (FavoriteStatView.enabled) {
            start = 0f;
        }

        if (animator.isRunning()) {
            start = (Float) animator.getAnimatedValue();
        }

        // The running fade is cancelled so its old range cannot keep updating the views after the
        // restart.
        if (animator.isStarted()) {
            animator.cancel();
        }

        float end = 0f;

        if (FavoriteStatView.enabled) {
            end = 1f;
        }

        animator.setFloatValues(start, end);
        animator.start();
        // Any pending auto-hide is dropped, and a new one is scheduled only when enabling, so the
        // panel turns off 5 seconds after the latest enable.
        handler.removeCallbacks(hideRunnable);

        if (FavoriteStatView.enabled) {
            handler.postDelayed(hideRunnable, 5000L);
        }
    }

    public final void refreshStats() {
        // Visibility is set before the totals so that GONE views skip all the work below.
        int visibility = shouldShowStats() ? VISIBLE : GONE;
        if (getVisibility() != visibility) {
            setVisibility(visibility);
        }

        if (getVisibility() != GONE) {
            CompressionStatsManager avg = CompressionStatsManager.getInstance();
            // Sums start at 0; found marks whether any stats were found
            long up = 0L;
            long down = 0L;
            boolean found = false;
            // For example, hosts with compressed and uncompressed totals of 100 and 400, and of 50
            // and 150, sum to up = 150 and down = 550. Hosts with no stats are skipped, and if
            // none are found, total stays null.
            for (String key : itemKeys) {
                SiteStats itemStats = avg.getSiteStats(key);
                if (itemStats != null) {
                    found = true;
                    up += itemStats.getCompressed(CompressionStatsManager.Aggregation.TOTAL);
                    down += itemStats.getUncompressed(CompressionStatsManager.Aggregation.TOTAL);
                }
            }
            SiteStats total = found
                    ? new SiteStats("folder", up, down, 0L, 0L)
                    : null;

            hasStats = total != null;
            if (hasStats) {
                primarySize = formatSizeText(getContext(), total, 1);
                secondarySize = formatSizeText(getContext(), total, 2);
                // A view with stats takes the shared fade progress as alpha, so it matches views
                // the animator is already fading.
                IoUtils.setAlpha(this, animProgress);
            } else {
                primarySize = null;
                secondarySize = null;
                IoUtils.setAlpha(this, 0f);
            }
            invalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attachedViews.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The view is removed before the superclass detach, so the animator stops touching it.
        attachedViews.remove(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        // Clipping keeps the right-aligned text and the line inside the view.
        canvas.clipRect(0, 0, getWidth(), getHeight());

        // Right alignment makes both lines end at x, the right edge less its padding. y starts as
        // the baseline of the bottom line.
        int x = getWidth() - getResources()
                .getDimensionPixelSize(R.dimen.favorite_stat_right_padding);
        int y = getHeight() - getResources()
                .getDimensionPixelSize(R.dimen.favorite_stat_bottom_padding);

        if (!TextUtils.isEmpty(primarySize)) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.getTextBounds(primarySize, 0, primarySize.length(), textBounds);
            paint.setColor(getResources()
                    .getColorStateList(R.color.favorite_stat_primary_text_color)
                    .getColorForState(getDrawableState(), 0));
            canvas.drawText(primarySize, x, y, paint);
        }

        // Moves up by the height of the last measured text plus the line gap; textBounds is static
        // and keeps the most recent measurement.
        y -= (textBounds.height() + getResources()
                .getDimensionPixelSize(R.dimen.favorite_stat_line_distance));

        if (!TextUtils.isEmpty(secondarySize)) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.getTextBounds(secondarySize, 0, secondarySize.length(), textBounds);
            paint.setColor(getResources()
                    .getColorStateList(R.color.favorite_stat_secondary_text_color)
                    .getColorForState(getDrawableState(), 0));
            canvas.drawText(secondarySize, x, y, paint);

            // The line is drawn half the text height above its baseline and spans the measured
            // width of the compressed size, ending at x.
            y -= (textBounds.height() / 2);

            canvas.drawLine(x - textBounds.width(), y, x, y, paint);
        }

        canvas.restore();
    }

    @Override
    public void setTag(Object tag) {
        super.setTag(tag);

        // While stats are hidden the keys are left as they are; the next enable rebuilds them for
        // every attached view.
        if (shouldShowStats()) {
            updateItemKeys((Favorite) getTag());
        }
    }

    /**
     * Posted 5 seconds after each enable, it turns the panel off again and starts the fade-out.
     */
    private static final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setStatViewEnabled(false);
        }
    };
}
