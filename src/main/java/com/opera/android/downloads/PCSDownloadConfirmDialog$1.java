package com.opera.android.downloads;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;

/**
 * Listener added to the animation group; onAnimationEnd dismisses the dialog.
 */
class PCSDownloadConfirmDialog$1 extends AnimatorListenerAdapter {
    final PCSDownloadConfirmDialog dialog;

    PCSDownloadConfirmDialog$1(PCSDownloadConfirmDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        this.dialog.dismiss();
    }
}
