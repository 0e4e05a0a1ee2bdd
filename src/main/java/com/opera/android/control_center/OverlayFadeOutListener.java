package com.opera.android.control_center;

import android.view.ViewGroup;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Removes the control centre's overlay from its container once the fade-out has ended.
 */
class OverlayFadeOutListener extends AnimatorListenerAdapter {
    private final ControlCenterDialog dialog;
    private final ViewGroup container;

    OverlayFadeOutListener(ControlCenterDialog dialog, ViewGroup container) {
        this.dialog = dialog;
        this.container = container;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        container.removeView(dialog.overlay);
    }
}
