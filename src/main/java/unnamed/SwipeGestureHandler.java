/*
 * Turns horizontal swipes over a view into back and forward history navigation, sliding an
 * indicator view in while a swipe is in progress. A single instance is built by init from the main
 * activity's views and fetched with getInstance. Touch events go to onTouchEvent, which returns
 * whether a swipe is currently claimed. A gesture is armed on ACTION_DOWN, started and tracked on
 * ACTION_MOVE, and posted as a DefaultHistoryNavigation on ACTION_UP only if the indicator has
 * slid fully in.
 */
package unnamed;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class SwipeGestureHandler {

    private SwipeGestureHandler(SwipeCallback callback) {
        // Views are looked up in the main activity, so init must run after its layout is set.
        // getInstance returns null until init is called.
        Activity activity = SystemUtil.getMainActivity();
        forwardIndicator = activity.findViewById(R.id.swipe_forward_indicator);
        backwardIndicator = activity.findViewById(R.id.swipe_backward_indicator);
        indicatorSize = activity.getResources().getDimensionPixelSize(R.dimen.swipe_indicator_size);
        gutterSize = activity.getResources().getDimensionPixelSize(R.dimen.swipe_gesture_default_gutter_size);
        setCallback(callback);
    }


    public static SwipeGestureHandler getInstance() {
        return instance;
    }

    public static void init(SwipeCallback callback) {
        instance = new SwipeGestureHandler(callback);
    }

    private static SwipeGestureHandler instance;

    private SwipeCallback callback;
    private int startX;
    private int startY;
    private int edgeWidth;
    private int indicatorSize;
    private View forwardIndicator;
    private View backwardIndicator;
    private int lastX;
    private int indicatorOffset;
    private boolean canGoBackward;
    private boolean canGoForward;
    private int gutterSize;

    enum SwipeState {
        NONE,
        FORWARD,
        BACKWARD;
    }

    private SwipeState swipeState = SwipeState.NONE;
    private int swipeStartX;

    public interface SwipeCallback {
        int getNavigationDepth();

        boolean canNavigate(boolean forward);
    }

    public void setCallback(SwipeCallback callback) {
        this.callback = callback;
    }

    public boolean onTouchEvent(MotionEvent event, View actionBar) {
        return handleTouch(event, actionBar);
    }

    private boolean handleTouch(MotionEvent event, View actionBar) {
        Tab tab = SystemUtil.getMainActivity().getTabManager().getCurrentTab();

        // With gestures off or no way to navigate, no new swipe starts, but the result still
        // reports any swipe already in progress.
        if (callback == null
                || !SettingsManager.getInstance().getTabSwitchMode()
                || tab == null
                || !(tab.canGoForward() || tab.canOpenNextPage() || tab.canGoBack())) {
            return swipeState != SwipeState.NONE;
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetSwipe();
                lastX = startX = (int) event.getX();
                startY = (int) event.getY();
                // Navigability is sampled at touch-down and only narrowed by the &= during moves,
                // so once the callback refuses a direction it stays refused for this gesture.
                canGoForward = callback.canNavigate(true);
                canGoBackward = callback.canNavigate(false);
                break;
            case MotionEvent.ACTION_UP:
                if (swipeState != SwipeState.NONE) {
                    // indicatorOffset reaches 0 only when the finger has travelled at least
                    // indicatorSize since the swipe started. Shorter swipes end without
                    // navigating.
                    if (indicatorOffset == 0) {
                        HistoryNavigation.Direction direction = swipeState == SwipeState.FORWARD
                                ? HistoryNavigation.Direction.FORWARD : HistoryNavigation.Direction.BACK;
                        EventDispatcher.post(new DefaultHistoryNavigation(direction));
                    }
                }
                resetSwipe();
                break;
            case MotionEvent.ACTION_MOVE:

                float dx = event.getX() - startX;
                int dy = (int) (event.getY() - startY);
                // a leftward swipe navigates forward
                boolean forward = dx < 0.0F;

                int navigationDepth = callback.getNavigationDepth();

                canGoForward &= callback.canNavigate(true);
                canGoBackward &= callback.canNavigate(false);
                // The edge strip is a tenth of the view's width, capped at gutterSize: a 1080 px
                // view with a 32 px gutter gives 32.
                edgeWidth = Math.min(actionBar.getWidth() / 10, gutterSize);

                // A swipe starts with one finger when the motion is mostly horizontal (|dx| more
                // than twice |dy|, or no vertical movement). It also needs one of two things: the
                // allowed direction has moved further than navigationDepth, or the touch began at
                // an edge and moves inward.
                if (event.getPointerCount() == 1 && swipeState == SwipeState.NONE
                        && ((forward ? this.canGoForward : this.canGoBackward)
                                && Math.abs(dx) > navigationDepth || isAtEdge(startX, dx, actionBar))
                        && (dy == 0 || Math.abs(dx / dy) > 2.0F)) {
                    // The tab decides in the end: the state stays NONE if the tab cannot go that
                    // way.
                    if (forward && (tab.canGoForward() || tab.canOpenNextPage())) {
                        swipeState = SwipeState.FORWARD;
                    } else if (!forward && tab.canGoBack()) {
                        swipeState = SwipeState.BACKWARD;
                    }
                    if (swipeState != SwipeState.NONE) {
                        swipeStartX = (int) event.getX();
                    }
                }

                if (swipeState != SwipeState.NONE) {
                    // The swipe is cancelled on a second finger, on losing the direction away from
                    // an edge, on a mostly vertical move, or when the finger reverses against the
                    // swipe direction since the last event.
                    if (event.getPointerCount() > 1
                            || !callback.canNavigate(forward)
                                    && !isAtEdge(startX, dx, actionBar)
                            || dy != 0 && Math.abs(dx / dy) < 2.0F
                            || (int) event.getX() != lastX
                                    && event.getX() - lastX < 0.0F != (swipeState == SwipeState.FORWARD)) {
                        resetSwipe();
                    } else {

                        View view = swipeState == SwipeState.FORWARD ? forwardIndicator : backwardIndicator;
                        view.setVisibility(View.VISIBLE);
                        // The indicator slides in as the finger moves, capped at indicatorSize:
                        // with size 48, 30 px of travel on a forward swipe gives offset 18, and 48
                        // px or more gives 0.
                        int translation = Math.min(Math.abs(Math.abs((int) event.getX() - swipeStartX)), indicatorSize);
                        indicatorOffset = swipeState == SwipeState.FORWARD ? indicatorSize - translation : -indicatorSize + translation;
                        view.setTranslationX(indicatorOffset);
                    }
                }

                lastX = (int) event.getX();
                break;
            case MotionEvent.ACTION_CANCEL:
                resetSwipe();
        }

        return swipeState != SwipeState.NONE;
    }

    private boolean isAtEdge(float pos, float dx, View container) {
        // True only for a touch that began in the left strip and moves right, or began in the
        // right strip and moves left.
        return pos < edgeWidth && dx > 0.0F || pos > container.getWidth() - edgeWidth && dx < 0.0F;
    }

    private void resetSwipe() {
        if (swipeState != SwipeState.NONE) {
            View view = swipeState == SwipeState.FORWARD ? forwardIndicator : backwardIndicator;
            view.setVisibility(View.GONE);
            indicatorOffset = 0;
            canGoForward = false;
            canGoBackward = false;
            swipeState = SwipeState.NONE;
        }
    }
}
