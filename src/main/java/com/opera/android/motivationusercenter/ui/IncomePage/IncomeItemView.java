/*
 * Binds one income row. After inflation it caches its child views by id, and callers then fill in
 * the title, time, coin count, coin icon, task icon and account status through setters. The task
 * icon comes from a switch that maps the task type to a drawable resource, so several types can
 * share one image. Every setter needs onFinishInflate to have run first; before that, its cached
 * field is still null.
 */
package com.opera.android.motivationusercenter.ui.IncomePage;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.nightmode.NightModeTextView;

import unnamed.UserCenterTypes.TaskType;

public class IncomeItemView extends NightModeLinearLayout {
    private NightModeTextView titleView;
    private NightModeTextView timeView;
    private NightModeTextView coinNumView;
    private NightModeImageView coinLogoView;
    private NightModeImageView itemLogoView;
    private NightModeTextView accountStatusView;

    public IncomeItemView(Context context) {
        super(context);
    }

    public IncomeItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // findViewById returns null for an id missing from the inflated layout, and the matching
        // setter would then throw a NullPointerException.
        titleView = (NightModeTextView) findViewById(R.id.item_title);
        timeView = (NightModeTextView) findViewById(R.id.item_time);
        coinNumView = (NightModeTextView) findViewById(R.id.coin_num);
        coinLogoView = (NightModeImageView) findViewById(R.id.coin_logo);
        itemLogoView = (NightModeImageView) findViewById(R.id.item_logo);
        accountStatusView = (NightModeTextView) findViewById(R.id.cur_account_status);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTime(String time) {
        timeView.setText(time);
    }

    public void setCoinNum(String num) {
        coinNumView.setText(num);
    }

    public void setCoinLogo(int resId) {
        coinLogoView.setImageResource(resId);
    }

    public void setItemLogo(TaskType type) {
        itemLogoView.setImageResource(iconFor(type));
    }

    public void setAccountStatus(String status) {
        accountStatusView.setText(status);
    }

    /**
     * Takes View visibility constants such as View.GONE, so the status line can be hidden for rows
     * that do not need it.
     */
    public void setAccountStatusVisibility(int visibility) {
        accountStatusView.setVisibility(visibility);
    }

    /**
     * Returns 0 for any type not listed in the switch. The type must not be null, because
     * switching on a null enum throws NullPointerException.
     */
    private int iconFor(TaskType type) {
        int resId = 0;

        switch (type) {
            // All has no break of its own, so it falls through to Register and both get
            // new_reward.
            case All:
        //新手红包
        case Register:
            resId = R.drawable.new_reward;
            break;

            case Sign:
                resId = R.drawable.signin;
                break;
            case ReadNews:
                resId = R.drawable.news;
                break;
            case VideAd:
                resId = R.drawable.insentive_video;
                break;
            case Invite:
                resId = R.drawable.invite;
                break;
            case SendRedPackage:
                resId = R.drawable.red_packet;
                break;
            case RecRedPackage:
            // Stacked case labels give RecRedPackage, TimeBox and InviteCode the same icon.
            case TimeBox:
            case InviteCode:
                resId = R.drawable.rec_red_packet;
                break;
            case Flow:
                resId = R.drawable.exchange_volume;
                break;
            //提现红包
            case Withdraw:
            case FirstWithdrawTask:
                resId = R.drawable.withdraw;
                break;
            case Game:
                resId = R.drawable.game;
                break;
            case Search:
                resId = R.drawable.search_flow;
                break;
        }

        return resId;
    }
}
