/*
 * Shows a panel of three tappable circles, one per taste level, over a background image, hiding
 * the circle that matches the current taste. Tapping a visible circle posts a navigation carrying
 * that circle's taste id, logs a switch event and collapses the pig_hand view found from the root
 * view. Circle positions are fractional x,y pairs over the background image, taken from a fixed
 * table or, when loadSkin found an enabled skin drawable, from the skin manager's three points.
 * The circles list is shared with ViewFinder, which hit-tests raw screen points and reorders that
 * list, while circleHitOrder keeps the inflate order used for layout and click lookup.
 * setCurrentTaste must be called before the view becomes visible, because the first visibility
 * after it lays out the circles and sets the label from the current circle.
 */
package com.opera.android.video;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.drarino.browser.R;

import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class PigHandBack extends FrameLayout {

    /**
     * Taste ids sent with a switch request, indexed in the same order as the light, normal and
     * heavy circles added in onFinishInflate.
     */
    static final String[] TASTE_TAGS = new String[] {"xqx", "default", "zkw"};

    /**
     * Shared with viewFinder by reference; findCircleAt moves hit circles to the front, so this
     * order changes over time and is not used for layout.
     */
    private final LinkedList circles = new LinkedList();
    /**
     * Keeps the inflate order light, normal, heavy; layoutCircles reads entry i/2 for position
     * pair i, so this order must match the position arrays.
     */
    final LinkedList circleHitOrder = new LinkedList();
    private final ViewFinder viewFinder = new ViewFinder(circles);

    private ImageView backgroundView;
    private TextView currentText;
    /**
     * Set once the circles and label have been refreshed for the current taste and cleared by
     * setCurrentTaste, so the refresh runs only on the first visibility after each taste change.
     */
    private boolean textShown;
    private FrameLayout currentContainer;
    private CircleWithStates currentCircle;
    private View closeButton;
    private View pigHandGuide;

    private boolean nightMode;
    private View nightModeMask;
    private Drawable girlSkin;

    /**
     * Three x,y pairs as fractions of the background image's padded size, for light, normal and
     * heavy in that order; for example the light circle sits 66% across and 33% down.
     */
    private final float[] defaultPositions = new float[] {0.66f, 0.33f, 0.28f, 0.55f, 0.62f, 0.78f};
    /**
     * Same layout as defaultPositions, filled by loadSkinPositions from the skin manager's points
     * 0 to 2.
     */
    private final float[] skinPositions = new float[6];

    public PigHandBack(Context context) {
        super(context);
    }

    public PigHandBack(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PigHandBack(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private static float clamp(float v, float min, float max) {
        assert(min <= max);
        return Math.min(Math.max(v, min), max);
    }

    private String getTasteText(Taste taste) {
        String text = null;
        switch(taste) {
        case LIGHT:
            text = getResources().getString(R.string.drarino_video_current_light);
            break;
        case NORMAL:
            text = getResources().getString(R.string.drarino_video_current_normal);
            break;
        case HEAVY:
            text = getResources().getString(R.string.drarino_video_current_heavy);
            break;
        default:
            assert(false);
            break;
        }
        return text;
    }

    /**
     * Registers one circle in both lists. The click handler matches the clicked view against
     * circleHitOrder by identity, then opens that taste's URL and collapses the pig_hand view.
     */
    private void addCircle(View circle, Taste taste, int animationRes, int idleRes, int handRes,
            String tasteId) {
        circle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the guide overlay is visible.
                if (!isGuideVisible()) {
                    for (int j = 0; j < circleHitOrder.size(); j++) {
                        CircleWithStates tmp = (CircleWithStates) circleHitOrder.get(j);
                        if (tmp.view == v) {
                            openTasteUrl(tmp);
                            PigHand pigHand = (PigHand) getRootView().findViewById(R.id.pig_hand);
                            pigHand.collapse();
                            break;
                        }
                    }
                }
            }
        });
        CircleWithStates c = new CircleWithStates(circle, taste, animationRes, idleRes,
                handRes, tasteId);
        circles.add(c);
        circleHitOrder.add(c);
    }

    /**
     * Turns fractional coordinates into margins that center the circle on that point of the
     * background. It reads view sizes, which are zero until layout has run, so it is reached
     * through refreshCircles on visibility. Example: a 1000 px wide background with no padding and
     * x 0.66 gives 660; a 100 px circle clamps the center to 50..950, so 660 stays; with no parent
     * padding and a background left margin of 20 it becomes 680, and the left margin set is 680 -
     * 50 = 630.
     */
    private void layoutCircle(CircleWithStates circle, float x, float y) {
        assert (x > 0f && x < 1f);
        assert (y > 0f && y < 1f);
        View v = circle.view;
        float px = x * (backgroundView.getWidth() - backgroundView.getPaddingLeft()
                - backgroundView.getPaddingRight());
        float py = y * (backgroundView.getHeight() - backgroundView.getPaddingTop()
                - backgroundView.getPaddingBottom());
        // Keeps the whole circle inside the padded background by holding its center at least half
        // a circle size from each edge.
        px = clamp(px, backgroundView.getPaddingLeft() + (v.getWidth() / 2), backgroundView
                .getWidth() - backgroundView.getPaddingRight() - (v.getWidth() / 2));
        py = clamp(py, backgroundView.getPaddingTop() + (v.getHeight() / 2), backgroundView
                .getHeight() - backgroundView.getPaddingBottom() - (v.getHeight() / 2));
        // Shifts from background coordinates to this FrameLayout's coordinates, since the margins
        // are applied relative to this layout.
        px += getPaddingLeft() + ((LayoutParams) backgroundView.getLayoutParams()).leftMargin;
        py += getPaddingTop() + ((LayoutParams) backgroundView.getLayoutParams()).topMargin;
        circle.layoutParams = (LayoutParams) v.getLayoutParams();
        // Margins position the top-left corner, so half the circle size is subtracted from the
        // center.
        circle.layoutParams.leftMargin = (int) px - (v.getWidth() / 2);
        circle.layoutParams.topMargin = (int) py - (v.getHeight() / 2);
        v.setLayoutParams(circle.layoutParams);
    }

    /**
     * Expects six values, one x,y pair per circle in circleHitOrder order. The circle whose taste
     * equals the current one is hidden so only the other two choices show; currentCircle must
     * already be set.
     */
    private void layoutCircles(float[] positions) {
        assert positions.length == 6;
        for (int i = 0; i < positions.length; i += 2) {
            CircleWithStates circle = (CircleWithStates) circleHitOrder.get(i / 2);
            layoutCircle(circle, positions[i], positions[i + 1]);
            if (circle.taste == currentCircle.taste) {
                circle.view.setVisibility(View.GONE);
            } else {
                circle.view.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts a UI statistic event recording which taste was switched to; a JSON error only drops
     * the event.
     */
    private void logTasteSwitch(Taste taste) {
        try {
            JSONObject data = new JSONObject();
            String mode = null;
            switch (taste) {
            case LIGHT:
                mode = EventLogger.Name.KVIDEO_MODE_LIGHT.getValue();
                break;
            case NORMAL:
                mode = EventLogger.Name.KVIDEO_MODE_NORMAL.getValue();
                break;
            case HEAVY:
                mode = EventLogger.Name.KVIDEO_MODE_HEAVY.getValue();
                break;
            default:
                assert (false);
                break;
            }
            data.put(EventLogger.Name.KVIDEO_MODE_SWITCH.getValue(), mode);
            EventLogger.postEvent(EventLogger.Scope.UI, true,
                    EventLogger.Name.KVIDEO_RECORD.getValue(), data);
        } catch (JSONException e) {
            // what can we do...
        }
    }

    /**
     * Copies three points from the skin manager into skinPositions as x,y pairs, point i going to
     * slots 2i and 2i+1.
     */
    private void loadSkinPositions() {
        VideoSkinManager skinManager = VideoSkinManager.getInstance();
        for (int i = 0; i < 3; i++) {
            skinPositions[i * 2] = skinManager.getPoint(i).x;
            skinPositions[i * 2 + 1] = skinManager.getPoint(i).y;
        }
    }

    /**
     * Aligns the close button with the top-right corner of the background image as drawn. The
     * drawable bounds are mapped through the image matrix to get the displayed size, and the
     * margins treat the image as centered in this view: a 1080 px wide view showing a 900 px wide
     * image gives a right margin of 90.
     */
    private void updateCloseButtonPosition() {
        RectF bounding = new RectF(backgroundView.getDrawable().copyBounds());
        Matrix m = backgroundView.getImageMatrix();
        m.mapRect(bounding);
        LayoutParams lp  = (LayoutParams) closeButton.getLayoutParams();
        lp.rightMargin = Math.round((getWidth() - bounding.width()) / 2);
        lp.topMargin = Math.round((getHeight() - bounding.height()) /2);
        closeButton.requestLayout();
    }

    /**
     * Swaps in the skin background and its positions when loadSkin left night mode on, otherwise
     * keeps the default table; the close button is placed after the image is set so it uses the
     * current drawable's bounds.
     */
    private void refreshCircles() {
        float[] positions = defaultPositions;
        if (nightMode) {
            backgroundView.setImageDrawable(girlSkin);
            positions = skinPositions;
        }
        layoutCircles(positions);
        updateCloseButtonPosition();
    }

    /**
     * Reads whether the skin is enabled and loads its background; night mode stays on only if the
     * drawable was found, so refreshCircles never sets a null skin. The result is applied on the
     * next refreshCircles.
     */
    public void loadSkin() {
        nightMode = VideoSkinManager.getInstance().isEnabled();
        if (nightMode) {
            girlSkin = VideoSkinManager.getInstance().getDrawable(getResources(), "girl");
            if (girlSkin != null) {
                loadSkinPositions();
            } else {
                nightMode = false;
            }
        }
    }

    /**
     * Posts a navigation with the circle's taste id as the tid query value, then logs the switch.
     */
    void openTasteUrl(CircleWithStates circle) {
        EventDispatcher.post(new BrowserGotoOperation("media.example/switch.do?tid="
                + circle.tasteId, Browser.UrlOrigin.UiLink));
        logTasteSwitch(circle.taste);
    }

    void setGuideVisible(boolean v) {
        pigHandGuide.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    void setNightMaskVisible(boolean v) {
        nightModeMask.setVisibility(v ? View.VISIBLE : View.INVISIBLE);
    }

    boolean isGuideVisible() {
        return pigHandGuide.getVisibility() == View.VISIBLE;
    }

    boolean isNightMaskVisible() {
        return nightModeMask.getVisibility() == View.VISIBLE;
    }

    FrameLayout getCurrentContainer() {
        return currentContainer;
    }

    ViewFinder getViewFinder() {
        return viewFinder;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addCircle(findViewById(R.id.taste_light), Taste.LIGHT,
                R.drawable.circle_light_frame_animation, R.drawable.circle_light_3,
                R.drawable.hand_clicked, TASTE_TAGS[0]);
        addCircle(findViewById(R.id.taste_normal), Taste.NORMAL,
                R.drawable.circle_normal_frame_animation, R.drawable.circle_normal_3,
                R.drawable.hand_clicked, TASTE_TAGS[1]);
        addCircle(findViewById(R.id.taste_heavy), Taste.HEAVY,
                R.drawable.circle_heavy_frame_animation, R.drawable.circle_heavy_3,
                R.drawable.hand_clicked, TASTE_TAGS[2]);
        backgroundView = (ImageView) findViewById(R.id.background_girl);
        currentText = (TextView) findViewById(R.id.current_text);
        currentContainer = (FrameLayout) findViewById(R.id.current_container);
        pigHandGuide = findViewById(R.id.pig_hand_guide);
        nightModeMask = findViewById(R.id.night_mode_mask);

        // close button
        closeButton = findViewById(R.id.close);
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                PigHand pigHand = (PigHand) getRootView().findViewById(R.id.pig_hand);
                // Closing is ignored while pig_hand is handling a touch or animating, or while the
                // guide is shown.
                if (!pigHand.getTouchProcessing() && !pigHand.getAnimating() && !isGuideVisible()) {
                    pigHand.collapse();
                }
            }
        });

        // background girl should have no response to click
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // NOOP
            }
        });
    }

    /**
     * Consumes every event while pig_hand animates and a press while the guide is visible, so
     * nothing beneath this panel reacts; other events go to normal handling, where the no-op click
     * listener makes this view clickable so it consumes touches.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean eaten = false;
        PigHand pigHand = (PigHand) getRootView().findViewById(R.id.pig_hand);
        if (pigHand.getAnimating()) {
            eaten = true;
        } else {
            switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (isGuideVisible()) {
                    eaten = true;
                }
                break;
            }

            if (!eaten) {
                eaten = super.onTouchEvent(ev);
            }
        }
        return eaten;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (changedView == this && visibility == View.VISIBLE) {
            // Both steps read currentCircle, so setCurrentTaste must have run before this view
            // first becomes visible.
            if (!textShown) {
                refreshCircles();
                currentText.setText(getTasteText(currentCircle.taste));
                textShown = true;
            }
        }
    }

    /**
     * assume circle with its taste has already been added by addCircle()
     * 
     * @param taste
     *            current taste
     */
    public void setCurrentTaste(Taste taste) {
        // Looks the taste up in circleHitOrder; if no circle has that taste, the current circle
        // and the flag stay unchanged.
        for (int i = 0; i < circleHitOrder.size(); i++) {
            CircleWithStates tmp = (CircleWithStates) circleHitOrder.get(i);
            if (tmp.taste == taste) {
                currentCircle = tmp;
                textShown = false;
                break;
            }
        }
    }

    void setCurrentTextViewVisibility(int visibility) {
        currentText.setVisibility(visibility);
    }

    public enum Taste {LIGHT, NORMAL, HEAVY}

    /**
     * Holds one circle view with its taste, drawable resources and taste id; the view must be an
     * ImageView for the animation methods.
     */
    static class CircleWithStates {
        final View view;
        final PigHandBack.Taste taste;
        final int animationRes;
        final int idleRes;
        final int handRes;
        final String tasteId;
        /**
         * Set by layoutCircle to the view's own layout params once its margins are computed.
         */
        FrameLayout.LayoutParams layoutParams;

        CircleWithStates(View view, PigHandBack.Taste taste, int animationRes, int idleRes, int handRes,
                String id) {
            this.view = view;
            this.taste = taste;
            this.animationRes = animationRes;
            this.idleRes = idleRes;
            this.handRes = handRes;
            this.tasteId = id;
        }

        /**
         * Stops the frame animation and restores the idle image; the view's drawable must be an
         * AnimationDrawable, as startAnimation leaves it.
         */
        void resetAnimation() {
            ImageView circleImage = (ImageView) view;
            // stop animation gracefully
            AnimationDrawable animation = (AnimationDrawable) circleImage.getDrawable();
            animation.stop();
            circleImage.clearAnimation();
            circleImage.setImageResource(idleRes);
        }

        /**
         * Shows the animation frames on the circle and this circle's hand image on the given view;
         * the drawable is read back after setImageResource so the animation started is the one
         * displayed.
         */
        void startAnimation(ImageView pigHand) {
            ImageView circleImage = (ImageView) view;
            circleImage.setImageResource(animationRes);
            pigHand.setImageResource(handRes);
            final AnimationDrawable animation = (AnimationDrawable) circleImage.getDrawable();
            animation.start();
        }
    }

    /**
     * Hit-tests raw screen points against circle views, keeping the most recently hit circle first
     * in the shared list so repeated lookups over it stop at the first check.
     */
    static class ViewFinder {
        private final LinkedList circles;
        private final int[] location = new int[2];
        private CircleWithStates lastFound;

        public ViewFinder(LinkedList circles) {
            this.circles = circles;
        }

        /**
         * Returns the first circle whose circular area contains the point, or null if none does.
         */
        public CircleWithStates findCircleAt(float rawX, float rawY) {
            CircleWithStates circle = null;
            for (int i = 0; i < circles.size(); i++) {
                CircleWithStates tmp = (CircleWithStates) circles.get(i);
                if (isPointOnView(tmp.view, rawX, rawY)) {
                    // Reorders only when the hit differs from the last one found and is not
                    // already first; the loop breaks right after, so changing the list does not
                    // disturb iteration.
                    if (tmp != lastFound && i != 0) {
                        circles.remove(i);
                        circles.add(0, tmp);
                        lastFound = tmp;
                    }
                    circle = tmp;
                    break;
                }
            }
            // A miss clears lastFound so the next hit on any circle can be moved to the front
            // again.
            if (circle == null) {
                lastFound = null;
            }
            return circle;
        }

        boolean isPointOnView(View view, float x, float y) {
            boolean inside = false;
            // The current container is tested even when hidden; other views only while visible.
            if (view.getId() == R.id.current_container || view.getVisibility() == View.VISIBLE) {
                view.getLocationOnScreen(location);
                int circleLeft = location[0];
                int circleTop = location[1];
                int width = view.getWidth();
                int height = view.getHeight();
                int cx = circleLeft + (width / 2);
                int cy = circleTop + (height / 2);
                // Radius is the mean of half width and half height in integer math: a 100 by 80
                // view gives r = 180 / 4 = 45, and a point counts as inside when its squared
                // distance from the center is at most 2025.
                int r = (width + height) / 4;
                inside = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) <= (r * r);
            }
            return inside;
        }
    }
}
