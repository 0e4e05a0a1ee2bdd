/*
 * A header panel for the income page that shows coin counts, cash amounts, a rate, a count and a
 * tip in ten text views from its inflated layout. onFinishInflate looks up each view once and
 * keeps it in a field, and the setters then only write text into those fields. The setters
 * therefore work only after inflation has finished; before that every field is null, and a setter
 * would throw NullPointerException. The integer setters convert their number to decimal text. The
 * string setters show their argument exactly as passed, so the caller does any formatting such as
 * currency symbols or percent signs.
 */
package com.opera.android.motivationusercenter.ui.IncomePage;

import android.content.Context;
import android.util.AttributeSet;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.nightmode.NightModeTextView;

public class IncomeItemHeaderView extends NightModeLinearLayout {

    private NightModeTextView curCoinView;
    private NightModeTextView withdrawCoinView;
    private NightModeTextView inviteIncomeView;
    private NightModeTextView todayAmountView;
    private NightModeTextView withdrawRateView;
    private NightModeTextView headerCountView;
    private NightModeTextView addCnyAmountView;
    private NightModeTextView todayCashAmountView;
    private NightModeTextView todayCoinAmountView;
    private NightModeTextView headerTipView;


    public IncomeItemHeaderView(Context context) {
        super(context);
    }

    public IncomeItemHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // Each cast assumes the matching id in the layout is a NightModeTextView. A missing id
        // leaves that field null, and a view of another type throws ClassCastException here.
        curCoinView = (NightModeTextView)findViewById(R.id.cur_coin);
        withdrawCoinView = (NightModeTextView)findViewById(R.id.withdraw_coin);
        todayAmountView = (NightModeTextView)findViewById(R.id.today_amount);
        inviteIncomeView = (NightModeTextView)findViewById(R.id.invite_income);
        withdrawRateView =  (NightModeTextView)findViewById(R.id.withdraw_rate);
        headerCountView = (NightModeTextView)findViewById(R.id.header_count);
        addCnyAmountView = (NightModeTextView)findViewById(R.id.add_cny_amount);
        todayCashAmountView = (NightModeTextView)findViewById(R.id.today_cash_amount);
        todayCoinAmountView = (NightModeTextView)findViewById(R.id.today_coin_amount);
        headerTipView = (NightModeTextView)findViewById(R.id.header_tip);
    }

    /**
     * The number is shown in plain decimal with no grouping, so 12500 appears as "12500".
     */
    public void setCurCoin(int coinNum) {
        curCoinView.setText(String.valueOf(coinNum));
    }

    public void setWithdrawCoin(String coinNum) {
        withdrawCoinView.setText(coinNum);
    }

    public void setTodayAmount(String rmb) {
        todayAmountView.setText(rmb);
    }

    public void setInviteIncome(String rmb) {
        inviteIncomeView.setText(rmb);
    }

    public void setWithdrawRate(String rate) {
        withdrawRateView.setText(rate);
    }

    /**
     * Like setCurCoin, the count is shown as unformatted decimal text.
     */
    public void setHeaderCount(int count) {
        headerCountView.setText(String.valueOf(count));
    }

    public void setAddCnyAmount(String rmb) {
        addCnyAmountView.setText(rmb);
    }

    public void setTodayCashAmount(String rmb) {
        todayCashAmountView.setText(rmb);
    }

    public void setTodayCoinAmount(String coins) {
        todayCoinAmountView.setText(coins);
    }

    public void setHeaderTip(String tip) {
        headerTipView.setText(tip);
    }
}
