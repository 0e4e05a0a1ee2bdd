/*
 * Draggable hand icon that, when touched, moves itself from its original parent into a PigHandBack
 * overlay. The user drags it over circles found by the overlay's view finder. On release it either
 * opens the hovered circle's URL and collapses, collapses after leaving and re-entering the
 * current container, or animates back to its home position. attachBack must run first, because it
 * records the parent, the original child index, the view finder and the layout params that expand,
 * collapse and onTouchEvent all use. Screen orientation is locked while expanded and restored on
 * collapse, which also schedules the delayed IdleHandler hint; guide and tip state persist in
 * shared preferences.
 */
package com.opera.android.video;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.drarino.browser.R;

public class PigHand extends ImageView {

    public PigHand(Context context) {
        super(context);
    }

    public PigHand(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PigHand(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Last raw touch position, used by ACTION_MOVE to skip events whose coordinates did not
     * change.
     */
    final private Point touchPoint = new Point();
    /**
     * Left margin captured on expand and restored by collapse; zero means not captured yet, so it
     * is re-read on the next expand.
     */
    private int originalLeftMargin = 0;
    PigHandBack back;
    ViewGroup parent;
    ImageView tipView;
    FrameLayout.LayoutParams layoutParams;
    /**
     * Child index of the hand in its original parent; collapse re-inserts the hand at this index.
     */
    private int oldIndex;
    /**
     * Left and top margins set by expand that animateToHome returns to.
     */
    final int[] homePosition = new int[2];
    /**
     * Distance from the finger to the hand's left and top margins at touch-down, so the hand keeps
     * the same grip point while dragged.
     */
    private int touchOffsetX;
    private int touchOffsetY;
    private PigHandBack.ViewFinder viewFinder;
    /**
     * True between ACTION_DOWN and ACTION_UP or ACTION_CANCEL; a cancel only animates home while
     * this is set.
     */
    private boolean touchProcessing;
    private final Handler handler = new Handler();
    private final IdleHandler idleRunnable = new IdleHandler(this);
    private boolean paused;
    /**
     * Set by markNewUiNotified; while true, a touch hides the tip without clearing the pending-tip
     * preference.
     */
    private static boolean notifyShown = false;
    /**
     * Circle currently under the finger, whose animation runs until the finger leaves it or the
     * gesture ends.
     */
    private PigHandBack.CircleWithStates hoveredState;
    /**
     * Set once the finger leaves the current container during a gesture; releasing back over the
     * container then collapses instead of animating home.
     */
    private boolean movedOut;
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    boolean animating;
    /**
     * Set on the first move while the guide is visible, so only that first hint update is deferred
     * through post.
     */
    private boolean scrollPosted = false;

    /**
     * Outside the current container this hides the guide, shows the text view and marks movedOut;
     * inside it only hides the text view.
     */
    final void updateHint(final int x, final int y) {
        if (!viewFinder.isPointOnView(back.getCurrentContainer(), x, y)) {
            hideBackHints();
            back.setCurrentTextViewVisibility(View.VISIBLE);
            movedOut = true;
        } else {
            back.setCurrentTextViewVisibility(View.GONE);
        }
    }

    /**
     * apply writes the preference in the background without blocking the UI thread.
     */
    private static void setGuideDisplayed(boolean displayed) {
        SharedPreferences p = SystemUtil.getContext().getSharedPreferences("drarino_video_guide_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean("displayed", displayed);
        editor.apply();
    }

    private static void setNewUINotify(boolean isNew) {
        SharedPreferences p = SystemUtil.getContext().getSharedPreferences("drarino_video_guide_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = p.edit();
        editor.putBoolean("hasNewUINotify", isNew);
        editor.apply();
    }

    /**
     * Marks the tip as notified for this process and stores the pending flag as true.
     */
    static void markNewUiNotified() {
        notifyShown = true;
        setNewUINotify(true);
    }

    /**
     * Defaults to false, so the guide shows on the first expand after install.
     */
    private static boolean getPigHandGuideDisplayed() {
        SharedPreferences p = SystemUtil.getContext().getSharedPreferences("drarino_video_guide_pref", Context.MODE_PRIVATE);
        return p.getBoolean("displayed", false);
    }

    /**
     *
     * @return Integer.MAX_VALUE if not found
     */
    private int getPigHandOldIndex() {
        // Linear scan by id; the first matching child wins.
        for(int i = 0; i < parent.getChildCount(); i++) 
            if(parent.getChildAt(i).getId() == R.id.pig_hand)
                return i;
        return Integer.MAX_VALUE;
    }

    /**
     * Adjusts the hand's params and those of every child of back; each child is cast to
     * FrameLayout params.
     */
    private void applyLayoutParams() {
        assert layoutParams != null && back != null;

        ViewUtils.adjustLayoutParams(layoutParams);

        for(int i = 0; i < back.getChildCount(); i++) {
            ViewUtils.adjustLayoutParams((FrameLayout.LayoutParams)back.getChildAt(i).getLayoutParams());
        }
    }

    /**
     * The pending flag defaults to true, so the tip shows until a touch clears it.
     */
    private void showTipIfNeeded() {
        if(isNewUiNotifyPending() == false) {
            return;
        }

        // Posted so the sizes read below come from a later UI-thread pass, after the views have
        // been laid out.
        post(new Runnable() {
            @Override
            public void run() {
                tipView = (ImageView) parent.findViewById(R.id.pig_hand_tip);
                final float dpi = DeviceInfoUtils.getDensity(getContext().getApplicationContext());
                final FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) tipView.getLayoutParams();
                // position of tip
                p.bottomMargin = getHeight() - (int)(20 * dpi);
                // Centers the tip over the hand: with hand width 120 and tip width 60, the tip
                // starts 30 px right of the hand.
                p.leftMargin = layoutParams.leftMargin + (getWidth() - tipView.getWidth()) / 2;

                ViewUtils.adjustLayoutParams(p);

                tipView.setLayoutParams(p);
                tipView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Animates by translation relative to the current margins. Example: home (40, 800), margins
     * (300, 500) give a shift of (-260, 300) over 250 ms. At the end, translation is reset and the
     * home margins are written into the layout, so the position persists.
     */
    private void animateToHome() {
        if(!isBackShown() || paused) {
            return;
        }
        final float destLeft = homePosition[0] - layoutParams.leftMargin;
        final float destTop = homePosition[1] - layoutParams.topMargin;

        // Clears any old translation, since the destination is computed from the margins alone.
        ViewHelper.setTranslationX(this, 0);
        ViewHelper.setTranslationY(this, 0);

        final ViewPropertyAnimator homeAnimator = ViewPropertyAnimator.animate(this).translationX(destLeft).translationY(destTop).setDuration(250);
        homeAnimator.setInterpolator(new LinearInterpolator());
        homeAnimator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                animating = false;
                if (isBackShown()) {
                    ViewHelper.setTranslationX(PigHand.this, 0);
                    ViewHelper.setTranslationY(PigHand.this, 0);

                    layoutParams.leftMargin = homePosition[0];
                    layoutParams.topMargin = homePosition[1];
                    setLayoutParams(layoutParams);

                    back.getCurrentContainer().setVisibility(View.GONE);
                    setImageResource(R.drawable.hand_normal);
                } else {
                    // Back was hidden during the animation, so the hand is hidden instead of
                    // re-homed.
                    ViewUtils.setVisibility(PigHand.this, View.GONE);
                }
            }
        });
        // Blocks drag handling in onTouchEvent until onAnimationEnd clears it.
        animating = true;
        homeAnimator.start();
    }
    
    /**
     * Saves the rotation setting for collapse, then pins the activity to its current orientation.
     */
    private void lockOrientation() {
        savedOrientation = SettingsManager.getInstance().getScreenRotation().rotationValue;
        OperaMainActivity activity = SystemUtil.getMainActivity();
        activity.setRequestedOrientation(DeviceInfoUtils.getScreenOrientationCode(activity));
    }

    /**
     * Collapse is posted so it runs after the current touch event finishes dispatching.
     */
    private void scheduleHide() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                collapse();
            }
        });
    }

    private static boolean isNewUiNotifyPending() {
        SharedPreferences p = SystemUtil.getContext().getSharedPreferences("drarino_video_guide_pref", Context.MODE_PRIVATE);
        return p.getBoolean("hasNewUINotify", true);
    }

    /**
     * In night mode the night mask replaces the guide once the guide is hidden.
     */
    private void hideBackHints() {
        if(back.isGuideVisible()) {
            back.setGuideVisible(false);

            if(SettingsManager.getInstance().isNightMode()) {
                back.setNightMaskVisible(true);
            }
        }
    }

    /**
     * Shows the idle image after 5 seconds unless cancelIdleHint removes the pending runnable
     * first.
     */
    public void scheduleIdleHint() {
        handler.postDelayed(idleRunnable, 5000);
    }

    /**
     * Must be called once, while the hand is still a child of its original parent.
     */
    public void attachBack(PigHandBack back) {
        assert(this.back == null);

        parent = (ViewGroup) getParent();
        this.back = back;
        oldIndex = getPigHandOldIndex();
        assert oldIndex != Integer.MAX_VALUE;

        this.viewFinder = this.back.getViewFinder();
        layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
        applyLayoutParams();

        showTipIfNeeded();
    }

    public void cancelIdleHint() {
        handler.removeCallbacks(idleRunnable);
    }

    boolean getAnimating() {
        return animating;
    }

    /**
     * Collapse leaves back INVISIBLE, which counts as not shown.
     */
    public boolean isBackShown() {
        return back != null && back.getVisibility() == View.VISIBLE;
    }

    /**
     * Every call shows the current container and hides its text view; the re-parenting below runs
     * only while back is hidden.
     */
    public void expand() {
        back.getCurrentContainer().setVisibility(View.VISIBLE);
        back.setCurrentTextViewVisibility(View.GONE);
        if (!isBackShown()) {
            cancelIdleHint();
            lockOrientation();

            if(originalLeftMargin == 0) {
                originalLeftMargin = layoutParams.leftMargin;
            }
            // Top-left gravity makes the margins absolute. The top margin places the hand at the
            // parent's bottom: parent 1000, hand 150 gives 850.
            layoutParams.gravity = Gravity.TOP | Gravity.LEFT;

            layoutParams.topMargin = parent.getHeight() - getHeight();

            homePosition[0] = layoutParams.leftMargin;
            homePosition[1] = layoutParams.topMargin;
            final FrameLayout currentContainer = back.getCurrentContainer();
            final FrameLayout.LayoutParams containerParams = (FrameLayout.LayoutParams) currentContainer.getLayoutParams();
            // Centers the container on the hand: left 40, hand width 120 and container width 200
            // give 40 + (120 - 200) / 2 = 0.
            containerParams.leftMargin = layoutParams.leftMargin + (getWidth() - currentContainer.getWidth()) / 2;
            containerParams.topMargin = layoutParams.topMargin + (getHeight() - currentContainer.getHeight()) / 2;
            currentContainer.setLayoutParams(containerParams);

            // A view can have only one parent, so it is removed before being added to back.
            parent.removeView(this);
            back.setVisibility(View.VISIBLE);
            // The guide shows only on the first expand ever, because the preference is written at
            // once.
            final boolean displayGuide = getPigHandGuideDisplayed() == false;
            if(displayGuide) {
                back.setGuideVisible(displayGuide);
                setGuideDisplayed(true);
            } else if(SettingsManager.getInstance().isNightMode()) {
                back.setNightMaskVisible(true);
            }
            // Inserted just below the last child of back.
            back.addView(this, back.getChildCount() - 1);

            setLayoutParams(layoutParams);

            back.requestLayout();
        }
    }

    /**
     * Reverses expand. Bottom-left gravity with a zero top margin re-anchors the hand to the
     * parent's bottom.
     */
    public void collapse() {
        if(isBackShown()) {
            if(back.isGuideVisible()) {
                back.setGuideVisible(false);
            }
            if(back.isNightMaskVisible()) {
                back.setNightMaskVisible(false);
            }
            back.removeView(this);

            back.setVisibility(INVISIBLE);

            layoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            layoutParams.leftMargin = originalLeftMargin;
            layoutParams.topMargin = 0;

            setImageResource(R.drawable.hand_normal);
            setLayoutParams(layoutParams);

            // The saved index restores the original drawing order among the siblings.
            parent.addView(this, oldIndex);

            SystemUtil.getMainActivity().setRequestedOrientation(savedOrientation);

            scheduleIdleHint();

        }
    }

    boolean getTouchProcessing() {
        return touchProcessing;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While animating home, drags are ignored and the event goes to ImageView.
        if(animating) {
            return super.onTouchEvent(event);
        }
        // Raw screen coordinates, so the values stay stable while the hand is moved between
        // parents.
        final int x = (int) event.getRawX();
        final int y = (int) event.getRawY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchProcessing = true;

                movedOut = false;

                touchPoint.set(x, y);
                setImageResource(R.drawable.hand_clicked);
                hideBackHints();

                // Must run before the offsets below, because expand rewrites the top margin.
                expand();

                // The first touch dismisses the tip and clears the pending flag, unless
                // markNewUiNotified ran earlier.
                if(tipView != null) {
                    if(!notifyShown) {
                        setNewUINotify(false);
                    }
                    tipView.setVisibility(View.GONE);
                    tipView = null;
                }

                // Example: touch (100, 900) with margins (40, 850) gives offset (60, 50).
                touchOffsetX = x - layoutParams.leftMargin;
                touchOffsetY = y - layoutParams.topMargin;
                break;
            case MotionEvent.ACTION_UP:
                touchProcessing = false;
                // Release over a circle opens its URL and collapses; release back inside the
                // container after leaving it collapses; otherwise the hand animates home.
                if(hoveredState != null) {
                    hoveredState.resetAnimation();
                    scheduleHide();
                    back.openTasteUrl(hoveredState);
                    hoveredState = null;
                } else if(viewFinder.isPointOnView(back.getCurrentContainer(), x, y) && movedOut) {
                    scheduleHide();
                } else {
                    animateToHome();
                }
                break;
            // A cancel never opens a URL; it only resets the hover and sends the hand home if a
            // gesture was active.
            case MotionEvent.ACTION_CANCEL:
                if(hoveredState != null) {
                    hoveredState.resetAnimation();
                    hoveredState = null;
                }
                if(touchProcessing) {
                    animateToHome();
                    touchProcessing = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // moves without a position change, or while the back is hidden, are not consumed
                if((touchPoint.x == x && touchPoint.y == y) || !isBackShown()) {
                    return false;
                }

                touchPoint.set(x, y);

                // The first update while the guide is visible is posted; later moves update at
                // once.
                if(back.isGuideVisible() && !scrollPosted) {
                    scrollPosted = true;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updateHint(x, y);
                        }
                    });
                } else {
                   updateHint(x, y);
                }

                // Clamps the hand inside back's padding. With width 1080, no padding and hand
                // width 120, the left margin stays in [0, 960]: x 50 with offset 60 gives -10,
                // clamped to 0.
                layoutParams.leftMargin
                        = Math.min(back.getWidth() - back.getPaddingRight() - getWidth(),
                        Math.max(back.getPaddingLeft(), x - touchOffsetX));
                layoutParams.topMargin
                        = Math.min(back.getHeight() - back.getPaddingBottom() - getHeight(),
                        Math.max(back.getPaddingTop(), y - touchOffsetY));

                setLayoutParams(layoutParams);

                
                // When the circle under the finger changes, the old circle's animation is reset
                // and the new one's is started.
                final PigHandBack.CircleWithStates newHover = viewFinder.findCircleAt(x, y);
                if(newHover != hoveredState) {
                    if(hoveredState != null) {
                        hoveredState.resetAnimation();
                    }
                    hoveredState = newHover;
                    if(hoveredState != null) {
                        hoveredState.startAnimation(this);
                    }
                }
                break;
        }
        // Consumes the gesture, so later MOVE and UP events keep reaching the hand.
        return true;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Keeps the tip's visibility in step with the hand's own visibility.
        if(tipView != null && changedView == this) {
            tipView.setVisibility(visibility);
        }
    }

    /**
     * While paused, animateToHome does nothing, so the hand stays where it was released.
     */
    void setPaused(boolean paused) {
        this.paused = paused;
    }

}
