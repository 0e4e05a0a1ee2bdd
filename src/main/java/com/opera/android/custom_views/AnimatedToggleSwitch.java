/*
 * Lets the switch slide between states instead of jumping when animation is enabled. setOn passes
 * to the parent setter when animation is off or the state would not change, and otherwise calls
 * animateTo, which drives setPosition from a 300 ms ValueAnimator. The flag comes from the styled
 * attribute read in init or from setAnimated.
 */
package com.opera.android.custom_views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;

import com.opera.android.R;

public class AnimatedToggleSwitch extends ToggleSwitch {

    private ValueAnimator animator;
    private boolean animationEnabled;

    public AnimatedToggleSwitch(Context context) {
        super(context);
    }

    public AnimatedToggleSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedToggleSwitch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOn(boolean checked) {
        // When the requested state equals the current one, no animation starts, so repeated calls
        // with the same value stay immediate.
        if (!animationEnabled || isOn() == checked) {
            super.setOn(checked);
        } else {
            animateTo(checked);
        }
    }

    @Override
    public void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnimatedToggleSwitch);
        // Reads the first attribute of the AnimatedToggleSwitch styleable, so animation is off
        // unless the layout enables it.
        final boolean enableAnimation = a.getBoolean(0, false);
        a.recycle();
        setAnimated(enableAnimation);
    }

    public void setAnimated(boolean enableAnimation) {
        animationEnabled = enableAnimation;
    }

    private void animateTo(final boolean checked) {
        // Position runs from 0 (off) to 1 (on): turning on starts at 0 and ends at 1, turning off
        // the reverse.
        float startValue = checked ? 0 : 1;
        float toValue = 1 - startValue;
        // A running animation is replaced from its current value, so reversing mid-way does not
        // jump; for example, turning off at 0.4 animates 0.4 to 0.
        if (animator != null && animator.isStarted()) {
            startValue = (Float) animator.getAnimatedValue();
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(startValue, toValue);
        animator.setDuration(300);
        animator.setInterpolator(new AccelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float value = (Float) animator.getAnimatedValue();
                setPosition(value);
            }
        });
        animator.start();
    }
}
