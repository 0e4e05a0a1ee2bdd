/*
 * Turns the end of a rewarded video into the coin action that matches where the video was
 * launched. Callers store request context with setParams and then call handleAction. That context
 * lives in the singleton's fields and is read by submitTask and the final reward report, so it
 * must stay unchanged between the two calls. Depending on the source, handleAction asks CoinApi to
 * double or grant coins and shows a dialog, starts a withdrawal that posts its outcome as an
 * event, submits a video task, or claims a draw-prize count. reportAdShow separately sends a stats
 * event named from the source and slot.
 */
package unnamed;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import unnamed.ApiClient.ActionType;
import unnamed.CoinApi.ResultCode;
import unnamed.RewardTags.VideoPosition;
import unnamed.RewardTags.VideoSource;

public class CoinRewardManager {

    /**
     * Context from the last setParams call, shared by every later handleAction until replaced.
     * extra is also passed to reportVideoReward after each action.
     */
    private String sourceTag;
    private String channel;
    private int slotIndex;
    private String extra;

    private static final CoinRewardManager INSTANCE = new CoinRewardManager();

    private CoinRewardManager() {
    }

    public static CoinRewardManager getInstance() {
        return INSTANCE;
    }

    /**
     * The string arguments mean different things per source. For the four dialog sources
     * coinAmount is parsed as the base coins, is skipped when null, and throws
     * NumberFormatException if it is not numeric. For WITHDRAW, videoPosition and coinAmount
     * become withdraw's two arguments. Sources without their own case parse videoPosition as a
     * draw-prize position. reportVideoReward runs after every branch, including ones that did
     * nothing.
     */
    public void handleAction(VideoSource listener, String videoPosition, String coinAmount) {
        switch (listener) {
            case DIALOG_BOX:
                if (coinAmount != null) {
                    doubleCoin(UserCenterTypes.TaskType.TimeBox.value(), Integer.parseInt(coinAmount), VideoSource.DIALOG_BOX);
                }
                break;
            case DIALOG_CHECKIN:
                if (coinAmount != null) {
                    doubleCoin(UserCenterTypes.TaskType.Sign.value(), Integer.parseInt(coinAmount), VideoSource.DIALOG_CHECKIN);
                }
                break;
            case DIALOG_READ_ARTICLE:
                if (coinAmount != null) {
                    doubleCoin(UserCenterTypes.TaskType.ReadNews.value(), Integer.parseInt(coinAmount), VideoSource.DIALOG_READ_ARTICLE);
                }
                break;
            case DIALOG_TASK_VIDEO:
                if (coinAmount != null) {
                    doubleCoin(UserCenterTypes.TaskType.VideAd.value(), Integer.parseInt(coinAmount), VideoSource.DIALOG_TASK_VIDEO);
                }
                break;
            case REGISTER:
                // A base amount of 0 is sent. The dialog shows the amount returned in the
                // callback, not this argument.
                doubleCoin(ActionType.ExtraCoin.value(), 0, VideoSource.REGISTER);
                break;
            // WITHDRAWAPPLY shares this branch and is passed on as EXTRA_GET_COIN, so its dialog
            // uses the extra-coin title.
            case WITHDRAWAPPLY:
            case EXTRA_GET_COIN:
                doubleCoin(ActionType.ExtraCoin.value(), 0, VideoSource.EXTRA_GET_COIN);
                break;
            case WITHDRAW:
                withdraw(videoPosition, coinAmount);
                break;
            case TASK_VIDEO_PAGE:
                submitTask(UserCenterTypes.TaskType.VideAd.value(), VideoSource.TASK_VIDEO_PAGE);
                break;
            case TABPAGE_VIDEO_COIN:
                submitTask(ActionType.ShortVideo.value(), VideoSource.TABPAGE_VIDEO_COIN);
                break;
            default:
                if (!TextUtils.isEmpty(videoPosition)) {
                    CoinRewardManager.this.claimDrawPrize(Integer.parseInt(videoPosition));
                }
                break;
        }
        AdSdk.getInstance().reportVideoReward(extra);
    }

    /**
     * Returns the singleton so setParams(...).handleAction(...) can be chained. Nothing is reset
     * afterwards, so a caller that skips setParams gets the previous caller's values.
     */
    public CoinRewardManager setParams(String sourceTag, String channel, int slotIndex, String extra) {
        this.sourceTag = sourceTag;
        this.channel = channel;
        this.slotIndex = slotIndex;
        this.extra = extra;
        return INSTANCE;
    }

    /**
     * Builds a new dialog on the main activity for each reward. The source is handed to the dialog
     * as its kind.
     */
    private void showRewardDialog(int coinAmount, String title, VideoSource VideoSource) {
        CommentAwardDialog dialog = new CommentAwardDialog(SystemUtil.getMainActivity());
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        dialog.setCoinAmount(coinAmount);
        dialog.setTitle(title);
        dialog.setDialogKind(VideoSource);
        dialog.show();
    }

    /**
     * The second argument to AdSdk.withdraw is always 1. The result maps to one of four tips:
     * success, operation amount limit, today's count limit, or a generic failure for any other
     * code. The outcome is posted as a WithdrawResultEvent rather than shown here.
     */
    private void withdraw(String withdrawAccount, String withdrawPhoneNumber) {
        AdSdk.getInstance().withdraw(withdrawAccount, 1, new AdSdk.WithdrawCallback() {

            @Override
            public void onResult(UserCenterTypes.ResultCode result, String redbagId, int assetAmount) {
                String tips = result == UserCenterTypes.ResultCode.Success ? SystemUtil.getMainActivity().getString(R.string.user_center_withdraw_success_tips) :
                        result == UserCenterTypes.ResultCode.HasReachOpWithdrawAmountLimit ?
                                SystemUtil.getMainActivity().getString(R.string.user_center_has_reach_op_withdraw_amount_limit) : result == UserCenterTypes.ResultCode.HasReachTodayWithdrawCountLimit ?
                        SystemUtil.getMainActivity().getString(R.string.user_center_has_reach_withdraw_count_limit) :
                        SystemUtil.getMainActivity().getString(R.string.user_center_withdraw_failed_tips);
                EventDispatcher.post(new WithdrawResultEvent(false, result, tips, redbagId, assetAmount));
            }
        });
    }

    /**
     * Sends all the stored setParams context with the action type, so its data comes from the most
     * recent setParams call.
     */
    private void submitTask(int actionType, VideoSource VideoSource) {
        AdSdk.getInstance().submitVideoTask(actionType, sourceTag, channel, slotIndex, extra, VideoSource);
    }

    /**
     * On success a dialog shows the server-returned amount, with the extra-coin title for
     * EXTRA_GET_COIN and REGISTER and the double-coin title for every other source.
     * HasLoginByOthers logs the user out and then shows that result's own description. Any other
     * failure shows one fixed message whatever the actual code.
     */
    private void doubleCoin(int type, final int coinAmount, final VideoSource VideoSource) {
        CoinApi.doubleCoin(type, coinAmount, new CoinApi.ResultCallback() {

            @Override
            public void onResult(ResultCode result, int coinAmount) {
                if (result == ResultCode.Success) {
                    if ((VideoSource == VideoSource.EXTRA_GET_COIN
                            || VideoSource == VideoSource.REGISTER)) {
                        showRewardDialog(coinAmount, SystemUtil
                                .getMainActivity().getString(R.string.commentaward_dialog_extra_coin),
                                VideoSource);
                    } else {
                        showRewardDialog(coinAmount, SystemUtil.getMainActivity().getString(R.string.commentaward_dialog_double_coin), VideoSource);
                    }
                } else if (result == ResultCode.HasLoginByOthers) {
                    UserCenterManager.getInstance().logout();
                    showToast(result.getDesc());
                } else {
                    showToast("当日次数已用完");
                }
            }
        });
    }

    /**
     * Success posts a TokenChangedEvent carrying null. Failures are handled as in doubleCoin:
     * logout for HasLoginByOthers, otherwise the same fixed message.
     */
    private void claimDrawPrize(final int videoPosition) {
        CoinApi.earnDrawPrizeCount(videoPosition, new CoinApi.ResultCallback() {

            @Override
            public void onResult(ResultCode result, int coinAmount) {
                if (result == ResultCode.Success) {
                    EventDispatcher.post(new TokenChangedEvent(null));
                } else if (result == ResultCode.HasLoginByOthers) {
                    UserCenterManager.getInstance().logout();
                    showToast(result.getDesc());
                } else {
                    showToast("当日次数已用完");
                }
            }
        });
    }

    /**
     * Toasts are attached to the main activity, so that activity must exist when a callback fires.
     */
    private void showToast(String msg) {
        new MessageToast(SystemUtil.getMainActivity(), msg).show();
    }

    /**
     * The event name is the source's VideoPosition code, an underscore, then slotId. For example,
     * DIALOG_BOX with slotId "3" reports the BoxDoubleVideo position followed by "_3".
     */
    protected void reportAdShow(String actionType, VideoSource VideoSource, String slotId) {
        switch (VideoSource) {
            case DIALOG_BOX:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.BoxDoubleVideo.position() + "_" + slotId));
                break;
            case DIALOG_CHECKIN:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.CheckinDoubleVideo.position() + "_" + slotId));
                break;
            case DIALOG_READ_ARTICLE:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.ReadDoubleVideo.position() + "_" + slotId));
                break;
            case DIALOG_TASK_VIDEO:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.TaskDoubleVideo.position() + "_" + slotId));
                break;
            case REGISTER:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.RegisterVideo.position() + "_" + slotId));
                break;
            case EXTRA_GET_COIN:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.WithdrawSucVideo.position() + "_" + slotId));
                break;
            case WITHDRAW:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.SureWithdrawVideo.position() + "_" + slotId));
                break;
            case TASK_VIDEO_PAGE:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.TaskVideo.position() + "_" + slotId));
                break;
            case TABPAGE_VIDEO_COIN:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.TabVideo.position() + "_" + slotId));
                break;
            case GAME:
                DrarinoStatsReporter.report(new StatsEvent(VideoPosition.LittleGameVideo.position() + "_" + slotId));
                break;
            // Sources without their own case, such as WITHDRAWAPPLY, land here. actionType is then
            // compared with the RedRain and LotteryPhone codes, and any other value reports
            // nothing. A null actionType throws at this point.
            default:
                if (actionType.equals(String.valueOf(ActionType.RedRain.value()))) {
                    DrarinoStatsReporter.report(new StatsEvent(VideoPosition.RedrainVideo.position() + "_" + slotId));
                    break;
                }
                if (actionType.equals(String.valueOf(ActionType.LotteryPhone.value()))) {
                    DrarinoStatsReporter.report(new StatsEvent(VideoPosition.LotteryphoneVideo.position() + "_" + slotId));
                }
                break;
        }
    }
}
