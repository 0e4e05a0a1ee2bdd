package com.opera.android.utilities;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.view.animation.Animation;

import com.opera.android.R;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utility methods related to View class.
 */

public class ViewUtils {

    /**
     * Holds calls that exist only from API 16 on. Callers reach it only after an SDK check, so
     * older devices never call these methods.
     */
    static class JellyBeanCompatLayer {

        private static void setBackground(View view, Drawable drawable) {
            view.setBackground(drawable);
        }

        private static void removeGlobalLayoutListener(
                ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
            observer.removeOnGlobalLayoutListener(listener);
        }

    }

    static class GenericCompatLayer {

        private static void setBackground(View view, Drawable drawable) {
            view.setBackgroundDrawable(drawable);
        }

    }

    public interface LayoutListener {
        void onLayout();
    }

    /**
     * Runs the listener on the next global layout only, then unregisters it.
     */
    public static void addOneShotLayoutListener(final View view, final LayoutListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener runs before it is removed, so if onLayout throws, the
                        // listener stays registered.
                        listener.onLayout();
                        // The observer is fetched again from the view because the one obtained
                        // when adding may no longer be alive once the view has been attached.
                        removeGlobalLayoutListener(
                                view.getViewTreeObserver(), this);
                    }
                });
    }


    public static void setBackground(View view, Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            JellyBeanCompatLayer.setBackground(view, drawable);
        } else {
            //noinspection deprecation
            GenericCompatLayer.setBackground(view, drawable);
        }
    }

    public static void removeGlobalLayoutListener(final ViewTreeObserver observer,
            final ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            JellyBeanCompatLayer.removeGlobalLayoutListener(observer, listener);
        } else {
            //noinspection deprecation
            observer.removeGlobalOnLayoutListener(listener);
        }
    }

    /**
     * Gets location of a view inside an anscestor view.
     *
     * @param view the view which's location to find
     * @param container the view containing the view
     * @return a rect relative to container
     */
    public static Point getPositionInAncestor(View view, ViewGroup ancestor) {
        return getOffsetInGroup(view, ancestor);
    }

    /** The view's bounds on the screen. */
    public static Rect getViewRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    public static Rect getBoundsInGroup(View view, ViewGroup container) {
        Point point = getOffsetInGroup(view, container);

        Rect containingRect = new Rect(
                point.x, point.y,
                point.x + view.getWidth(), point.y + view.getHeight());
        return containingRect;
    }

    /**
     * Sums the view's left/top and each ancestor's left/top minus its scroll, stopping at
     * container. The container's own offset and scroll are not included. Example: a view at left
     * 10 in a parent at left 20 with scrollX 5 gives x = 10 + 20 - 5 = 25. Returns (0, 0) when the
     * view has no ViewGroup parent. If container is not an ancestor, the walk goes up to the root.
     */
    public static Point getOffsetInGroup(View view, ViewGroup container) {
        Point containingOffset = new Point();
        if (view.getParent() instanceof ViewGroup == false) {
            return containingOffset;
        }
        ViewGroup viewParent = (ViewGroup) view.getParent();
        containingOffset.x += view.getLeft();
        containingOffset.y += view.getTop();
        ViewGroup parent = viewParent;
        while (parent != null && parent != container) {
            containingOffset.x += parent.getLeft() - parent.getScrollX();
            containingOffset.y += parent.getTop() - parent.getScrollY();
            if (parent.getParent() instanceof ViewGroup == false) {
                break;
            }
            parent = (ViewGroup) parent.getParent();
        }
        return containingOffset;
    }

    public static boolean isLocallyVisible(View view) {
        // A null view counts as not visible. Otherwise this is true when any part of the view is
        // left after clipping by its ancestors.
        return view != null && view.getLocalVisibleRect(new Rect());
    }

    /** A view can be scrolled smoothly once it is attached and laid out; before that it jumps. */
    public static boolean canSmoothScroll(View view) {
        return view.isAttachedToWindow() && view.isLaidOut();
    }

    /**
     * Stops an animation and ensures the end callback of an AnimationListener gets called.
     * When a listener is given and the view's animation is not running, nothing is done.
     *
     * @param animation the animation listener to make sure that end callbacks get called
     */
    public static void clearAnimation(View view, Animation.AnimationListener animation) {
        if (animation != null) {
            Animation current = view.getAnimation();
            // Notify the listener onAnimationEnd only if animation is considered running by SDK
            if (current == null || !current.hasStarted() || current.hasEnded()) {
                return;
            }
            // The end callback is called by hand here. The listener is then detached so the SDK
            // does not call onAnimationEnd a second time when the animation is cleared.
            animation.onAnimationEnd(current);
            current.setAnimationListener(null);
        }
        // Reached always when no listener is given, but only for a running animation when one is
        // given.
        view.clearAnimation();
    }

    /**
     * Whether the view and the group it sits in keep drawing inside their bounds; off lets a
     * scaled item draw over its neighbours.
     */
    public static void setClipping(View view, boolean clip) {
        if (view instanceof ViewGroup) {
            ((ViewGroup) view).setClipChildren(clip);
        }
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).setClipChildren(clip);
        }
    }

    /**
     * Margins set from code place a FrameLayout child only against a gravity it names, so a child
     * with none gets the top left one that FrameLayout uses for it anyway.
     */
    public static void adjustLayoutParams(FrameLayout.LayoutParams params) {
        if (params.gravity == -1) {
            params.gravity = Gravity.TOP | Gravity.LEFT;
        }
    }

    public static void setVisibility(View view, int visibility) {
        view.setVisibility(visibility);
    }

    public static boolean hasAncestorOfType(View view, Class<?> clazz) {
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            if (clazz.isInstance(parent)) {
                return true;
            }
            parent = parent.getParent();
        }
        return false;
    }

    /**
     * When hiding, alpha is reset to 1 so a leftover fade does not keep the view invisible the
     * next time it is shown.
     */
    @SuppressWarnings("ResourceType")
    public static void setVisibilityAndAlpha(View view, int visibility) {
        if (visibility != View.VISIBLE) {
            view.setAlpha(1.0f);
        }
        view.setVisibility(visibility);
    }

    public static void cancelAnimation(View view, boolean hasListener) {
        ViewPropertyAnimator animator = view.animate();
        Check.assertNotNull(animator);
        // Without a listener flag, the old listener is dropped before cancel so it gets no cancel
        // or end callback. With the flag, the listener is kept and is told about the cancel.
        if (!hasListener) {
            animator.setListener(null);
        }
        animator.cancel();
    }

    /**
     * Draws only an outline: the stroke width comes from a dimension resource, the fill is fully
     * transparent and radius is in pixels.
     */
    public static Drawable createStrokedDrawable(Context context, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(radius);
        int stroke = context.getResources()
                .getDimensionPixelOffset(R.dimen.news_item_label_stroke);
        drawable.setStroke(stroke, color);
        drawable.setColor(0x00000000); // transparent
        return drawable;
    }

    /**
     * Any Throwable from the window manager is swallowed, so the caller cannot tell whether the
     * view was actually added.
     */
    public static void addViewSafely(WindowManager wm, View view, WindowManager.LayoutParams wlp) {
        try {
            wm.addView(view, wlp);
        } catch (Throwable e) {
            return;
        }
    }

    /**
     * Failures are swallowed here as well, for example removing a view that is not attached.
     */
    public static void addView(WindowManager wm, View view, WindowManager.LayoutParams wlp) {
        addViewSafely(wm, view, wlp);
    }

    public static void removeView(WindowManager wm, View view) {
        removeViewSafely(wm, view);
    }

    public static void removeViewSafely(WindowManager wm, View view) {
        try {
            wm.removeView(view);
        } catch (Throwable e) {
            return;
        }
    }

    private static final AtomicInteger idCounter = new AtomicInteger(1);

}
