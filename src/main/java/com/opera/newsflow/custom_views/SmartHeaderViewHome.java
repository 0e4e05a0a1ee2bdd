/*
 * Shows the home button and swaps its active and inactive images as the header state changes. The
 * parent header calls setState for each new state and setProgressAlpha while the user drags. The
 * button is visible only in RELEASE_TO_REFRESH, RELEASE_TO_HOME and GOING_HOME. The home text is
 * shown only in the last two.
 */
package com.opera.newsflow.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mtt.R;

public class SmartHeaderViewHome extends RelativeLayout {

    private ImageView homeIconBg;
    private ImageView homeIcon;
    private TextView homeText;

    private SmartHeaderView.HeaderState currentState;

    public SmartHeaderViewHome(Context context) {
        super(context);
    }

    public SmartHeaderViewHome(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartHeaderViewHome(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        homeIconBg = (ImageView)findViewById(R.id.home_icon_bg);
        homeIcon = (ImageView)findViewById(R.id.home_icon);
    }

    private static int getHomeVisibility(SmartHeaderView.HeaderState state) {
        int visibility = INVISIBLE;
        switch (state) {
            case RELEASE_TO_REFRESH:
            case RELEASE_TO_HOME:
            case GOING_HOME:
                //when the header state binds to release, make it be visible
                visibility = VISIBLE;
                break;
        }
        return visibility;
    }

    private static int getTextVisibility(SmartHeaderView.HeaderState state) {
        int visibility = INVISIBLE;
        switch (state) {
            case RELEASE_TO_HOME:
            case GOING_HOME:
                //when the header state binds to release home or going home, make it be visible
                visibility = VISIBLE;
                break;
        }
        return visibility;
    }

    private Animation loadFadeAnimation(int id) {
        return AnimationUtils.loadAnimation(getContext(), id);
    }

    /**
     * It acts only while in RELEASE_TO_REFRESH, and the alpha is half the progress: progress 0.6
     * gives 0.3, so the button is never more than half opaque here.
     */
    public void setProgressAlpha(float progress) {
        if (currentState == SmartHeaderView.HeaderState.RELEASE_TO_REFRESH) {
            float alpha = progress / 2;
            setAlpha(alpha);
        }
    }

    public void setState(SmartHeaderView.HeaderState state) {
        if (currentState == state)
            return;
        // The text is looked up in the parent rather than among this view's children, once, on the
        // first state change.
        if (homeText == null) {
            homeText = (TextView) ((ViewGroup) getParent()).findViewById(R.id.home_text);
        }

        int homeVisibility = getHomeVisibility(state);
        //这里是先改变Binder的显示与隐藏状态
        setVisibility(homeVisibility);
        if (homeText != null) {
            int textVisiblity = getTextVisibility(state);
            homeText.setVisibility(textVisiblity);
        }
        // Stored before the images change, because setProgressAlpha checks it on the next drag
        // update.
        currentState = state;
        switch (state) {
            case PULL_TO_REFRESH:
                break;
            case REFRESH_SUCCESS:
                break;
            case REFRESHING:
                break;
            // The active look is set at full alpha, undoing any partial alpha from the drag.
            case RELEASE_TO_HOME:
                setAlpha(1f);

                homeIconBg.setImageResource(R.drawable.news_home_bg);
                homeIcon.setImageResource(R.drawable.news_home);

                homeIcon.startAnimation(loadFadeAnimation(R.anim.news_refresh_fade_in));
                break;
            // Alpha is left alone here, so setProgressAlpha can keep fading the inactive button
            // in.
            case RELEASE_TO_REFRESH:

                homeIconBg.setImageResource(R.drawable.news_home_bg_inactive);
                homeIcon.setImageResource(R.drawable.news_home_inactive);

                homeIcon.startAnimation(loadFadeAnimation(R.anim.news_refresh_fade_in));
                break;
            case REFRESH_FAIL:
                break;
            case GOING_HOME:
                setAlpha(1f);
                homeIconBg.setImageResource(R.drawable.news_home_bg);
                homeIcon.setImageResource(R.drawable.news_home);

                homeIcon.startAnimation(loadFadeAnimation(R.anim.news_refresh_fade_in));
                break;
            default:
                break;
        }
    }
}
