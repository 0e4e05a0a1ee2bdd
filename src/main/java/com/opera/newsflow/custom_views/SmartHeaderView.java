/*
 * Drives a pull-down header whose own height, set from outside through setHeaderHeight, is turned
 * into a HeaderState and a progress value, and pushes both to three child views: refresh, home and
 * focus. The pixel thresholds are derived once in onFinishInflate, and onSizeChanged compares each
 * new height against them. setState forwards only real changes, so all three children see each
 * state once. After startRefreshing, finishRefresh or a switch to GOING_HOME, height changes only
 * scroll the content until reset() brings the header back to PULL_TO_REFRESH.
 */
package com.opera.newsflow.custom_views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.nightmode.NightModeScrollView;
import com.tencent.mtt.R;

public class SmartHeaderView extends NightModeScrollView {
    private static final String logTag = SmartHeaderView.class.getSimpleName();

    public enum HeaderState {
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        RELEASE_TO_HOME,
        REFRESHING,
        REFRESH_SUCCESS,
        REFRESH_FAIL,
        GOING_HOME
    }

    private SmartHeaderViewRefresh refreshView;
    private SmartHeaderViewHome homeView;
    private SmartHeaderViewFocus focusView;

    public static SmartHeaderView inflateFrom(Context context) {
        return (SmartHeaderView) inflate(context, R.layout.news_smart_header_view, null);
    }

    public SmartHeaderView(Context context) {
        super(context);
    }

    public SmartHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private int refreshTopHeight;
    private int refreshIconSize;
    private int pullRefreshEnd;
    private int releaseToRefreshOffset;
    private int releaseToHomeOffset;
    private int triggerOffset;

    private HeaderState state;

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        final Resources res = getResources();
        refreshTopHeight = res.getDimensionPixelSize(R.dimen.news_refresh_top_height);
        refreshIconSize = res.getDimensionPixelSize(R.dimen.news_refresh_size);
        // With a top height of 10 and an icon of 20, the pull ends at 10*2+20 = 40 px.
        pullRefreshEnd = refreshTopHeight * 2 + refreshIconSize;

        triggerOffset = pullRefreshEnd;
        releaseToHomeOffset = pullRefreshEnd + res.getDimensionPixelSize(R.dimen.news_refresh_to_home_threshold_distance);
        // The refresh threshold sits below the home threshold, so the band between them is a
        // hysteresis zone where the state is kept as it was.
        releaseToRefreshOffset = releaseToHomeOffset - res.getDimensionPixelSize(R.dimen.news_home_to_refresh_threshold_distance);

        refreshView = (SmartHeaderViewRefresh)findViewById(R.id.refresh);
        homeView = (SmartHeaderViewHome)findViewById(com.pw.R.id.home);
        focusView = (SmartHeaderViewFocus)findViewById(R.id.focus);

        // This must run after the three children are found, because setState calls into each of
        // them; state starts null, so the change is always applied.
        setState(HeaderState.PULL_TO_REFRESH);
    }

    private boolean isBusyState(HeaderState state) {
        return state == HeaderState.GOING_HOME
            || state == HeaderState.REFRESHING
            || state == HeaderState.REFRESH_SUCCESS
            || state == HeaderState.REFRESH_FAIL;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Both branches meet at the boundary: with top 10 and icon 20, h=20 scrolls to
        // 10+(20-20)/2 = 10, and h=40 would give 10-10 = 0.
        if (h < pullRefreshEnd) {
            //高度不足时滚动内容，使其随下拉幅度移动
            scrollTo(0, refreshTopHeight + (refreshIconSize - h) / 2);
        } else {
            scrollTo(0, 0);
        }
        //一旦进入这些状态，除非refresh处理完成，否则跟手势有关的东西并不需要改变什么
        if (isBusyState(state))
            return;

        // Below pullRefreshEnd the progress runs from 0 at h=0 towards 1 at pullRefreshEnd.
        if (h < pullRefreshEnd) {
            setState(HeaderState.PULL_TO_REFRESH);

            final float progress = computeProgress(h, 0, pullRefreshEnd);
            refreshView.setProgress(progress);
        } else if (h < releaseToRefreshOffset) {
            setState(HeaderState.RELEASE_TO_REFRESH);

            final float progress = computeProgress(h, pullRefreshEnd, releaseToRefreshOffset);
            refreshView.setProgress(progress);
            homeView.setProgressAlpha(progress);//当出现Home之后，而且用户仍然向下拽，就把主页Button也渐渐的显示出来
            focusView.onPullProgress(0);
        } else if (h < releaseToHomeOffset) {
            final float progress = computeProgress(h, releaseToRefreshOffset, releaseToHomeOffset);
            // If a jump lands here straight from PULL_TO_REFRESH, neither case matches and nothing
            // is updated.
            switch (state) {
                case RELEASE_TO_REFRESH: {
                    homeView.setProgressAlpha(1);
                    focusView.setDirection(true);
                    focusView.onPullProgress(progress);
                    break;
                }
                case RELEASE_TO_HOME: {
                    focusView.setDirection(false);
                    focusView.onPullProgress(1 - progress);
                }
            }
        } else {
            setState(HeaderState.RELEASE_TO_HOME);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void reset() {
        setState(HeaderState.PULL_TO_REFRESH);
    }

    public int getTriggerOffset() {
        return triggerOffset;
    }

    public void startRefreshing() {
        setState(HeaderState.REFRESHING);
    }

    public void finishRefresh(boolean success, String text) {
        // The state is set before the text, so refreshView already knows the outcome when its text
        // arrives.
        setState(success ? HeaderState.REFRESH_SUCCESS : HeaderState.REFRESH_FAIL);
        refreshView.setResultText(text);
    }

    /**
     * A new height takes effect at the next layout, which then reaches onSizeChanged and updates
     * the state.
     */
    public void setHeaderHeight(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = height;
        }
        setLayoutParams(lp);
    }

    public HeaderState getState() {
        return state;
    }

    /**
     * Repeated heights inside one band would otherwise replay the children's state handling and
     * animations.
     */
    private void setState(HeaderState newState) {
        if (state == newState)
            return;

        state = newState;
        //作用于refreshView
        refreshView.setState(newState);
        //作用于homeView
        homeView.setState(newState);
        //作用于focusView
        focusView.onStateChanged(newState);
    }

    /**
     * The result is not clamped: for value 50 between 40 and 60 it gives 0.5, and values outside
     * min..max fall outside 0..1.
     */
    private float computeProgress(int value, int min, int max) {
        final float progress = (float)(value - min) / (max - min);
        return progress;
    }
}
