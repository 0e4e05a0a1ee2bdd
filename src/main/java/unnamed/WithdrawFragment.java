/*
 * Withdrawal page. It loads the user's balance and the list of cash options in two parallel
 * requests and shows a loading dialog until both have answered. It then reveals either the content
 * or a retry button. The user picks an option in the grid and a pay view, and the withdraw button
 * checks the account bindings before sending the request through TimeBoxManager. Results become
 * toasts, a session-expired dialog or a tip line; on success, a refreshed balance and a
 * WithdrawSuccessFragment that replaces this page.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.opera.android.EventDispatcher;
import com.opera.android.motivationusercenter.ui.ExchangePage.ExchangeGridView;
import com.opera.android.nightmode.NightModeImageView;
import com.opera.android.nightmode.NightModeTextView;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

public class WithdrawFragment extends ActionBarFragment {
    private final int pageSize = 4;

    private View contentView;
    private View loadFailedView;
    private NightModeTextView withdrawCoinNumView;
    private NightModeTextView cashNumView;
    private View weixinPayView;
    private View alipayPayView;
    private View paySepView;
    private NightModeTextView noticeWordsView;
    private NightModeTextView withdrawTipView;
    private NightModeTextView withdrawingView;
    private View weixinAccountView;
    private NightModeImageView weixinImageView;
    private NightModeTextView weixinNameView;
    private NightModeTextView bindTextView;
    /**
     * Built in onViewCreated but attached to the account row only by bindBalance, when the balance
     * answer is not claimed and no wechat nickname is known.
     */
    private View.OnClickListener bindWechatClickListener;

    /**
     * Shared by the two callbacks in loadData. loadedCount counts answers, and loadResult keeps
     * the last failure code, or Success if neither request failed.
     */
    private int loadedCount;
    private UserCenterTypes.ResultCode loadResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_center_withdraw_page, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitle(view.getContext().getString(R.string.user_center_withdraw_a));
        setSubtitle(view.getContext().getString(R.string.user_center_withdraw_detail));

        // Everything inside contentView stays hidden until loadData has both answers.
        contentView = view.findViewById(com.pw.R.id.content);
        withdrawCoinNumView = (NightModeTextView) view.findViewById(R.id.withdraw_coin_num);
        cashNumView = (NightModeTextView) view.findViewById(R.id.cash_num);
        weixinPayView = view.findViewById(R.id.weixin);
        alipayPayView = view.findViewById(R.id.alipay);
        paySepView = view.findViewById(R.id.pay_vendor_sep);

        ExchangeGridView gridView = (ExchangeGridView) view.findViewById(R.id.grid_item);
        // The grid starts with placeholder rows so the layout is filled before the exchange list
        // arrives; fillExchangeItems later replaces them.
        final CashGridAdapter adapter = new CashGridAdapter(getActivity(), createPlaceholderItems());
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection lives in the adapter; attemptWithdraw reads it back with
                // getSelectedItem.
                adapter.setSelectedIndex(position);
            }
        });

        noticeWordsView = (NightModeTextView) view.findViewById(R.id.notice_words);

        View cashButton = view.findViewById(R.id.withdraw_cash_button);
        cashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptWithdraw(adapter);
            }
        });

        loadFailedView = view.findViewById(R.id.load_failed_button);
        loadFailedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides the button and reruns both requests; loadData shows the button again
                // if either request still fails.
                ViewUtils.setVisibility(loadFailedView, View.GONE);
                loadData(adapter);
            }
        });

        weixinAccountView = view.findViewById(R.id.weixin_account);
        weixinImageView = (NightModeImageView) view.findViewById(R.id.weixin_image);
        weixinNameView = (NightModeTextView) view.findViewById(R.id.weixin_name);
        bindTextView = (NightModeTextView) view.findViewById(R.id.bind_text);

        // Runs before any balance answer, using only the account details UserCenterManager already
        // holds.
        updateWeixinBinding();
        bindWechatClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserCenterManager.getInstance().bindWechat(new UserCenterManager.WechatCallback() {
                    @Override
                    public void onResult(UserCenterTypes.ResultCode code) {
                        // Only Success refreshes the account row. HasbeenLoginByOthers shows the
                        // default session text and UserNotLogin the overdue text, and any other
                        // code gets the generic failure toast.
                        if (code == UserCenterTypes.ResultCode.Success) {
                            showToastById(R.string.user_center_bind_wechat_success);
                            updateWeixinBinding();
                        } else if (code == UserCenterTypes.ResultCode.WechatBindedByOthers) {
                            showToastById(R.string.user_center_wechat_bind_by_others);
                        } else if (code == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                            showTokenDisabledDialog(0);
                        }  else if (code == UserCenterTypes.ResultCode.UserNotLogin) {
                            showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                        } else {
                            showToastById(R.string.user_center_bind_wechat_failed);
                        }
                    }
                    @Override
                    public void onWechatReady() {

                    }
                });
            }
        };
        // The row starts with no click handler; bindBalance decides later whether
        // bindWechatClickListener is attached.
        weixinAccountView.setOnClickListener(null);
        withdrawingView = (NightModeTextView) view.findViewById(R.id.withdrawing);
        withdrawTipView = (NightModeTextView) view.findViewById(R.id.withdraw_tip);

        // Called last because both callbacks write to the views found above.
        loadData(adapter);
    }

    private void updateWeixinBinding() {
        // There are three cases. An invite code equal to the Weixin login type name, or any
        // non-empty nickname, shows the bound text and nickname and clears the row's click
        // handler. An empty nickname shows the unbound text and an account prompt and leaves the
        // handler as it is. The avatar is loaded in every case through HttpUtils.loadImage with
        // the withdraw background drawable and 4.
        if (UserCenterManager.getInstance().getInviteCode().equals(UserCenterTypes.LoginType.Weixin.toString())) {
            bindTextView.setText(getView().getContext().getString(R.string.withdraw_wx_binded));
            weixinNameView.setText(UserCenterManager.getInstance().getWechatNickname());
            weixinAccountView.setOnClickListener(null);
        } else if (TextUtils.isEmpty(UserCenterManager.getInstance().getWechatNickname())) {
            bindTextView.setText(getView().getContext().getString(R.string.withdraw_wx_no_bind));
            weixinNameView.setText(getView().getContext().getString(R.string.user_center_withdraw_account));
        } else {
            bindTextView.setText(getView().getContext().getString(R.string.withdraw_wx_binded));
            weixinNameView.setText(UserCenterManager.getInstance().getWechatNickname());
            weixinAccountView.setOnClickListener(null);
        }
        HttpUtils.loadImage(weixinImageView, UserCenterManager.getInstance().getWechatAvatar(), R.drawable.user_center_withdraw_weixin_bg, 4);
    }

    private void attemptWithdraw(CashGridAdapter adapter) {
        // Checks run in order: TimeBoxManager availability (otherwise the bind-phone dialog), a
        // non-empty wechat nickname, and for pay type 2 a non-empty wechat id. The first failed
        // check shows its dialog and no request is sent.
        if (TimeBoxManager.getInstance().isAvailable()) {
            int type = getSelectedPayType();

            if (TextUtils.isEmpty(UserCenterManager.getInstance().getWechatNickname())) {
                showBindWechatDialog(this.getActivity(), getString(R.string.user_center_withdraw_bind_weixin));
                return;
            }
            if (type == 2 && TextUtils.isEmpty(UserCenterManager.getInstance().getWechatId())) {
                showBindAlipayDialog(this.getActivity(), getString(R.string.user_center_withdraw_bind_alipay));
                return;
            }

            // final so the callback can read the cash unit after the request returns. The cast
            // relies on the adapter holding CashOption items, which is what fillExchangeItems and
            // createPlaceholderItems supply.
            final CashOption option = (CashOption) adapter.getSelectedItem();
            TimeBoxManager.getInstance().requestWithdraw(option.getKey(), type, new TimeBoxManager.WithdrawCallback() {
                @Override
                public void onWithdrawResult(UserCenterTypes.ResultCode code, String statusContent) {
                    String toastText = null;

                    // On success the balance is fetched again and a LoginStateEvent(true) is
                    // posted. This page is then popped before the success page is posted, so the
                    // success page takes its place.
                    if (code == UserCenterTypes.ResultCode.Success) {
                        refreshCoinBalance();
                        EventDispatcher.post(new LoginStateEvent(true));
                        popBackStack2();
                        WithdrawSuccessFragment fragment = new WithdrawSuccessFragment(option.getCashUnit(), UserCenterManager.getInstance().getWechatNickname());
                        fragment.postAddEvent();
                    } else if (code == UserCenterTypes.ResultCode.NoEnoughCoin) {
                        PocketMoneyDialog dialog = new PocketMoneyDialog(getActivity(), new PocketMoneyDialog.EarnListener() {
                            @Override
                            public void onEarn() {
                                // Earning from the pocket money dialog closes this page.
                                popBackStack2();
                            }
                        });
                        dialog.show();
                    } else if (code == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                        showTokenDisabledDialog(0);
                    }  else if (code == UserCenterTypes.ResultCode.UserNotLogin) {
                        showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                    } else if (code == UserCenterTypes.ResultCode.HasReachOpWithdrawAmountLimit) {
                        toastText = getActivity().getString(R.string.user_center_has_reach_op_withdraw_amount_limit);
                    } else if (code == UserCenterTypes.ResultCode.HasReachTodayWithdrawCountLimit) {
                        toastText = getActivity().getString(R.string.user_center_has_reach_withdraw_count_limit);
                    } else {
                        // Any other code puts the server's statusContent into the tip line, or
                        // hides the line when statusContent is empty or null.
                        if (TextUtils.isEmpty(statusContent)) {
                            withdrawTipView.setVisibility(View.GONE);
                        } else {
                            withdrawTipView.setVisibility(View.VISIBLE);
                            withdrawTipView.setText(statusContent);
                        }
                    }

                    if (toastText != null) {
                        ConvertToast toast = new ConvertToast(getActivity(), toastText);
                        toast.show();
                    }
                }
            });
        } else {
            UserCenterFragment.showBindPhoneDialog(getActivity(), getString(R.string.user_center_withdraw_bind_phone));
        }
    }

    private void showNotice(String notice) {
        // A null or empty notice falls back to a built-in HTML notice. Either way, Html.fromHtml
        // turns markup such as <br/> into styled text.
        if (TextUtils.isEmpty(notice)) {
            notice =  "<span style=\"line-height:18px;\">1.所有用户可参与首次提现活动，提现金额通过审核后最快1分钟到达您的微信零钱，如遇高峰期可能延迟到账，可在明细中查看（仅限兑换一次）<br/>" +
                    "2.提现功能每天限兑一次，提现金额通过审核之后将于3-7个工作日之内到达您的微信零钱，可在明细中查看。<br/>" +
                    "3.受微信每日对平台打款限制，每日达到额度后可能会导致打款失败，请次日重试<br/>" +
                    "4.最终解释权归示例科技所有</span>";
        }
        noticeWordsView.setText(Html.fromHtml(notice));
    }

    private int getSelectedPayType() {
        // Returns 1 for the weixin view, 2 for alipay and 0 when neither is selected. Weixin is
        // checked first, so it wins if both are selected.
        if (weixinPayView.isSelected()) {
            return 1;
        } else if (alipayPayView.isSelected()) {
            return 2;
        }
        return 0;
    }

    /**
     * Both requests start at once and may answer in either order. Example: fetchUserId returns
     * Success, so loadedCount becomes 1 and nothing is shown yet. fetchExchangeList then returns a
     * failure code, loadResult takes that code and loadedCount reaches 2, so the retry button is
     * shown and content stays hidden. If both fail, the later answer's code is kept.
     */
    private void loadData(final CashGridAdapter adapter) {
        ViewUtils.setVisibility(loadFailedView, View.GONE);
        ViewUtils.setVisibility(contentView, View.GONE);

        showLoadingDialog();

        // Reset before the requests so a retry counts from zero with a clean result.
        loadedCount = 0;
        loadResult = UserCenterTypes.ResultCode.Success;
        TimeBoxManager.getInstance().fetchUserId(new TimeBoxManager.ClaimCallback() {
            @Override
            public void onClaimResult(UserCenterTypes.ResultCode code, TimeBoxManager.ClaimResult result) {
                if (code != UserCenterTypes.ResultCode.Success) {
                    loadResult = code;
                    // Session codes open the token dialog; other failures only mark the load as
                    // failed.
                    if (loadResult == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                        showTokenDisabledDialog(0);
                    } else if (code == UserCenterTypes.ResultCode.UserNotLogin) {
                        showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                    }
                }

                // The balance is bound whenever a result arrives, even alongside a failure code.
                if (result != null) {
                    bindBalance(result);
                }

                // update the page once both requests have answered
                loadedCount += 1;
                // Same as the block in the exchange callback. Whichever callback answers second
                // shows the final state and dismisses the loading dialog.
                if (loadedCount >= 2) {
                    if (loadResult == UserCenterTypes.ResultCode.Success) {
                        ViewUtils.setVisibility(loadFailedView, View.GONE);
                        ViewUtils.setVisibility(contentView, View.VISIBLE);
                    } else {
                        ViewUtils.setVisibility(loadFailedView, View.VISIBLE);
                        ViewUtils.setVisibility(contentView, View.GONE);
                    }
                    dismissLoadingDialog();
                }
            }
        });

        TimeBoxManager.getInstance().fetchExchangeList(new TimeBoxManager.ExchangeCallback() {
            @Override
            public void onExchangeResult(UserCenterTypes.ResultCode code, int remain, List<TimeBoxManager.ExchangeItem> list, String notice, String withdrawing) {
                if (code != UserCenterTypes.ResultCode.Success) {
                    loadResult = code;
                    if (loadResult == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                        showTokenDisabledDialog(0);
                    } else if (code == UserCenterTypes.ResultCode.UserNotLogin) {
                        showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                    }
                }

                // An empty or null list leaves the placeholders, the notice and the withdrawing
                // text unchanged.
                if (list != null && list.size() > 0) {
                    fillExchangeItems(adapter, list);
                    showNotice(notice);
                    setWithdrawingText(withdrawing);
                }

                // update the page once both requests have answered
                loadedCount += 1;
                if (loadedCount >= 2) {
                    if (loadResult == UserCenterTypes.ResultCode.Success) {
                        ViewUtils.setVisibility(loadFailedView, View.GONE);
                        ViewUtils.setVisibility(contentView, View.VISIBLE);
                    } else {
                        ViewUtils.setVisibility(loadFailedView, View.VISIBLE);
                        ViewUtils.setVisibility(contentView, View.GONE);
                    }
                    dismissLoadingDialog();
                }
            }
        });
    }

    private void setWithdrawingText(String s) {
        withdrawingView.setText(s);
    }

    private void refreshCoinBalance() {
        // Unlike loadData, failures other than the two session codes are ignored and the views
        // keep their old values.
        TimeBoxManager.getInstance().fetchUserId(new TimeBoxManager.ClaimCallback() {
            @Override
            public void onClaimResult(UserCenterTypes.ResultCode code, TimeBoxManager.ClaimResult result) {
                if (code == UserCenterTypes.ResultCode.Success) {
                    if (result != null) {
                        bindBalance(result);
                    }
                } else if (code == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                    showTokenDisabledDialog(0);
                } else if (code == UserCenterTypes.ResultCode.UserNotLogin) {
                    showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                }
            }
        });
    }

    /**
     * The coin view shows result.userId. The cash view shows HttpUtils.formatRatio of userId and
     * days inside the user_center_add_cny_prefix format. A claimed result marks the row as bound.
     * Otherwise the bind listener is attached only if the invite code is not the Weixin login type
     * name and no nickname is stored.
     */
    private void bindBalance(TimeBoxManager.ClaimResult result) {
        withdrawCoinNumView.setText(String.valueOf(result.userId));
        cashNumView.setText(SystemUtil.getAppContext().getString(R.string.user_center_add_cny_prefix,
                HttpUtils.formatRatio(result.userId, result.days)));
        if (result.claimed) {
            bindTextView.setText(getView().getContext().getString(R.string.withdraw_wx_binded));
            weixinAccountView.setOnClickListener(null);
        } else {
            if (!UserCenterManager.getInstance().getInviteCode().equals(UserCenterTypes.LoginType.Weixin.toString())
                    && TextUtils.isEmpty(UserCenterManager.getInstance().getWechatNickname())) {
                weixinAccountView.setOnClickListener(bindWechatClickListener);
            } else {
                weixinAccountView.setOnClickListener(null);
            }
        }
    }

    /**
     * Builds one CashOption per exchange item and replaces all of the adapter's items,
     * placeholders included. The cash unit is rate divided by 100.0 followed by the unit string:
     * rate 150 gives "1.5" and rate 100 gives "1.0", since String.valueOf on a double prints a
     * decimal part.
     */
    private void fillExchangeItems(CashGridAdapter adapter, List<TimeBoxManager.ExchangeItem> list) {
        List<CashOption> options = new ArrayList<>();
        if (list != null) {
            for (TimeBoxManager.ExchangeItem item : list) {
                CashOption option = new CashOption(item.name);
                option.setCoinUnit(String.valueOf(item.amount));
                option.setCashUnit(String.valueOf(item.rate  / 100.0) +
                    getView().getContext().getString(R.string.user_center_cash_unit));

                option.setEnabled(item.enabled);
                options.add(option);
            }
        }
        adapter.setItems(options);
    }

    @Override
    protected void onRightClicked() {
        // Opens the withdraw record list, using the detail subtitle string as its title.
        RecordDetailFragment fragment = new RecordDetailFragment(SystemUtil.getAppContext().getString(R.string.user_center_withdraw_detail), UserCenterTypes.TaskType.Withdraw);
        fragment.postAddEvent();
    }

    /**
     * Five rows showing dashes, all keyed "1", hold the grid's shape until fillExchangeItems
     * supplies real options.
     */
    public List<CashOption> createPlaceholderItems() {
        List<CashOption> options = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            CashOption option = new CashOption("1");
            option.setCashUnit("--");
            option.setCoinUnit("----");
            options.add(i, option);
        }
        return options;
    }

    /**
     * Confirm starts the wechat bind flow and reports the result, refreshing the account row
     * through updateWeixinBinding on success. Cancel only dismisses the dialog.
     */
    private void showBindWechatDialog(Context context, String content) {
        final TipDialog dialog = new TipDialog(context);
        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserCenterManager.getInstance().bindWechat(new UserCenterManager.WechatCallback() {
                    @Override
                    public void onResult(UserCenterTypes.ResultCode code) {
                        if (code == UserCenterTypes.ResultCode.Success) {
                            showToastById(R.string.user_center_bind_wechat_success);
                            updateWeixinBinding();
                        } else if (code == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                            showTokenDisabledDialog(0);
                        }  else if (code == UserCenterTypes.ResultCode.UserNotLogin) {
                            showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                        } else if (code == UserCenterTypes.ResultCode.WechatBindedByOthers) {
                            showToast(getString(R.string.user_center_wechat_bind_by_others));
                        } else {
                            showToastById(R.string.user_center_bind_wechat_failed);
                        }
                    }

                    @Override
                    public void onWechatReady() {

                    }
                });
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.showWithTexts(null, content, null,  null, null);
    }

    /**
     * Confirm runs UserCenterManager.bindWechat and reports with the alipay strings. On
     * WechatBindedByOthers, a new dialog of the same kind opens with the code's description as its
     * text so the user can confirm again. Success does not refresh the account row.
     */
    private void showBindAlipayDialog(final Context context, String content) {
        final TipDialog dialog = new TipDialog(context);

        dialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserCenterManager.getInstance().bindWechat(new UserCenterManager.WechatCallback() {
                    @Override
                    public void onResult(UserCenterTypes.ResultCode code) {
                        if (code == UserCenterTypes.ResultCode.Success) {
                            showToastById(R.string.user_center_bind_alipay_success);
                        } else if (code == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                            showTokenDisabledDialog(0);
                        }  else if (code == UserCenterTypes.ResultCode.UserNotLogin) {
                            showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                        } else if (code == UserCenterTypes.ResultCode.WechatBindedByOthers) {
                            showBindAlipayDialog(context, code.getDesc());
                        }else {
                            showToastById(R.string.user_center_bind_alipay_failed);
                        }
                    }

                    @Override
                    public void onWechatReady() {

                    }
                });
            }
        });
        dialog.setCancelListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.showWithTexts(null, content, null,  null, null);
    }
}
