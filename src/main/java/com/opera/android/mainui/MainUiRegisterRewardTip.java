/*
 * Shows a floating, draggable reward tip over the main activity for users who are not signed in,
 * and removes it once they sign in. show() looks up the container once and subscribes a listener
 * to the main event group. Account and reward events then rerun updateState, which either hides
 * the tip or inflates a fresh one, depending on the sign-in state. The static state field gates
 * this: it starts hidden, so a tip is only inflated after a reward-state event has set it to
 * shown. The container places the tip near its bottom right until it is dragged, and the tip moves
 * itself back above the bottom navigation bar.
 */
package com.opera.android.mainui;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.custom_views.DraggableImageView;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;

import unnamed.AccountManager;
import unnamed.RewardStateEvent;
import unnamed.RewardTags;
import unnamed.RewardTipClickedEvent;
import unnamed.StatsEvent;
import unnamed.Subscribe;
import unnamed.UserStateEvent;

public class MainUiRegisterRewardTip {
    private static String tag = MainUiRegisterRewardTip.class.getSimpleName();
    /**
     * Found once in the main activity by show(); while it is null, applyVisibility does nothing.
     */
    private static SuspengContainer rewardContainer;
    /**
     * Single subscriber instance, registered with the dispatcher only on the first show() call, so
     * repeated calls don't register it twice.
     */
    private static final EventListener eventListener = new EventListener();

    static class EventListener {
        private EventListener() {}

        @Subscribe
        public void onRewardStateChanged(RewardStateEvent event) {
            // A reward-state event marks the tip as shown before re-evaluating, which is the only
            // way out of the initial hidden state; signed-in users still end up hidden through
            // updateState.
            state = STATE_SHOWN;
            updateState();
        }
        @Subscribe
        public void onUserStateChanged(UserStateEvent event) {
            // Sign-in changes only re-evaluate; they never set the state to shown themselves.
            updateState();
        }
    }
    public static void show() {
        // The container lookup and registration happen once; later calls only re-evaluate
        // visibility.
        if (rewardContainer == null) {
            rewardContainer = (SuspengContainer) SystemUtil.getMainActivity().findViewById(R.id.register_reward_tip_container);
            EventDispatcher.register(eventListener, EventDispatcher.Group.Main);
        }
        updateState();
    }

    private static int STATE_NONE = 1;
    private static int STATE_SHOWN = 2;
    private static int STATE_HIDDEN = 3;
    /**
     * Starts hidden, so nothing appears until a reward-state event arrives.
     */
    private static int state = STATE_HIDDEN;

    /**
     * Signed-in users get the tip hidden; for others it is shown only if the state allows.
     */
    private static void updateState() {
        if (!AccountManager.getInstance().isSignedIn()) {
            applyVisibility(false);
        } else {
            applyVisibility(true);
        }
    }

    private static void applyVisibility(boolean isSignedIn) {
        if (rewardContainer == null) {
            return;
        }
        if (isSignedIn) {
            hide();
            return;
        }
        // A hidden state blocks showing, so after hide() the tip stays away until the next
        // reward-state event.
        if (state == STATE_HIDDEN) {
            return;
        }
        // Old children are removed first, so each call leaves exactly one freshly inflated tip in
        // the container.
        rewardContainer.removeAllViews();
        ViewUtils.setVisibility(rewardContainer, View.VISIBLE);
        // Inflated with the container as parent only for layout params; the tip is attached by
        // addView below.
        UsignedContentView contentView = (UsignedContentView) LayoutInflater.from(SystemUtil.getAppContext()).
            inflate(R.layout.main_ui_register_reward_tip, rewardContainer, false);
        contentView.setClickListener(new DraggableImageView.ClickListener() {
            @Override
            public void onClick(View v) {
                // A click dismisses the tip, then notifies listeners and reports a click statistic
                // keyed by the page and action positions joined with an underscore.
                hide();
                EventDispatcher.post(new RewardTipClickedEvent());
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.LittleRedpack.position() + "_" + RewardTags.ActionTime.Click.position()));
            }
        });
        rewardContainer.addView(contentView);
        state = STATE_SHOWN;
    }

    /**
     * Once the state is hidden, further calls skip the view work.
     */
    private static void hide() {
        if (state == STATE_HIDDEN) {
            return;
        }
        if (rewardContainer != null) {
            rewardContainer.removeAllViews();
            ViewUtils.setVisibility(rewardContainer, View.GONE);
        }
        state = STATE_HIDDEN;
    }

    public static class UsignedContentView extends DraggableImageView {
        /**
         * Pixel height of the portrait bottom navigation bar, read at construction.
         */
        private int bottomBarHeight;

        public UsignedContentView(Context context) {
            super(context);
            initBottomBarHeight();
        }

        public UsignedContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initBottomBarHeight();
        }

        public UsignedContentView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initBottomBarHeight();
        }

        private void initBottomBarHeight() {
            bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait);
        }
        // after layout, if the view reaches below the bottom bar
        // move it back above the bar
        @Override
        public boolean adjustPosition(boolean left) {
            // Returns true when it moved the view and false when the view already sits above the
            // bar; the horizontal centre is kept.
            View v = this;
            ViewGroup parent = (ViewGroup)v.getParent();
            int parentHeight = parent.getHeight();
            int barY = parentHeight - bottomBarHeight;
            // Example: a parent height of 1000 and a bar of 100 give barY 900; a 200-tall tip
            // whose bottom is at 950 is re-laid out centred at y 800, so its bottom sits at 900.
            if (v.getBottom() > barY) {
                int w = v.getMeasuredWidth() / 2;
                int h = v.getMeasuredHeight() / 2;
                int centerX = (v.getRight() + v.getLeft()) / 2;
                int centerY;
                if (v.getBottom() > barY) {
                    centerY = barY - h;
                } else {
                    centerY = (v.getTop() + v.getBottom()) / 2;
                }
                // Lays the view out around the computed centre, using half the measured size in
                // each direction.
                v.layout(centerX - w, centerY - h, centerX + w, centerY + h);
                return true;
            }
            return false;
        }
    }

    // Places the child at the bottom right unless the child has been dragged
    public static class SuspengContainer  extends RelativeLayout {

        public SuspengContainer(Context context) {
            super(context);
            setupHierarchyListener();
        }

        public SuspengContainer(Context context, AttributeSet attrs) {
            super(context, attrs);
            setupHierarchyListener();
        }

        public SuspengContainer(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            setupHierarchyListener();
        }
        /**
         * Tracks the most recently added child; removing any child clears it, so the custom
         * placement applies only while a child is attached.
         */
        private void setupHierarchyListener() {
            setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
                @Override
                public void onChildViewRemoved(View parent, View child) {
                    SuspengContainer.this.child = null;
                }
                @Override
                public void onChildViewAdded(View parent, View child) {
                    SuspengContainer.this.child = child;
                }
            });
        }
        private View child;
        /**
         * Returns false only when the child is a tip that has not been dragged; no child, a
         * dragged tip or any other view falls back to RelativeLayout's layout.
         */
        private boolean useDefaultLayout() {
            return child == null ?
                    true : 
                        child instanceof UsignedContentView ?
                                ((UsignedContentView)child).isDragged() :
                                    true; 
        }
        @Override
        protected void onLayout(boolean changed, int left, int top, int right,
                int bottom) {
            // Example: a 1080x1920 container, a 200x200 tip, a right margin of 40 and a bottom
            // margin of 30 (doubled to 60) put the tip at left 840 and top 1660.
            if (!useDefaultLayout()) {
                int width = getWidth();
                int height = getHeight();
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                Context ctx = SystemUtil.getAppContext();
                Resources resources = ctx.getResources();
                // Both offsets come from the app context's dimension resources and are measured
                // from the container's right and bottom edges.
                int offsetX = resources.getDimensionPixelSize(R.dimen.download_tip_right_margin);
                int offsetY;
                if (child != null && child instanceof UsignedContentView) {
                    offsetY = resources.getDimensionPixelSize(R.dimen.mainui_download_tip_bottom_margin);
                    offsetY *= 2;
                } else {
                    offsetY = 1 * DisplayUtil.getScreenSize().y / 2;
                }
                int childLeft = width - childWidth - offsetX;
                int childTop = height - childHeight - offsetY;
                int childRight = childLeft + childWidth;
                int childBottom = childTop + childHeight;
                child.layout(childLeft, childTop, childRight, childBottom);
            } else {
                // Otherwise the children keep RelativeLayout's own placement.
                super.onLayout(changed, left, top, right, bottom);
            }
        }

    }
}
