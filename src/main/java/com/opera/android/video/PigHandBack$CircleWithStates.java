package com.opera.android.video;

import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

class PigHandBack$CircleWithStates {
    final View view;
    final PigHandBack.Taste taste;
    final int animationRes;
    final int idleRes;
    final int handRes;
    final String tasteId;
    FrameLayout.LayoutParams layoutParams;

    PigHandBack$CircleWithStates(View view, PigHandBack.Taste taste, int animationRes, int idleRes, int handRes,
            String id) {
        this.view = view;
        this.taste = taste;
        this.animationRes = animationRes;
        this.idleRes = idleRes;
        this.handRes = handRes;
        this.tasteId = id;
    }

    void resetAnimation() {
        ImageView circleImage = (ImageView) view;
        // stop animation gracefully
        AnimationDrawable animation = (AnimationDrawable) circleImage.getDrawable();
        animation.stop();
        circleImage.clearAnimation();
        circleImage.setImageResource(idleRes);
    }

    void startAnimation(ImageView pigHand) {
        ImageView circleImage = (ImageView) view;
        circleImage.setImageResource(animationRes);
        pigHand.setImageResource(handRes);
        final AnimationDrawable animation = (AnimationDrawable) circleImage.getDrawable();
        animation.start();
    }
}
