/*
 * Manages a stack of tint layers over the screen. Each show call pushes a Layer tied to a
 * Callback, and each hide or removeLayer call removes the first layer with that callback. After
 * every change the background is recomputed from the whole stack. The view becomes visible and
 * clickable when the first layer is added and is hidden once the stack empties. Color changes can
 * fade in or out through the view's alpha, and a tap goes to the callback of the most recently
 * added layer.
 */
package com.opera.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import com.opera.android.utilities.ViewUtils;

import java.util.LinkedList;

/**
 * Full-screen shade layer; each caller adds its own layer and is notified
 * when the shade is tapped.
 */
public class Dimmer extends FrameLayout implements View.OnClickListener {
    public interface Callback {
        void onTapped(Dimmer dimmer);
    }

    /**
     * One entry in the stack. The RGB parts are masked to 0..255, while alpha is kept as given.
     */
    static class Layer {
        public final int alpha;
        public final int red;
        public final int green;
        public final int blue;
        public final Callback callback;

        public Layer(Callback callback, int alpha, int red, int green, int blue) {
            this.callback = callback;
            this.alpha = alpha;
            this.red = red & 0xff;
            this.green = green & 0xff;
            this.blue = blue & 0xff;
        }
    }

    /**
     * Insertion order matters here: the last entry supplies the RGB and receives taps.
     */
    private final LinkedList<Layer> layers = new LinkedList<>();
    private int defaultAlpha;

    public Dimmer(Context context) {
        super(context);
        init();
    }

    public Dimmer(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Dimmer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnClickListener(this);
        // Only the alpha of the shade color is kept; show pairs it with black.
        defaultAlpha = Color.alpha(getContext().getResources().getColor(R.color.menu_bg_shade));
    }

    public void show(final Callback callback) {
        addLayer(callback, defaultAlpha, 0, 0, 0, false);
    }

    public void showInstantly(final Callback callback) {
        // Alpha 0 adds no darkness of its own, so the shade stays as the other layers make it. The
        // view still turns visible and clickable, though, and this layer catches taps while it is
        // on top.
        addLayer(callback, 0, 0, 0, 0, false);
    }

    public void showWithColor(final Callback callback, int color) {
        addLayer(callback, Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color), false);
    }

    public void showWithColorAnimated(final Callback callback, int color) {
        addLayer(callback, Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color), true);
    }

    private void addLayer(final Callback callback, int alpha, int red, int green, int blue, boolean animate) {
        if (layers.isEmpty()) {
            ViewUtils.setVisibility(this, View.VISIBLE);
            setClickable(true);
        }

        // The colors before and after the push are compared so that an animated call fades only
        // when the visible color actually changes.
        int oldColor = computeColor();

        layers.addLast(new Layer(callback, alpha, red, green, blue));

        int newColor = computeColor();

        // Any running fade is stopped first. The plain path then resets the view alpha to 1 so
        // that a half-finished fade does not leave the shade partly transparent.
        cancelAnimation();
        if (animate && oldColor != newColor) {
            fadeTransition(true);
        } else {
            setAlpha(1.0f);
            updateBackground();
        }
    }

    /**
     * Combines the stack as the highest alpha of any layer with the top layer's RGB. For example,
     * a black layer at alpha 128 under a red layer at alpha 64 gives red at alpha 128. An empty
     * stack gives full transparency.
     */
    private int computeColor() {
        if (layers.isEmpty()) {
            return Color.argb(0, 0, 0, 0);
        }

        int maxAlpha = 0;
        for (Layer layer : layers) {
            maxAlpha = Math.max(maxAlpha, layer.alpha);
        }
        Layer l = layers.getLast();
        return Color.argb(maxAlpha, l.red, l.green, l.blue);
    }

    public void hide(final Callback callback) {
        removeLayer(callback, false);
    }

    public void removeLayer(final Callback callback, boolean animate) {
        boolean topLayerWasRemoved = false;

        // Only the first matching layer is removed. The loop breaks at once, so the list is never
        // iterated after it has been changed.
        for (Layer l : layers) {
            if (l.callback == callback) {
                layers.remove(l);
                topLayerWasRemoved = true;
                break;
            }
        }

        if (!topLayerWasRemoved) {
            // No layer belongs to this callback; nothing to do
            return;
        }

        // Only fade out when the last layer goes away
        animate &= layers.isEmpty();

        cancelAnimation();
        if (animate) {
            fadeTransition(false);
        } else {
            setAlpha(1.0f);
            updateBackground();
            hideIfEmpty();
        }
    }

    private void hideIfEmpty() {
        if (layers.isEmpty()) {
            setClickable(false);
            ViewUtils.setVisibility(this, View.GONE);
        }
    }

    private void cancelAnimation() {
        clearAnimation();
        animate().cancel();
    }

    private void updateBackground() {
        int color = computeColor();

        setBackgroundColor(color);
    }

    /**
     * Fading in sets the new background first, then raises alpha from 0 to 1. Fading out lowers
     * alpha from 1 to 0 while the old background still shows. Only when the fade ends does it
     * recompute the background and hide the view if the stack is still empty.
     */
    private void fadeTransition(final boolean fadeIn) {
        if (fadeIn) {
            updateBackground();
        }

        float startAlpha, endAlpha;
        if (fadeIn) {
            startAlpha = 0.0f;
        } else {
            startAlpha = 1.0f;
        }
        endAlpha = 1 - startAlpha;

        setAlpha(startAlpha);

        ViewPropertyAnimator anim = animate().alpha(endAlpha)
            .setDuration(getContext().getResources().getInteger(R.integer.config_activityShortDur));
        anim.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (!fadeIn) {
                    updateBackground();
                    hideIfEmpty();
                }
            }
        });

        anim.start();
    }

    @Override
    public void onClick(View v) {
        // A tap reaches only the top layer's callback; layers below it are not notified.
        if (!layers.isEmpty()) {
            layers.getLast().callback.onTapped(this);
        }
    }
}
