/*
 * Binds one exchange-detail row. onFinishInflate caches the detail, time, amount, result and logo
 * views by id, and each setter writes into one of them, so the setters may run only after
 * inflation. The logo comes from a switch on task type that covers fewer types than the income row
 * does. For some types it picks a different image, such as volume_detail for Flow.
 */
package com.opera.android.motivationusercenter.ui.detailpage;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.nightmode.NightModeTextView;

import unnamed.UserCenterTypes.TaskType;

public class DetailItemView extends NightModeLinearLayout {
    private NightModeTextView detailView;
    private NightModeTextView timeView;
    private NightModeTextView numView;
    private NightModeTextView resultView;
    private NightModeImageView itemLogoView;

    public DetailItemView(Context context) {
        super(context);
    }

    public DetailItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        detailView = (NightModeTextView) findViewById(R.id.exchange_detail);
        timeView = (NightModeTextView) findViewById(R.id.exchange_time);
        numView = (NightModeTextView) findViewById(R.id.exchange_num);
        resultView = (NightModeTextView) findViewById(R.id.exchange_result);
        itemLogoView = (NightModeImageView) findViewById(R.id.detail_item_logo);
    }

    public void setDetail(String detail) {
        detailView.setText(detail);
    }

    public void setTime(String time) {
        timeView.setText(time);
    }

    public void setNum(String num) {
        numView.setText(num);
    }

    public void setResult(String result) {
        resultView.setText(result);
    }

    /**
     * The id from iconFor goes straight to setImageResource, including the -1 it keeps for types
     * it does not list.
     */
    public void setItemLogo(TaskType type) {
        itemLogoView.setImageResource(iconFor(type));
    }

    /**
     * Only SendRedPackage, RecRedPackage, Withdraw, Flow, Invite and Search are mapped; every
     * other type returns -1. A null type throws NullPointerException at the switch.
     */
    private int iconFor(TaskType type) {
        int resId = -1;

        switch (type) {
            case SendRedPackage:
                resId = R.drawable.red_packet;
                break;
            case RecRedPackage:
                resId = R.drawable.rec_red_packet;
                break;
            case Withdraw:
                resId = R.drawable.withdraw;
                break;
            case Flow:
                resId = R.drawable.volume_detail;
                break;
            case Invite:
                resId = R.drawable.invite_fri;
                break;
            case Search:
                resId = R.drawable.search_flow;
                break;
        }

        return resId;
    }
}
