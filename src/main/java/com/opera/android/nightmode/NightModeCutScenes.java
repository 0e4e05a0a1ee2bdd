/*
 * Plays the day/night switch as an overlay. A snapshot of the parent is shown faded under a solid
 * day or night layer, the incoming sun or moon flies in along one quadratic Bezier curve, and the
 * outgoing one flies away along another. A caller's action runs at the end. playTransition needs
 * onFinishInflate to have found the child views, and it needs the parent to be laid out, since it
 * reads the parent's size. Every step is timed by fixed delays counted from the call.
 */
package com.opera.android.nightmode;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opera.android.R;

import unnamed.BrightnessController;

public class NightModeCutScenes extends FrameLayout {
    /**
     * Moves a view along a quadratic Bezier curve by setting its translation on every frame from
     * the animated fraction.
     */
    static class BezierUpdateListener implements ValueAnimator.AnimatorUpdateListener {
        public BezierUpdateListener(View target,
                float startX, float endX,
                float startY, float endY,
                boolean reverse) {
            this.target = target;
            this.startX = startX;
            this.endX = endX;
            this.startY = startY;
            this.endY = endY;
            this.reverse = reverse;

            // The control point sits at a corner of the box between start and end. With reverse it
            // is (startX, endY), so the path leaves vertically; without it, it is (endX, startY),
            // so the path leaves horizontally.
            controlX = this.reverse ? this.startX : this.endX;
            controlY = this.reverse ? this.endY : this.startY;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if(target == null) {
                return;
            }

            float percentage = animation.getAnimatedFraction();

            float x = bezier(percentage, startX, controlX, endX);
            float y = bezier(percentage, startY, controlY, endY);
            target.setTranslationX(x);
            target.setTranslationY(y);
        }

        /**
         * Evaluates (1-p)²·begin + 2(1-p)p·control + p²·end and rounds it. For the incoming X with
         * w = 1000 (begin -900, control -900, end 30) at p = 0.5: -225 - 450 + 7.5 = -667.5, which
         * rounds to -667.
         */
        private long bezier(float p, float begin, float control, float end) {
            return Math.round(Math.pow(1.0f - p, 2.0) * begin
                    + (1.0f - p) * 2 * p * control
                    + Math.pow(p, 2.0) * end);
        }

        private final View target;
        private final float startX, endX;
        private final float startY, endY;
        private final float controlX, controlY;
        private final boolean reverse;
    }

    private View background;

    private ImageView backgroundImage;
    private ImageView sunImage;
    private ImageView moonImage;

    public NightModeCutScenes(Context context) {
        super(context);
    }

    public NightModeCutScenes(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NightModeCutScenes(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        backgroundImage = (ImageView) findViewById(R.id.cutscenes_background_img);
        background = findViewById(R.id.cutscenes_background);
        moonImage = (ImageView) findViewById(R.id.cutscenes_moon);
        sunImage = (ImageView) findViewById(R.id.cutscenes_sun);
    }

    /**
     * Sizes the icons from the parent's shorter side, widths only. A 1080 x 1920 parent gives a
     * 507 px moon and a 518 px sun.
     */
    private void updateSunMoonSize() {
        View parent = (View) getParent();
        int w = parent.getWidth();
        int h = parent.getHeight();
        int size = w > h ? h : w;

        ViewGroup.LayoutParams llp = moonImage.getLayoutParams();
        llp.width = (int) (size * 0.47f);
        llp = sunImage.getLayoutParams();
        llp.width = (int) (size * 0.48f);
    }

    // returns null when there is not enough memory for the bitmap
    private BitmapDrawable snapshot(View view) {
        BitmapDrawable drawable = null;
        try {
            // RGB_565 takes two bytes per pixel, half of ARGB_8888, and has no alpha. On
            // OutOfMemoryError the image is set to null and the transition still plays.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(),
                    Bitmap.Config.RGB_565);
            view.draw(new Canvas(bitmap));
            drawable = new BitmapDrawable(getResources(), bitmap);
        } catch (OutOfMemoryError err) {
        }

        return drawable;
    }

    public void playTransition(boolean nightMode, Runnable finish) {
        // Night mode brings the moon in and sends the sun out; day mode swaps the two.
        final View incoming = nightMode ? moonImage : sunImage;
        final View outgoing = nightMode ? sunImage : moonImage;

        updateSunMoonSize();
        backgroundImage.setImageDrawable(snapshot((View) getParent()));
        background.setBackgroundColor(
                nightMode
                    ? getResources().getColor(R.color.night_mode_background_color)
                    : Color.WHITE);

        // background animation
        Animator bnfa = ObjectAnimator.ofFloat(background, "alpha",
                new float[] {1.0f, 0.f});
        bnfa.setInterpolator(new AccelerateInterpolator());
        // The colored layer stays opaque until 2100 ms and is gone at 2700 ms, which is the last
        // animation to end.
        bnfa.setStartDelay(2100);
        bnfa.setDuration(600);
        bnfa.start();

        Animator imgAlpha = nightMode
                ? ObjectAnimator.ofFloat(backgroundImage, "alpha",
                        new float[] {0.4f, 0.1f})
                : ObjectAnimator.ofFloat(backgroundImage, "alpha",
                        new float[] {0.95f, 0.3f});
        imgAlpha.setDuration(1600);
        imgAlpha.start();

        // animate incoming view into place
        View parent = (View) getParent();
        int w = parent.getWidth();
        int h = parent.getHeight();

        // this describes a bezier curve between the given points
        // X axis
        float startX = -0.9f * w;
        float endX = 0.03f * w;
        // Y axis
        float startY = 0.9f * h;
        float endY = 0.f * h;

        ValueAnimator imageAnimation = ValueAnimator.ofFloat(0f, 1f);
        imageAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        imageAnimation.setDuration(1000);
        imageAnimation.addUpdateListener(new BezierUpdateListener(incoming,
                    startX, endX, startY, endY, true));

        // Incoming alpha rises over 1000 ms, holds for 500 ms, then falls over 500 ms. With the
        // 400 ms set delay, the icon is hidden again at 2400 ms.
        ObjectAnimator in = ObjectAnimator.ofFloat(incoming, "alpha", new float[] {0.f, 1.f});
        in.setDuration(1000);

        ObjectAnimator out = ObjectAnimator.ofFloat(incoming, "alpha", new float[] {1.f, 0.f});
        out.setStartDelay(500);
        out.setDuration(500);

        AnimatorSet inout = new AnimatorSet();
        inout.playSequentially(in, out);

        AnimatorSet moveIncoming = new AnimatorSet();
        moveIncoming.playTogether(imageAnimation, inout);
        moveIncoming.setStartDelay(400);

        // new Handler() binds to the calling thread's Looper, so playTransition must be called on
        // a thread that has one, normally the main thread.
        new android.os.Handler().postDelayed(
            new Runnable() {
                @Override
                public void run() {
                    BrightnessController.getInstance().applySavedBrightness();
                }
            },
            1500);

        // The outgoing icon travels from its layout position to (0.9w, 0.9h) at the bottom right,
        // between 500 ms and 1500 ms. Its control point is (0.9w, 0) because reverse is false.
        startX = 0;
        endX = 0.9f * w;
        startY = 0;
        endY = 0.9f * h;
        imageAnimation = ValueAnimator.ofFloat(0f, 1f);
        imageAnimation.setDuration(1000);
        imageAnimation.addUpdateListener(new BezierUpdateListener(
                    outgoing, startX, endX, startY, endY, false));
        imageAnimation.setStartDelay(500);

        ObjectAnimator alphaIn = ObjectAnimator.ofFloat(outgoing, "alpha",
                new float[] {0.5f, 1f});
        alphaIn.setDuration(500);

        ObjectAnimator alphaOut = ObjectAnimator.ofFloat(outgoing, "alpha",
                new float[] {1f, 0.1f});
        alphaOut.setDuration(1000);

        AnimatorSet alphaInOut = new AnimatorSet();
        alphaInOut.playSequentially(alphaIn, alphaOut);

        AnimatorSet moveOutgoing = new AnimatorSet();
        moveOutgoing.playTogether(imageAnimation, alphaInOut);

        // Alpha is set before starting, so the incoming icon stays hidden through its 400 ms delay
        // and the outgoing one starts at 0.5, alphaIn's first value.
        incoming.setAlpha(0.f);
        moveIncoming.start();
        outgoing.setAlpha(0.5f);
        moveOutgoing.start();

        // run the finish action once the animations are over
        new android.os.Handler().postDelayed(finish, 3000);
    }
}
