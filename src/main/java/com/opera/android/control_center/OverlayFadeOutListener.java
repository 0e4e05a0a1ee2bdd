package com.opera.android.control_center;

import android.view.View;
import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Removes the control centre's overlay from its container once the fade-out has ended.
 */
class OverlayFadeOutListener extends AnimatorListenerAdapter {
    private final View overlay;
    private final ViewGroup container;

    OverlayFadeOutListener(View overlay, ViewGroup container) {
        this.overlay = overlay;
        this.container = container;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        container.removeView(overlay);
    }
}
