/*
 * Static controller for a floating reading-reward badge in the current activity. show2 looks up
 * the container view and registers the event listener on the main group. refresh then picks
 * between hidden, logged-out and logged-in presentations from the start-page check, a dismiss
 * setting and the login state. In the logged-in presentation a ContentView draws a progress ring
 * driven by TimeBoxManager. Page-load and title events add progress, animateProgress plays the
 * change, and when the ring passes a full cycle any reward stored from a CodeEvent appears as a
 * label. A static state field keeps an already shown presentation from being rebuilt.
 * SuspengContainer pins its single child near the bottom right until the user drags it.
 */
package com.opera.android.motivationusercenter.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.custom_views.DraggableImageView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.ViewUtils;

import unnamed.ConvertToast;
import unnamed.CodeEvent;
import unnamed.LoginStateEvent;
import unnamed.MessageEvent2;
import unnamed.RewardProgressView;
import unnamed.Subscribe;
import unnamed.TabActiveEvent;
import unnamed.TabLoadEvent;
import unnamed.TimeBoxManager;
import unnamed.TitleFlag;
import unnamed.UserCenterLoginFragment;
import unnamed.UserCenterManager;
import unnamed.WebPageFragment;

public class UserCenterNewsReadRewardTip {

    private static String TAG = UserCenterNewsReadRewardTip.class.getSimpleName();
    /**
     * Key of the boolean setting that records the user dismissing the badge; refresh hides the
     * badge while it is true.
     */
    private static String settingKey = "";
    private static final RewardEventListener eventListener = new RewardEventListener();
    /**
     * state starts at 0, which matches none of these, so the first showTip always builds a view
     * and the first hide always runs.
     */
    private static int STATE_CONTENT = 1;
    private static int STATE_UNLOGGED = 2;
    private static int STATE_HIDDEN = 3;
    private static int state = 0;
    private static ContentView contentView;
    /**
     * Reward amount from the last CodeEvent, waiting to be shown as a label when the ring
     * completes; 0 means nothing is pending.
     */
    private static int pendingReward;

    /**
     * Stays bound to the view found on the first successful lookup.
     */
    private static SuspengContainer container;

    /**
     * One shared animator; a new progress animation cancels the running one before replacing it.
     */
    private static ValueAnimator animator = null;

    public static void show2(){

        // The lookup and the listener registration run only while no container is held.
        if (container == null) {
            container = (SuspengContainer) SystemUtil.getActivity().findViewById(R.id.read_news_reward_tip_container);
            EventDispatcher.register(eventListener, EventDispatcher.Group.Main);
        }
        refresh();

    }

    private static void refresh() {
        boolean isSettingChecked = SettingsManager.getInstance().getBoolean(settingKey);
        // The start page and a dismissed badge both hide it, whatever the login state.
        if ( isOnStartPage3() || isSettingChecked) {
            hide();
        } else {
            if(! UserCenterManager.getInstance().isLoggedIn()){
                showTip(false);
            }else{
                showTip(true);
            }
        }
    }

    private static boolean isOnStartPage3() {
        // Defaults to true, so if the activity cannot be queried the badge is treated as being on
        // the start page and hidden.
        boolean tempResult = true;
        try {
            tempResult = SystemUtil.getActivity().isOnStartPage();
        } catch (Exception e) {
            tempResult = true;
            e.printStackTrace();
        }
        return tempResult;
    }

    /**
     * 此页面决定是否出现阅读页面赚取积分
     */
    private static void showTip(boolean isLogined) {

        if (container == null) {
            return;
        }

        if (isLogined) {
            // A badge already showing content is left alone, which keeps its current progress
            // animation.
            if(state== STATE_CONTENT) return;
            // Once the box limit is reached the badge is hidden instead of shown.
            if (TimeBoxManager.getInstance().isBoxLimitReached()) {
                hide();
                return;
            }

            container.removeAllViews();
            ViewUtils.setVisibility(container, View.VISIBLE);
            contentView = (ContentView) View.inflate
                    (SystemUtil.getContext(), R.layout.user_center_news_reward_tip, null);

            contentView.setDragEnabled(true);
            contentView.setIconResource(R.drawable.user_center_reward_bg_night);
            contentView.setRingVisible(true);

            // Tapping the badge stores the dismissal, so every later refresh hides it.
            contentView.setOnBadgeClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsManager.getInstance()
                            .setBoolean(settingKey, true);
                    hide();
                }
            });
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open user center pgae
                    openRewardPage();
                }
            });

            container.addView(contentView);
            state = STATE_CONTENT;

            // from equals to here, so the ring jumps to the current percentage without animating
            // and without any earlier pending reward.
            pendingReward = 0;
            int progress = TimeBoxManager.getInstance().getProgressPercent();
            animateProgress(progress, progress);
        } else {
            if (state == STATE_UNLOGGED) return;

            container.removeAllViews();
            ViewUtils.setVisibility(container, View.VISIBLE);
            UsignedContentView contentView = (UsignedContentView) LayoutInflater.from(SystemUtil.getContext())
                    .inflate(R.layout.user_center_news_reward_tip_for_unlogined, container, false);
            // Tapping the logged-out badge opens the login screen.
            contentView.setClickListener(new DraggableImageView.ClickListener() {
                @Override
                public void onClick(View v) {
                    UserCenterLoginFragment f = new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.OTHER);
                    f.postAddEvent();
                }
            });

            container.addView(contentView);
            state = STATE_UNLOGGED;
        }
    }

    /**
     * Receives events on the main group; each handler either feeds progress and rewards or re-runs
     * refresh.
     */
    static class RewardEventListener {
        private RewardEventListener() {
        }

        @Subscribe
        public void onPageLoaded(MessageEvent2 event) {
            // Only http or https page loads by a logged-in user count. addKeyProgress returns the
            // new percentage, and the ring animates only if it changed.
            if (UserCenterManager.getInstance().isLoggedIn() && URLUtil.isNetworkUrl(event.message)) {
                int oldProgress = TimeBoxManager.getInstance().getProgressPercent();
                int newProgress = TimeBoxManager.getInstance().addKeyProgress(event.message);
                if (oldProgress != newProgress)
                    animateProgress(oldProgress, newProgress);
            }
        }

        @Subscribe
        public void onLoginChanged(TitleFlag event) {
            // Title events count only when the event is enabled and the user is logged in.
            if (event.isEnabled() && UserCenterManager.getInstance().isLoggedIn()) {
                int oldProgress = TimeBoxManager.getInstance().getProgressPercent();
                int newProgress = TimeBoxManager.getInstance().addKeyProgress(event.getTitle());
                if (oldProgress != newProgress)
                    animateProgress(oldProgress, newProgress);
            }
        }

        @Subscribe
        public void onReadRewardUpdated(CodeEvent event) {

            // The event code is treated as the reward amount.
            if (UserCenterManager.getInstance().isLoggedIn()) {
                showRewardToast(event.code);
            }
        }

        /**
         * Tab changes re-evaluate which presentation, if any, should be visible.
         */
        @Subscribe
        public void onTaskChanged(TabActiveEvent event) {
            refresh();
        }

        @Subscribe
        public void onTaskUpdated(TabLoadEvent event) {
            refresh();
        }

        @Subscribe
        public void onRewardStateChanged(LoginStateEvent event) {

            refresh();
        }
    }

    /**
     * The session token is URL-encoded into the query and the page opens in a new web page
     * fragment.
     */
    private static void openRewardPage() {

        String url = "https://rewards.example/readingincome?token="+ UrlUtils.encode(UserCenterManager.getInstance().getSessionToken
                ());
        WebPageFragment w = new WebPageFragment(false,false);
        w.setUrl(url);
        w.postAddEvent();
    }

    /**
     * Repeated calls return early once the badge is hidden.
     */
    private static void hide() {
        if(state == STATE_HIDDEN) return;
        // Clearing the view makes any running animation update cancel itself.
        contentView = null;
        if (container != null) {



            container.removeAllViews();
            ViewUtils.setVisibility(container, View.GONE);
        }

        state = STATE_HIDDEN;
        pendingReward = 0;
        //release animator
        if (animator != null && animator.isRunning()) animator.cancel();
    }

    /**
     * The amount is stored for the ring label. A toast shows it only while the badge is hidden,
     * because a visible badge shows it when the ring completes. Once the box limit is reached, the
     * finish tip is shown instead.
     */
    private static void showRewardToast(int newProgress) {
        //阅读奖励回调
        pendingReward = newProgress;
        if (!TimeBoxManager.getInstance().isBoxLimitReached()) {
            if (state == STATE_HIDDEN) {
                int coins = pendingReward;
                Toast.makeText(SystemUtil.getContext(), SystemUtil.getContext().getResources().getString(R.string.user_center_read_news_task_reward, coins),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            // reward update and task finished.
            String msg = SystemUtil.getContext().getString(R.string.user_center_read_news_task_finish_tips);
            new ConvertToast(SystemUtil.getContext(), msg).show();
        }
    }

    /**
     * Holds one floating child, tracked through the hierarchy listener; removing a child clears
     * the reference.
     */
    public static class SuspengContainer extends RelativeLayout {
        private View child;

        public SuspengContainer(Context context) {
            super(context);
            setupListener();
        }

        public SuspengContainer(Context context, AttributeSet attrs) {
            super(context, attrs);
            setupListener();
        }

        public SuspengContainer(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            setupListener();
        }

        private void setupListener() {
            this.setOnHierarchyChangeListener(new OnHierarchyChangeListener() {
                @Override
                public void onChildViewAdded(View parent, View child) {
                    SuspengContainer.this.child = child;
                }

                @Override
                public void onChildViewRemoved(View parent, View child) {
                    SuspengContainer.this.child = null;
                }
            });
        }

        /**
         * Default RelativeLayout placement is used when there is no child, when the child is of
         * another type, or once it has been dragged, so that a dragged badge stays where the user
         * left it.
         */
        private boolean shouldSkipLayout() {

            if (child == null) return true;

            if (child instanceof ContentView) return ((ContentView) child).isDragged();

            if (child instanceof UsignedContentView) return ((UsignedContentView) child).isDragged();

            return true;

        }

        /**
         * For a child that has not been dragged, this places it at the bottom right, ignoring its
         * layout params.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            if (shouldSkipLayout()) {
                super.onLayout(changed, l, t, r, b);
            } else {
                int width = getWidth();
                int height = getHeight();

                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();

                Resources resources = SystemUtil.getContext().getResources();
                int horizontalMargin = resources.getDimensionPixelSize(R.dimen.download_tip_right_margin);
                // The logged-out view sits twice the bottom-margin dimension above the bottom. The
                // content view sits half the screen height above the bottom, so on a
                // 1920-pixel-tall screen that is 960 pixels.
                int verticalMargin = child != null && child instanceof UsignedContentView ?
                        resources.getDimensionPixelSize(R.dimen.download_tip_bottom_margin) * 2 : DisplayUtil.getScreenSize().y * 1/2;
                // The child's right edge is set one horizontal margin in from the container's
                // right edge.
                int newLeft = width - w - horizontalMargin;
                int newTop = height - h - verticalMargin;
                child.layout(newLeft, newTop, newLeft + w, newTop + h);
            }

        }
    }

    /**
     * 显示动画
     * use valueAnimator
     */
    private static void animateProgress(int from, int to) {
        // Progress is ignored unless the logged-in content view is showing.
        if(state!= STATE_CONTENT) return;
        if(contentView==null) return;
        // Percentages become per-mille: 40 becomes 400.
        int start = from * 1000 / 100;
        int end = to * 1000 / 100;
        // A smaller target means the box wrapped. From 90 to 10, start is 900 and end is 100 +
        // 1000 = 1100, so the ring fills, restarts at 0 through value % 1000 and reaches 0.1.
        if (end < start) end += 1000;
        if (start == end) {
            contentView.setProgress(end / 1000.f);
        } else {
            if (animator != null && animator.isRunning()) animator.cancel();
            animator = ValueAnimator.ofInt(start, end);
            animator.setDuration(TimeBoxManager.getInstance().getBoxIntervalMillis());
            animator.setRepeatCount(0);
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (contentView != null) {
                        int value = (int) animation.getAnimatedValue();
                        contentView.setProgress((value % 1000) / 1000.f);
                        // This runs on every frame at or past 1000, but showPendingReward clears
                        // the amount, so the label appears once.
                        if (value >= 1000) {
                            showPendingReward();
                        }
                    } else {
                        // The badge was hidden mid-animation, so the animation stops.
                        animator.cancel();
                    }
                }
            });

            animator.start();
        }

    }

    /**
     * The label shows the amount. After its animation ends, a reached box limit hides the badge
     * and shows the finish tip.
     */
    private static void showPendingReward() {
        if (pendingReward > 0) {
            contentView.showLabel(true, "" + pendingReward, new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (TimeBoxManager.getInstance().isBoxLimitReached()) {
                        hide();

                        String msg = SystemUtil.getContext().getString(R.string.user_center_read_news_task_finish_tips);
                        new ConvertToast(SystemUtil.getContext(), msg).show();
                    }
                }
            });
            pendingReward = 0;
        }
    }

    /**
     * Logged-in badge; applyTint only caches the bottom bar height used to keep the badge above
     * the bar.
     */
    public static class ContentView extends RewardProgressView {
        private int bottomBarHeight;

        public ContentView(Context context) {
            super(context);
            applyTint();
        }

        public ContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
            applyTint();
        }

        public ContentView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            applyTint();
        }

        private void applyTint() {

            bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait);
        }

        /**
         * When drag state changes, the view snaps to a square of its measured width around its
         * current centre. If its bottom overlaps the bar, the centre moves up: with parent height
         * 2000, a 150 bar and width 200, the bar's top is 1850 and centreY is 1750.
         */
        @Override
        public void onDragChanged(boolean isDragging) {
            ViewGroup parent = (ViewGroup) getParent();
            int maxBTop = parent.getHeight() - bottomBarHeight;

            int halfSize = getMeasuredWidth() / 2;

            int centerX = (getRight() + getLeft()) / 2;
            int centerY = getBottom() > maxBTop ? maxBTop - halfSize : (getTop() + getBottom()) / 2;

            layout(centerX - halfSize, centerY - halfSize, centerX + halfSize, centerY + halfSize);
        }
    }

    /**
     * Logged-out badge; it keeps clear of the bottom navigation bar the same way, using separate
     * half width and half height.
     */
    public static class UsignedContentView extends DraggableImageView {
        private int bottomBarHeight;

        public UsignedContentView(Context context) {
            super(context);
            initBottomMargin();
        }

        public UsignedContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
            initBottomMargin();
        }

        public UsignedContentView(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            initBottomMargin();
        }

        private void initBottomMargin() {
            bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height_portrait);
        }

        @Override
        public boolean adjustPosition(boolean left) {
            ViewGroup parent = (ViewGroup) getParent();
            int maxBTop = parent.getHeight() - bottomBarHeight;

            // false means the view was already clear of the bar and was not moved; true means it
            // was re-laid out just above the bar.
            if (getBottom() <= maxBTop) {
                return false;
            } else {
                int halfWidth = getMeasuredWidth() / 2;
                int halfHeight = getMeasuredHeight() / 2;
                int centerX = (getRight() + getLeft()) / 2;
                int centerY = getBottom() > maxBTop ? maxBTop - halfHeight : (getTop() + getBottom()) / 2;
                layout(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
                return true;
            }
        }
    }
}
