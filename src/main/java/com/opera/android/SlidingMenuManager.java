/*
 * Hosts a tab menu that slides over a behind view, which is scaled or snapshotted and dimmed as
 * the menu moves. The menu is driven by openMenu, closeMenu and toggleMenu, or by touches.
 * onInterceptTouchEvent and onTouchEvent feed a GestureDetector, whose listener passes raw screen
 * coordinates to the inner DragController. That controller tracks the drag, scrolls the content
 * view and settles it with a ValueAnimator. Its scroll position sets both the dim alpha and the
 * progress given to the MenuEffect picked by ensureEffect. setContentContainer must run before
 * setMenuEnabled, because mode changes update the container, and setMenuView must run before a
 * close, because closing calls into the effect.
 */
package com.opera.android;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.opera.android.library_manager.LibraryManager;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.ArrayUtils;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.SystemUtil;

import unnamed.EventLogger;
import unnamed.GestureEnabledEvent;
import unnamed.GestureSuppressEvent;
import unnamed.GestureToggleEvent;
import unnamed.Subscribe;
import unnamed.TabMenuView;

/**
 * 可滑动的标签菜单容器，支持从屏幕边缘拖动打开、关闭菜单，以及背后视图的缩放效果。
 */
public class SlidingMenuManager extends FrameLayout {

    /**
     * How the behind view reacts to the menu: NON leaves it alone, SCALE lets the chosen
     * MenuEffect shrink it as the menu comes in.
     */
    enum BehindMode {
        NON, SCALE
    }

    /**
     * Which edge the menu slides from. LEFT_RIGHT and FORBID_DRAG act as RIGHT for positioning
     * (see getEffectiveMode), and UNDEFINED is rejected by setMode.
     */
    public enum MenuMode {
        UNDEFINED, LEFT, RIGHT, LEFT_RIGHT, FORBID_DRAG, TOP, BOTTOM
    }

    /**
     * Configured menu mode, as set by setMode; DragController.edge holds the edge currently in
     * use.
     */
    private MenuMode mode;

    /**
     * Chosen in setMode: NON for top and bottom menus and on low-end devices, SCALE otherwise.
     */
    private BehindMode behindMode;

    /**
     * Receives the menu's life-cycle steps from DragController: onOpening from beginDrag, onOpened
     * and onClosed from finish, and onDrag on every position change.
     */
    public interface MenuStateListener {

        /**菜单开始打开*/
        void onOpening(MenuMode mode);

        /**
         * Called when an opening animation or instant open ends, just before the content is
         * snapped to its final scroll offset.
         */
        void onOpened();

        /**
         * closedByUser is true for taps, user closes, flings and drags that end hidden, and false
         * for a plain programmatic close.
         */
        void onClosed(boolean closedByUser);

        /**菜单位置变化时回调*/
        void onDrag();
    }

    /**
     * Event-bus subscriber registered in onFinishInflate; it writes the gesture fields that
     * canStartDrag reads.
     */
    class EventHandler {

        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {

            // Only the tab manager open-mode setting matters here; any change to it re-applies the
            // bottom mode.
            if (event.key.equals("tab_manager_open_mode")) {
                applyBottomMode();
            }
        }

        @Subscribe
        public void onGestureToggle(GestureToggleEvent event) {

            // Edge drags can start only while gesturesAllowed is true, so an active toggle blocks
            // them.
            gesturesAllowed = !event.active;
        }

        @Subscribe
        public void onSuppressGesture(GestureSuppressEvent event) {

            // Opens an 800 ms window in which canStartDrag refuses edge drags. It is skipped while
            // an edge touch is already under way, so a drag that has started is not cut off.
            if (!edgeTouched) {
                suppressUntil = System.currentTimeMillis() + 800;
            }
        }

        @Subscribe
        public void onGestureEnabledChanged(GestureEnabledEvent event) {

            // Another source for the same gesturesAllowed flag; whichever event arrives last wins.
            gesturesAllowed = !event.enabled;
        }
    }

    /**
     * Forwards detector callbacks to DragController using raw screen coordinates, so that the
     * edge-zone tests can compare them with the display width.
     */
    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {

            // While gestures are locked, the down is refused, so no drag state is recorded.
            if (e != null && !gestureLocked) {
                // The result decides whether the detector reports this down as consumed.
                return dragger.onDown2((int) e.getRawX(), (int) e.getRawY());
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (e1 != null && e2 != null && !gestureLocked) {
                // Only the release point and velocity reach the controller; it measures distance
                // from its own recorded down point.
                return dragger.onFling2((int) e2.getRawX(), (int) e2.getRawY(),
                        (int) velocityX, (int) velocityY);
            }
            return false;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            if (e1 != null && e2 != null && !gestureLocked) {
                // Only the current point is passed; the controller computes deltas from its own
                // lastX and lastY.
                return dragger.onScroll2((int) e2.getRawX(), (int) e2.getRawY());
            }

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            // Not gated by the gesture lock: a tap always resets the drag and asks for an animated
            // close.
            return dragger.onTap();
        }
    }

    /**
     * Master switch for dragging, read by canDrag, isMenuEnabled and the drag handlers.
     */
    private boolean menuEnabled;

    private MenuStateListener listener;

    private final DragController dragger;

    /**
     * Image view used only by SnapshotEffect to show a scaled bitmap of the behind view.
     */
    private ImageView behindImage;

    /**
     * Set once; isOpen treats the menu as open only while this container's view is shown.
     */
    private TabMenuView contentContainer;

    /**
     * The view that DragController scrolls and tints with the dim color.
     */
    private View contentView;

    /**
     * True from an edge-zone down until a later down lands outside both zones; while it is true,
     * suppression events are ignored.
     */
    private boolean edgeTouched;

    /**
     * Wall-clock time in ms before which edge drags are refused.
     */
    private long suppressUntil;

    private boolean gesturesAllowed = true;

    private View behindView;

    private MenuEffect effect;

    /**
     * Reused by snapshot to draw into a bitmap; it is rebound only when snapshot creates a new
     * bitmap.
     */
    private final Canvas canvas = new Canvas();

    private final GestureDetector gestureDetector;

    /**
     * When true, the gesture listener ignores downs, scrolls and flings, and openMenu does
     * nothing.
     */
    private boolean gestureLocked;

    /**
     * Raw coordinates of the last intercepted down, plus the slop that a move must exceed before
     * shouldStartDrag decides on a direction. At density 3, the slop is 7 * 3 = 21 px.
     */
    private int touchDownX, touchDownY, touchSlop;

    /**
     * Set once shouldStartDrag has judged the current touch, so that later moves in the same
     * gesture are not judged again.
     */
    private boolean moved;

    /**
     * Delegates with no attributes; slideStyle is not used.
     */
    public SlidingMenuManager(Activity activity, int slideStyle) {
        this(activity, null);
    }

    public SlidingMenuManager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.dragger = new DragController();

        gestureDetector = new GestureDetector(getContext(), new GestureListener());
        // Long presses are off so that a slow press-and-hold cannot end the gesture sequence that
        // drags rely on.
        gestureDetector.setIsLongpressEnabled(false); // 禁用长按
        touchSlop = (int) (7 * getResources().getDisplayMetrics().density);
    }

    public SlidingMenuManager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingMenuManager(Context context) {
        this(context, null);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        behindImage = (ImageView) findViewById(R.id.tab_menu_slidingmenu_behindview);
        contentView = findViewById(R.id.tab_menu_view);
        // A new handler is registered on each inflation, and from then on it receives events on
        // the main group.
        EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);
    }

    /**
     * Changing the enabled flag also re-applies the bottom mode, which calls contentContainer, so
     * setContentContainer must have run first.
     */
    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
        applyBottomMode();
        // Top padding of one action bar height is kept only for a disabled TOP menu; in every
        // other case the padding is 0.
        int top = !menuEnabled && mode == MenuMode.TOP ? getResources()
                .getDimensionPixelSize(R.dimen.action_bar_height) : 0;
        setPadding(0, top, 0, 0);
    }

    public void setListener(MenuStateListener listener) {
        this.listener = listener;
    }

    /**
     * Only the first container is kept, and later calls are ignored.
     */
    public void setContentContainer(TabMenuView contentView) {
        if (this.contentContainer == null) {
            this.contentContainer = contentView;
        }
    }

    /**
     * Locking also closes the menu at once, without animation, and reports the close as made by
     * the user.
     */
    public void setGestureLocked(boolean locked) {
        this.gestureLocked = locked;
        closeMenu(true, false);
    }

    /**
     * Stores the mode, points the drag edge at its effective value, tells the container, and
     * chooses how the behind view reacts. Any value outside the six listed modes, such as
     * UNDEFINED, throws.
     */
    private void setMode(MenuMode mode) {
        if (mode == MenuMode.LEFT || mode == MenuMode.RIGHT || mode == MenuMode.LEFT_RIGHT
                || mode == MenuMode.FORBID_DRAG || mode == MenuMode.TOP || mode == MenuMode.BOTTOM) {
            this.mode = mode;
            dragger.edge = getEffectiveMode();
            contentContainer.setSlideListener(mode);
            setBehindMode(getEffectiveMode() == MenuMode.TOP
                    || getEffectiveMode() == MenuMode.BOTTOM ? BehindMode.NON
                    : DeviceInfoUtils.isLowEndDevice(getContext()) ? BehindMode.NON : BehindMode.SCALE);
        } else {
            throw new IllegalStateException(
                    "SlidingMenuManager mode must be LEFT, RIGHT, LEFT_RIGHT, FORBID_DRAG or TOP or BOTTOM");
        }
    }

    private void setBehindMode(BehindMode mode) {

        // Only a null mode can reach the else branch, since BehindMode has exactly these two
        // values.
        if (mode == BehindMode.NON || mode == BehindMode.SCALE) {
            this.behindMode = mode;
        } else {
            throw new IllegalStateException(
                    "SlidingMenuManager behind view mode must be NON, SCALE");
        }
    }

    /**
     * Forces the bottom-sliding mode; it is the only caller of setMode here, so the stored mode
     * ends up as BOTTOM.
     */
    private void applyBottomMode() {
        setMode(MenuMode.BOTTOM);
    }

    public void openMenu(boolean animate) {

        // Ignored while the menu is already shown or while gestures are locked.
        if (!isOpen() && !gestureLocked) {
            dragger.open(getEffectiveMode(), animate);
        }
    }

    public void closeMenu(boolean fromUser, boolean animate) {

        if (isOpen()) {
            dragger.close(fromUser, animate);
        }
    }

    public void toggleMenu(boolean animate) {

        // When locked, toggling can only close.
        if (isOpen() || gestureLocked) {
            closeMenu(true, animate);
        } else {
            openMenu(animate);
        }
    }

    /**
     * Picks the effect on first use and points it at the new view on every call.
     */
    public void setMenuView(View view) {
        behindView = view;
        ensureEffect();
    }

    /**
     * Only SnapshotEffect redraws on refresh, and only while the menu is open with scaling active.
     */
    public void refreshEffect() {

        if (shouldScaleBehind() && isOpen()) {
            effect.refresh();
        }
    }

    public boolean isOpen() {
        return contentContainer != null && contentContainer.getView() != null
                && contentContainer.getView().isShown();
    }

    /**
     * Scaling needs both the SCALE mode and a behind view to act on.
     */
    private boolean shouldScaleBehind() {
        return behindMode == BehindMode.SCALE && behindView != null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {

        // While the view is disabled (for example during an animation), every touch is consumed
        // and nothing is passed on.
        if (!isEnabled()) {
            return true;
        }

        // A down that lands in the padding returns false, so the rest of that gesture is not
        // delivered here.
        if (ev.getAction() == MotionEvent.ACTION_DOWN
                && !isTouchInside((int) ev.getX(), (int) ev.getY())) {
            return false;
        }
        boolean result = gestureDetector.onTouchEvent(ev);
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // Called to keep the moved flag in step with the touch; its return value is not needed
            // here.
            shouldStartDrag((int) ev.getRawX(), (int) ev.getRawY());
        }
        // A release that the detector did not treat as a fling still settles the drag, using zero
        // velocity, so the distance rule in onFling2 decides the final position.
        if (ev.getAction() == MotionEvent.ACTION_UP && !result) {
            dragger.onFling2((int) ev.getRawX(), (int) ev.getRawY(), 0, 0);
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return true;
        }
        // A down resets the per-touch state. While the menu is closed, it is intercepted only when
        // it starts an edge drag; while open, children get it first.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownX = (int) ev.getRawX();
            touchDownY = (int) ev.getRawY();
            moved = false;
            return isOpen() ? false
                    : dragger.canStartDrag((int) ev.getRawX(), (int) ev.getRawY());
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE
                && shouldStartDrag((int) ev.getRawX(), (int) ev.getRawY())) {
            // The detector never saw the real down, which went to a child. A copy of this move,
            // relabelled as a down, starts the detector's sequence here so that later moves become
            // scrolls.
            MotionEvent event = MotionEvent.obtain(ev);
            event.setAction(MotionEvent.ACTION_DOWN);
            boolean result = gestureDetector.onTouchEvent(event);
            if (result) {
                EventLogger.logEventWithValue(EventLogger.Scope.UI,
                        EventLogger.EventName.TAB_MENU_CLOSE, "gesture");
            }
            return result;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     * Decides once per touch whether a move while the menu is open is a closing drag. Example for
     * BOTTOM: with a down at (100, 100), a move to (115, 130) gives 15 < 30 * 2 / 3 = 20, so it is
     * accepted, while (120, 130) is refused.
     */
    private boolean shouldStartDrag(int rawX, int rawY) {
        if (!moved && isOpen() && dragger.isMenuEnabled()) {
            int offsetX = Math.abs(touchDownX - rawX);
            int offsetY = Math.abs(touchDownY - rawY);
            // Moves still inside the slop return without setting moved, so the next move is judged
            // afresh.
            if (offsetX < touchSlop && offsetY < touchSlop) {
                return false;
            }
            moved = true;
            // For side menus, a mostly vertical move is rejected here before the edge checks.
            if (offsetX < offsetY && dragger.edge != MenuMode.BOTTOM
                    && dragger.edge != MenuMode.TOP) {
                return false;
            }
            // Each case accepts motion toward the side where the menu hides: down for BOTTOM, up
            // for TOP, left for LEFT, and right for the rest.
            switch (dragger.edge) {
                case BOTTOM:
                    if (rawY > touchDownY
                            && Math.abs(rawX - touchDownX) < (rawY - touchDownY) * 2 / 3) {
                        return true;
                    }
                    break;
                case TOP:
                    if (rawY < touchDownY
                            && Math.abs(rawX - touchDownX) < (touchDownY - rawY) * 2 / 3) {
                        return true;
                    }
                    break;
                case LEFT:
                    if (rawX < touchDownX) {
                        return true;
                    }
                    break;
                default:
                    if (rawX > touchDownX) {
                        return true;
                    }
                    break;
            }
        }

        return false;
    }

    /**
     * Coordinates are view-local, checked against the bounds minus padding.
     */
    private boolean isTouchInside(int x, int y) {

        Rect rect = new Rect();
        rect.left = getPaddingLeft();
        rect.top = getPaddingTop();
        rect.right = getWidth() - getPaddingRight();
        rect.bottom = getHeight() - getPaddingBottom();
        return rect.contains(x, y);
    }

    /**
     * LEFT_RIGHT and FORBID_DRAG both position the menu as RIGHT.
     */
    private MenuMode getEffectiveMode() {
        return mode == MenuMode.LEFT_RIGHT || mode == MenuMode.FORBID_DRAG ? MenuMode.RIGHT : mode;
    }

    /**
     * Draws the given view into a bitmap.
     *
     * @param recycle Optional bitmap to reuse. If non-null. It will be reused only if it has the
     * same size as view.
     */
    /* package */ Bitmap snapshot(View view, Bitmap recycle) {

        // A new bitmap is made on first use or after a size change, and RGB_565 uses 2 bytes per
        // pixel.
        if (recycle == null || recycle.getWidth() != view.getWidth()
                || recycle.getHeight() != view.getHeight()) {
            recycle = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
            canvas.setBitmap(recycle);
        }

        view.draw(canvas);
        return recycle;
    }

    /**
     * The effect is chosen once, from the library limit and then the API level; only the target
     * changes on later calls.
     */
    private void ensureEffect() {

        if (effect == null) {

            if (LibraryManager.getInstance().isLimited()) {
                effect = new PlainEffect();
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                effect = new BaseEffect();
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                effect = new ScaleEffect();
            } else {
                effect = new SnapshotEffect(behindImage);
            }
        }
        effect.setTarget(behindView);
    }

    /**
     * Tracks a single drag or animation of the content view's scroll offset. Offset 0 (closedPos)
     * is where the menu sits fully in view, and openPos, one edge size away, is where it is
     * scrolled out. Despite their names, open() animates from openPos to closedPos.
     */
    class DragController {

        /**
         * Edge currently used for direction and clamping; canStartDrag sets it to LEFT, RIGHT or
         * UNDEFINED.
         */
        public MenuMode edge;

        /**
         * A factor of 1.5 slows the settle toward its end more sharply than the default.
         */
        private final Interpolator interpolator = new DecelerateInterpolator(1.5f);

        /**
         * Raw position of the accepted down; onFling2 measures total travel from here.
         */
        private int downX;

        private int downY;

        /**
         * Set by an accepted down, and cleared by resetDrag at a tap or at the end of an
         * animation.
         */
        private boolean dragging;

        /**
         * False until the first scroll after a down; that first scroll only records the start
         * point.
         */
        private boolean moved;

        private int dragStartX;

        private int dragStartY;

        private int lastX;

        private int lastY;

        /**开关的位置*/
        private int openPos, closedPos, currentPos;

        /**
         * Alpha of the dimmer color, reached when the menu is fully shown.
         */
        private int dimAlpha;

        /**
         * Minimum fling speed in px per second that overrides the distance rule: 500 dp/s, so 1000
         * px/s at density 2.
         */
        private final int flingVelocity;

        /**
         * Width of the edge zones that can start a drag: 12 dp, or 20 dp on the listed models. At
         * density 2 that is 24 px or 40 px.
         */
        private final int edgeWidth;

        /**
         * Last value reported by the running animator, so that each update adds only the change
         * since the previous one.
         */
        private int animatedOffset;

        /**
         * True when the drag began from the hidden state (opening) and false when it began with
         * the menu shown; onFling2 reads it to choose the snap target.
         */
        private boolean settling;

        public DragController() {

            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            dimAlpha = Color.alpha(res.getColor(R.color.dimmer));
            // Edge width is fixed when the controller is built, inside the outer constructor.
            edgeWidth = (int) ((isMi4LikeDevice() ? 20f : 12f) * dm.density);
            flingVelocity = (int) (500 * dm.density);
        }

        /**
         * True only when Build.MODEL exactly matches a listed name and the screen is 1920 by 1080
         * in either orientation.
         */
        private boolean isMi4LikeDevice() {
            boolean ret = false;
            String[] excluded = new String[]{
                    "MI 4", "M4",
                    "M4+", "M4-B",
                    "MI 4LTE", "MI 4W",
                    "MI 4C", "MI 4LTE-CMCC"
            };
            final String model = Build.MODEL == null ? "" : Build.MODEL;
            if (ArrayUtils.indexOf(excluded, model) >= 0) {
                Point point = DisplayUtil.getScreenSize();
                if ((point.x == 1920 && point.y == 1080) ||
                        (point.x == 1080 && point.y == 1920)) {
                    ret = true;
                }
            }
            return ret;
        }

        /**
         * Distance between the shown and hidden offsets. It uses the container's height for TOP
         * and BOTTOM and its width otherwise. Before layout, when the size is 0, it falls back to
         * half the display height or the full display width.
         */
        private int getEdgeSize() {
            int w = contentContainer.getView().getWidth();
            int h = contentContainer.getView().getHeight();
            DisplayMetrics dm = getResources().getDisplayMetrics();
            switch (mode) {
                case TOP:
                case BOTTOM:
                    return h <= 0 ? dm.heightPixels / 2 : h;
                default:
                    return w <= 0 ? dm.widthPixels : w;
            }
        }

        public void open(MenuMode edge, boolean animate) {

            // Disabled means an animation is running, so opening is ignored until it ends.
            if (isOpen() || !isEnabled()) {
                return;
            }

            this.edge = edge;
            // beginDrag places the menu at openPos, and the animation or instant finish then
            // brings it to 0.
            settling = true;
            beginDrag();
            if (animate) {
                animateTo(openPos, closedPos, 0, true, false);
            } else {
                finish(true, false);
            }
        }

        public void close(boolean fromUser, boolean animate) {

            // A close during an animation is ignored for the same reason as in open.
            if (!isOpen() || !isEnabled()) {
                return;
            }

            settling = false;
            if (animate) {
                animateTo(closedPos, openPos, 0, false, fromUser);
            } else {
                finish(false, fromUser);
            }
        }

        /**
         * Whether a touch at the given raw position starts dragging the menu from a screen edge.
         */
        public boolean canStartDrag(int px, int py) {

            // Edge drags are refused in FORBID_DRAG mode, when the menu is disabled, when the
            // current edge is TOP or BOTTOM, and in the top band two action bars tall.
            if (mode == MenuMode.FORBID_DRAG || !canDrag() || !isInDragZone(px, py)) {
                return false;
            }

            DisplayMetrics dm = getResources().getDisplayMetrics();

            // Cleared before the zone tests so that a touch outside both zones leaves no stale
            // edge.
            edge = MenuMode.UNDEFINED;

            if (px < edgeWidth && (mode == MenuMode.LEFT || mode == MenuMode.LEFT_RIGHT)) {
                edge = MenuMode.LEFT;
                // The edge is marked as touched even when suppression refuses the drag.
                edgeTouched = true;
                if (gesturesAllowed && System.currentTimeMillis() > suppressUntil) {
                    return true;
                }
            } else if (px > dm.widthPixels - edgeWidth
                    && (mode == MenuMode.RIGHT || mode == MenuMode.LEFT_RIGHT)) {
                edge = MenuMode.RIGHT;
                edgeTouched = true;
                if (gesturesAllowed && System.currentTimeMillis() > suppressUntil) {
                    return true;
                }
            } else {
                edgeTouched = false;
            }

            return false;
        }

        /**
         * Only y is checked. With a 56 px action bar, a touch must be below y = 112.
         */
        private boolean isInDragZone(int x, int y) {
            return y > getResources().getDimensionPixelSize(R.dimen.action_bar_height) * 2;
        }

        boolean canDrag() {

            return menuEnabled && edge != MenuMode.BOTTOM && edge != MenuMode.TOP;
        }

        boolean isMenuEnabled() {
            return menuEnabled;
        }

        /**
         * A down counts when the menu is shown, or when it starts a valid edge drag while closed;
         * it records the origin and arms the drag.
         */
        public boolean onDown2(int px, int py) {

            if (!isOpen() && !canStartDrag(px, py))
                return false;

            dragging = true;
            moved = false;
            downX = px;
            downY = py;
            return true;
        }

        /**
         * The first scroll only records the start, and opens the menu at its hidden offset if it
         * was closed. Later scrolls move by the change since the previous point, so the first
         * scroll's travel is not applied.
         */
        public boolean onScroll2(int px, int py) {

            if (!dragging || !isMenuEnabled())
                return false;

            if (!moved) {
                moved = true;
                dragStartX = px;
                dragStartY = py;
                lastX = dragStartX;
                lastY = dragStartY;

                if (!isOpen()) {
                    settling = true;
                    beginDrag();
                } else {
                    settling = false;
                }

                // Takes focus in touch mode for this drag.
                SlidingMenuManager.this.requestFocusFromTouch();
                return true;
            }

            return moveBy(px - lastX, py - lastY);
        }

        /**
         * Moves the offset against the finger on the edge's axis. For BOTTOM with currentPos 0, a
         * 40 px downward move gives -40, toward the hidden offset -edgeSize, and moveTo clamps the
         * result.
         */
        private boolean moveBy(int dx, int dy) {

            if (!dragging || !moved || !isMenuEnabled()) {
                return false;
            }

            // Adding the delta gives the same result as storing the current point.
            lastX += dx;
            lastY += dy;

            currentPos -= edge == MenuMode.BOTTOM || edge == MenuMode.TOP ? dy : dx;

            moveTo(currentPos);

            if (SlidingMenuManager.this.listener != null) {
                SlidingMenuManager.this.listener.onDrag();
            }

            return true;
        }

        /**
         * Settles a drag that has really moved. A fast fling goes with its direction. Otherwise an
         * opening drag shows the menu only past three quarters of the edge size, and a closing
         * drag hides it only past the same mark. With a 1000 px edge, an opening drag of 800 shows
         * the menu, a closing drag of 700 snaps back, and a closing drag of 800 hides it.
         */
        public boolean onFling2(int x, int y, int velX, int velY) {

            if (dragging && moved && isMenuEnabled()) {
                boolean isY = edge == MenuMode.BOTTOM || edge == MenuMode.TOP;
                int totalOffset = Math.abs(isY ? downY - y : downX - x);

                int velocity = isY ? velY : velX;
                if (Math.abs(velocity) >= flingVelocity) {
                    // For BOTTOM and RIGHT, negative velocity (up or left) moves toward offset 0,
                    // the shown position; for TOP and LEFT, positive velocity does.
                    if (edge != MenuMode.TOP && edge != MenuMode.LEFT ? velocity < 0
                            : velocity > 0) {
                        animateTo(currentPos, closedPos, velocity, true, false);
                    } else {
                        animateTo(currentPos, openPos, velocity, false, true);
                    }
                } else {
                    if (settling && totalOffset >= getEdgeSize() * 3 / 4
                            || (!settling && totalOffset < getEdgeSize() * 3 / 4)) {
                        animateTo(currentPos, closedPos, velocity, true, false);
                    } else {
                        animateTo(currentPos, openPos, velocity, false, true);
                    }
                }
                return true;
            }

            return false;
        }

        /**
         * Always returns true, so the tap counts as handled even when nothing was open.
         */
        public boolean onTap() {
            resetDrag();
            close(true, true);
            EventLogger.logEventWithValue(EventLogger.Scope.UI,
                    EventLogger.EventName.TAB_MENU_CLOSE, "clickblank");
            return true;
        }

        private void resetDrag() {
            dragging = false;
            moved = false;
        }

        /**
         * Duration scales with distance: 300 ms for a full edge size. A non-zero velocity, turned
         * into px per ms, can shorten it, and the result never drops below 30 ms. With a 1000 px
         * edge and dx of 500, the base is 150 ms; at 5000 px/s, 500 / 5 = 100 ms is used.
         */
        private void animateTo(int start, int end, float velocity, final boolean opened,
                               final boolean closedByUser) {
            final int dx = end - start;
            long duration = Math.abs(dx) * 300L / getEdgeSize();
            animatedOffset = 0;
            velocity /= 1000; // in ms.
            if (velocity != 0) {
                duration = Math.min(duration, (long) (Math.abs(dx) / Math.abs(velocity)));
            } else {
                duration = Math.min(duration, 300);
            }
            duration = Math.max(duration, 30);

            final AnimationProfiler profiler = new AnimationProfiler("AnimationProfiler");
            ValueAnimator animator = ValueAnimator.ofInt(0, dx);
            animator.setDuration(duration);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The animated value is an Integer, read back by way of its string form.
                    int offset = Integer.parseInt(String.valueOf(animation.getAnimatedValue()));
                    profiler.markUpdate(offset);
                    // Only the change since the last frame is added, so the animation carries on
                    // from wherever the drag left currentPos.
                    currentPos += offset - animatedOffset;
                    moveTo(currentPos);
                    if (SlidingMenuManager.this.listener != null) {
                        SlidingMenuManager.this.listener.onDrag();
                    }
                    animatedOffset = offset;
                    profiler.markEnd(offset);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    profiler.markStart();
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    resetDrag();
                    setEnabled(true);
                    finish(opened, closedByUser);
                }
            });
            // Disabling blocks touches and new open or close calls until onAnimationEnd enables
            // the view again.
            setEnabled(false);
            animator.start();
        }

        /**
         * openPos lies +edgeSize away for LEFT and TOP and -edgeSize away for the others, so the
         * clamping in moveTo depends on the edge.
         */
        private void computeEdges() {

            closedPos = 0;
            if (edge == MenuMode.LEFT || edge == MenuMode.TOP) {
                openPos = getEdgeSize();
            } else {
                openPos = -getEdgeSize();
            }
        }

        /**
         * Bounds must be computed first, because moveTo clamps against them. The effect is
         * prepared before the first move so that the move can apply progress to it. The content is
         * made visible only after it sits at the hidden offset.
         */
        private void beginDrag() {

            computeEdges();
            prepareEffect();
            moveTo(openPos);
            currentPos = openPos;
            if (SlidingMenuManager.this.listener != null) {
                SlidingMenuManager.this.listener.onOpening(edge);
            }
            contentView.setVisibility(View.VISIBLE);
        }

        /**
         * With a listener set, opening snaps the content exactly to 0, and closing hides the
         * content, restores the behind view and clears the dim. In every case the background
         * resource is cleared and the offset reset to 0.
         */
        private void finish(boolean open, boolean closedByUser) {

            if (SlidingMenuManager.this.listener != null) {
                if (open) {
                    SlidingMenuManager.this.listener.onOpened();
                    moveTo(closedPos);
                } else {
                    SlidingMenuManager.this.contentView.setVisibility(View.INVISIBLE);
                    restoreEffect();
                    applyDim(openPos);
                    SlidingMenuManager.this.listener.onClosed(closedByUser);
                }
            }
            SlidingMenuManager.this.setBackgroundResource(0);
            currentPos = closedPos;
        }

        /**
         * Clamps the offset between 0 and openPos and scrolls on the edge's axis. It skips the
         * work when the content already rests at the bound being asked for. For BOTTOM with
         * openPos -1000, -1200 becomes -1000 and 50 becomes 0.
         */
        private void moveTo(int pos) {

            boolean isY = edge == MenuMode.BOTTOM || edge == MenuMode.TOP;

            View view = contentView;

            int current = isY ? view.getScrollY() : view.getScrollX();
            if (edge == MenuMode.TOP || edge == MenuMode.LEFT) {
                if (pos <= closedPos && current == closedPos
                        || pos >= openPos && current == openPos) {
                    return;
                }
                pos = pos < closedPos ? closedPos : pos > openPos ? openPos : pos;
            } else {
                if (pos >= closedPos && current == closedPos
                        || pos <= openPos && current == openPos) {
                    return;
                }
                pos = pos > closedPos ? closedPos : pos < openPos ? openPos : pos;
            }
            contentView.scrollTo(isY ? 0 : pos, isY ? pos : 0);
            applyEffect(progressFor(pos));
            applyDim(pos);
        }

        /**
         * Returns early without a behind view or in NON mode; otherwise it prepares the effect and
         * starts it at full size.
         */
        private void prepareEffect() {
            if (behindMode == BehindMode.NON || behindView == null) {
                return;
            }
            effect.prepare();
            applyEffect(1);
        }

        /**
         * Resets the scale to 1 before undoing the effect's other changes.
         */
        private void restoreEffect() {

            applyEffect(1f);
            effect.restore();
        }

        /**
         * Maps the offset to a scale from 0.9 at 0 (menu shown) to 1.0 at openPos (menu hidden).
         * With a 1000 px edge, an offset of -500 gives 0.95.
         */
        private float progressFor(int pos) {

            return MathUtils.clampFloat(0,
                    (float) Math.abs(pos - closedPos) / Math.abs(openPos - closedPos), 1)
                    * (1f - 0.9f) + 0.9f;
        }

        private void applyEffect(float value) {

            if (!shouldScaleBehind()) {
                return;
            }

            effect.applyProgress(value);
        }

        /**
         * Scales the dim linearly by the offset: full dimAlpha at 0 and none at openPos. The
         * divisor is progressFor(closedPos), which is 0.9, so 1 - 0.9 = 0.1. With dimAlpha 128, an
         * offset halfway gives (1 - 0.95) / 0.1 * 128 = 64.
         */
        private void applyDim(int pos) {

            int alpha = (int) (dimAlpha * ((1 - progressFor(pos)) / (1 - progressFor(closedPos))));
            contentView.setBackgroundColor(Color.argb(alpha, 0, 0, 0));
        }
    }

    /**
     * Simple animation profiler.
     *
     */
    class AnimationProfiler {

        /**
         * Stored at construction but not read by the methods shown.
         */
        private final String name;

        private long startTime;

        private long updateTime;

        public AnimationProfiler(String name) {
            this.name = name;
        }

        public void markStart() {
            startTime = System.currentTimeMillis();
        }

        public void markUpdate(int offset) {
            updateTime = System.currentTimeMillis();
        }

        public void markEnd(int offset) {
            // Carries the last update time over as the start of the next frame.
            startTime = updateTime;
        }
    }

    /**
     * The behind-view treatment: prepare runs as the menu starts to show, applyProgress on every
     * move with a scale from 0.9 to 1.0, restore after closing, and refresh on request while open.
     */
    interface MenuEffect {

        void setTarget(View target);

        void restore();

        void applyProgress(float value);

        void prepare();

        void refresh();
    }

    /**
     * Simple effect that scales the target view around its center and sets the window
     * background while the menu is shown.
     *
     */
    class BaseEffect implements MenuEffect {

        protected View target;

        @Override
        public void setTarget(View target) {
            this.target = target;
        }

        @Override
        public void prepare() {
            // The window background is set to the night or day color so that it shows around the
            // shrunken behind view.
            int color = SettingsManager.getInstance().isNightMode() ? R.color.slidingmenu_background_night
                    : R.color.slidingmenu_background;
            Window window = SystemUtil.getActivity().getWindow();
            window.setBackgroundDrawableResource(color);
            // Scaling is centered on the target's current size.
            applyPivot();
        }

        @Override
        public void applyProgress(float value) {
            applyScale(value);
        }

        @Override
        public void restore() {
            Window window = SystemUtil.getActivity().getWindow();
            // Clearing the drawable undoes the background set in prepare.
            window.setBackgroundDrawable(null);
        }

        protected void applyPivot() {
            target.setPivotX(target.getWidth() / 2);
            target.setPivotY(target.getHeight() / 2);
        }

        protected void applyScale(float value) {
            target.setScaleX(value);
            target.setScaleY(value);
        }

        /**
         * Scaling is applied live to the view, so there is nothing to redraw.
         */
        @Override
        public void refresh() {
        }
    }

    /**
     * Keeps BaseEffect's window background handling but never pivots or scales the target.
     */
    class PlainEffect extends BaseEffect {
        @Override
        protected void applyPivot() {
        }

        @Override
        protected void applyScale(float value) {
        }
    }

    /**
     * Scales the target like BaseEffect, but also clears any view animation on restore.
     */
    class ScaleEffect extends BaseEffect {

        @Override
        public void restore() {
            super.restore();
            target.clearAnimation();
        }

        @Override
        protected void applyPivot() {
            target.setPivotX(target.getWidth() / 2);
            target.setPivotY(target.getHeight() / 2);
        }

        @Override
        protected void applyScale(float value) {
            target.setScaleX(value);
            target.setScaleY(value);
        }
    }

    /**
     * Shows a bitmap of the behind view in an ImageView and scales that image, hiding the main
     * frame container while the menu is up.
     */
    class SnapshotEffect implements MenuEffect {

        private final ImageView image;

        private Bitmap snapshot;

        private View target;

        public SnapshotEffect(ImageView image) {
            this.image = image;
        }

        @Override
        public void setTarget(View target) {
            this.target = target;
        }

        @Override
        public void prepare() {

            // The snapshot is taken before the image is shown, so the first visible frame already
            // has content.
            drawSnapshot();
            image.setVisibility(View.VISIBLE);
            SystemUtil.getActivity().updateMainFrameContainerVisibility(false);
        }

        @Override
        public void applyProgress(float value) {

            // Scales the image about its top-left corner, then shifts it by half the lost size to
            // keep it centered. For a 1080 px wide target at 0.9, the shift is 1080 * 0.1 / 2 = 54
            // px.
            Matrix matrix = image.getImageMatrix();
            matrix.reset();
            matrix.setScale(value, value);
            int width = target.getWidth();
            int height = target.getHeight();
            matrix.postTranslate(width * (1 - value) / 2.f, height * (1 - value) / 2.f);
            image.setImageMatrix(matrix);
            image.setImageBitmap(snapshot);
        }

        @Override
        public void restore() {

            SystemUtil.getActivity().updateMainFrameContainerVisibility(true);
            // The bitmap is dropped here, so the next prepare allocates a fresh one.
            snapshot = null;
            image.setImageBitmap(null);
            image.setVisibility(View.GONE);
        }

        @Override
        public void refresh() {
            drawSnapshot();
        }

        private void drawSnapshot() {

            // The previous bitmap is passed in for reuse when the target's size is unchanged.
            snapshot = SlidingMenuManager.this.snapshot(target, snapshot);
            image.setImageBitmap(snapshot);
        }
    }
}
