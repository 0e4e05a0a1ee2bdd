/*
 * Moves and reshapes a focus icon while the header is dragged between the release-to-refresh and
 * release-to-home states. applyProgress maps p in 0..1 onto three segments. Up to 0.3 the icon,
 * kept at the top, narrows by up to 30% and grows up to 40% taller. Between 0.3 and 0.7 it slides
 * down at full stretch. From 0.7 it shrinks back at the bottom. During a drag the parent calls
 * setDirection and then onPullProgress. onStateChanged hides the icon outside the two release
 * states and animates it when the state flips between them.
 */
package com.opera.newsflow.custom_views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.RelativeLayout;

import com.tencent.mtt.R;

import unnamed.SimpleAnimatorListener;

public class SmartHeaderViewFocus extends RelativeLayout {
    private static final String logTag = SmartHeaderViewFocus.class.getSimpleName();

    private View focusIcon;

    private int iconWidth;
    private int iconHeight;

    private SmartHeaderView.HeaderState state;
    private SmartHeaderView.HeaderState previousState;

    /**
     * A latch: setDirection records a direction only while this is false, and onStateChanged
     * clears it on hiding states and on flips between the release states.
     */
    private boolean stateApplied = false;

    private boolean pullingDown = false;

    public SmartHeaderViewFocus(Context context) {
        super(context);
    }

    public SmartHeaderViewFocus(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartHeaderViewFocus(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final Resources res = getResources();
        iconWidth = res.getDimensionPixelSize(R.dimen.news_refresh_icon_size);
        iconHeight = iconWidth;

        focusIcon = findViewById(R.id.focus_icon);
    }

    /**
     * Only the first call after the latch is cleared counts, so later drags keep the direction
     * that was first reported.
     */
    public void setDirection(boolean down) {
        if (!stateApplied) {
            stateApplied = true;

            pullingDown = down;
        }
    }

    /**
     * onStateChanged must have set state first, since a switch on a null enum throws.
     */
    public void onPullProgress(float progress) {
        switch (state) {
            case PULL_TO_REFRESH:
                break;
            case RELEASE_TO_REFRESH:
                if (stateApplied && pullingDown) {
                    // Scaling by 0.3 keeps the drag in the first segment: progress 0.5 gives p
                    // 0.15, about 0.85 of the width and 1.2 of the height.
                    applyProgress(progress * 0.3f);
                }
                break;
            case RELEASE_TO_HOME:
                if (stateApplied && !pullingDown) {
                    // This maps the drag into the last segment, 0.7..1, so the icon stays at the
                    // bottom.
                    applyProgress(1 - (progress * 0.3f));
                }
                break;
        }
    }

    public void onStateChanged(SmartHeaderView.HeaderState newState) {
        if (state == newState)
            return;

        previousState = state;
        state = newState;

        switch (newState) {
            case PULL_TO_REFRESH:
            case REFRESH_SUCCESS:
            case REFRESHING:
            case REFRESH_FAIL:
            case GOING_HOME:
                // The latch and the icon size are reset so the next release state starts from a
                // fresh direction and the default size.
                stateApplied = false;

                applyIconSize(iconWidth, iconHeight);

                setVisibility(INVISIBLE);
                break;

            default:
                setVisibility(VISIBLE);
                break;
        }
        switch (newState) {
            case REFRESH_SUCCESS:
                break;
            case RELEASE_TO_REFRESH:
                if (previousState == SmartHeaderView.HeaderState.RELEASE_TO_HOME) {
                    stateApplied = false;

                    // Plays the 0.7 to 0 range backwards, from the bottom back to the top, and
                    // ends at translation 0.
                    animateTo(0.7f, 0f, 0);
                }
                break;
            case RELEASE_TO_HOME:
                if (previousState == SmartHeaderView.HeaderState.RELEASE_TO_REFRESH) {
                    stateApplied = false;

                    // Plays from 0.3 to 1, sliding down and ending with the default-size icon
                    // resting on the bottom edge.
                    animateTo(0.3f, 1f, getHeight() - iconHeight);
                }
                break;
            case PULL_TO_REFRESH:
                break;
            default:
                break;
        }
    }

    private void setIconSize(float width, float height) {
        int w = (int)width;
        int h = (int)height;
        applyIconSize(w, h);
    }

    private void applyIconSize(int width, int height) {
        ViewGroup.LayoutParams lp = focusIcon.getLayoutParams();
        if (lp != null) {
            lp.width = width;
            lp.height = height;
            focusIcon.setLayoutParams(lp);
        }
    }

    private void applyProgress(float progress) {
        // Animator values and drag values are clamped to 0..1 before the segments are chosen.
        float p = Math.min(Math.max(progress, 0), 1);

        final int defaultWidth = iconWidth;
        final int defaultHeight = iconHeight;

        //思路基于Scale+Translate+Scale+Translate
        if (p <= 0.3f) {
            // At p=0.15 the ratio is 0.5, so the width is 0.85 and the height 1.2 of the default.
            final float newWidth = defaultWidth + defaultWidth * (p / 0.3f) * -0.3f;
            final float newHeight = defaultHeight + defaultHeight * (p / 0.3f) * 0.4f;

            setIconSize(newWidth, newHeight);

            focusIcon.setTranslationY(0);
        } else if (p >= 0.7f) {
            final float newWidth = defaultWidth + defaultWidth * ((1 - p) / 0.3f) * -0.3f;
            final float newHeight = defaultHeight + defaultHeight * ((1 - p) / 0.3f) * 0.4f;

            setIconSize(newWidth, newHeight);

            // Offsetting by getHeight() minus the new height keeps the icon's bottom on the view's
            // bottom.
            focusIcon.setTranslationY(getHeight() - newHeight);
        } else {
            final float newWidth = defaultWidth + -0.3f * defaultWidth;
            final float newHeight = defaultHeight + 0.4f * defaultHeight;
            // At full stretch (0.7 width, 1.4 height), p=0.5 moves the icon (0.5-0.3)/0.4 = half
            // of this offset.
            final float offset = getHeight() - newHeight;

            setIconSize(newWidth, newHeight);

            //新的比例 = (旧值 - 最小值) / (最大值 - 最小值)
            //新值 = 新的比例 * (新的最大值 - 新的最小值) + 新的最小值

            focusIcon.setTranslationY(offset * (p - 0.3f) / (0.7f - 0.3f));
        }
    }

    /**
     * Each frame runs through applyProgress over 200 ms.
     */
    private void animateTo(float from, float to, final int finalY) {
        ValueAnimator animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(200);
        animator.setRepeatCount(0);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        SimpleAnimatorListener listener = new SimpleAnimatorListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final Float progress = (Float)animation.getAnimatedValue();
                applyProgress(progress);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The end handler pins the final position and restores the default size, which the
                // last frame may have left stretched.
                focusIcon.setTranslationY(finalY);
                applyIconSize(iconWidth, iconHeight);
            }
        };

        animator.addUpdateListener(listener);
        animator.addListener(listener);
        animator.start();
    }
}
