/*
 * Shows a coin or text reward and, depending on the video-source kind, offers a task button, an
 * award button or a countdown that closes the dialog by itself. Callers set title, coin amount,
 * award text, kind and game id before show(); onCreate fills the views and then asks the reward
 * manager for a task type, whose callback configures the buttons through setupByKind. Award clicks
 * start the DIALOG_ ad for the base kinds or hand the reward to the reward manager for the DIALOG_
 * kinds. Closing with the X cancels the countdown and, for five base kinds, opens
 * AffirmCancelDialog with the same kind, task type and amount.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

import java.lang.ref.WeakReference;

/**
 * 获得金币奖励的弹窗
 */
public class CommentAwardDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Drives every switch here. It must be set before show(), since onCreate and show both read
     * it.
     */
    private RewardTags.VideoSource dialogKind;
    /**
     * Zero or more shows the coin tip; a negative value leaves the tip at its layout visibility.
     * If it is never set, the default 0 is shown as "0".
     */
    private int coinAmount;
    private String title;
    private String award;
    /**
     * Filled by the requestTask callback, so it is null until that answers. CoinCountdownTimer
     * keeps its own copy from the moment it is built.
     */
    private RewardManager.TaskType taskType;
    /**
     * Only created for the DIALOG_ kinds, TABPAGE_VIDEO_COIN and EXTRA_GET_COIN, and null
     * otherwise, hence the null checks before cancelling.
     */
    private CoinCountdownTimer countdown;
    private TextView taskButton;
    private TextView awardButton;
    private ViewGroup tipView;
    private ViewGroup coinTip;
    /**
     * Only read for WEBVIEWGAME, both to pick the display stats tag and as the ad argument.
     */
    private String gameId;
    /**
     * Set by the X button so that a task callback arriving after closing does not set up buttons.
     */
    private boolean closed;

    public CommentAwardDialog(Context context) {
        super(context, R.style.transparent_dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_ui_dialog_comment_award);
        setCancelable(false);

        coinTip = (ViewGroup) findViewById(R.id.coin_tip);
        if (coinAmount >= 0) {
            TextView coinText = (TextView) findViewById(R.id.coin_amount);
            coinTip.setVisibility(View.VISIBLE);
            coinText.setText(String.valueOf(coinAmount));
        }

        if (!TextUtils.isEmpty(title)) {
            TextView titleTextView = (TextView) findViewById(com.pw.R.id.title);
            titleTextView.setText(title);
        }

        // 有奖励文字时显示奖励文字，隐藏金币数
        if (!TextUtils.isEmpty(award)) {
            TextView awardText = (TextView) findViewById(R.id.award);
            awardText.setVisibility(View.VISIBLE);
            // This runs after the coin block, so a non-empty award always hides the coin count
            // even when an amount was set.
            coinTip.setVisibility(View.GONE);
            awardText.setText(award);
        }

        taskButton = (TextView) findViewById(R.id.tv_task);
        awardButton = (TextView) findViewById(R.id.tv_get_award);
        tipView = (ViewGroup) findViewById(R.id.tip);

        // 取得任务类型后再设置按钮
        subscribeTaskUpdates();

        // Listeners are attached at once, but the buttons keep their layout visibility until the
        // callback runs setupByKind.
        taskButton.setOnClickListener(this);
        awardButton.setOnClickListener(this);

        findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marked before dismissing so that a late task callback skips setupByKind.
                closed = true;
                dismiss();

                // Cancelling stops onFinish from dismissing again and calling handleResult after
                // the user has closed the dialog.
                if (countdown != null) {
                    countdown.cancelTimer();
                }

                // EXTRA_GET_COIN posts this same success withdraw event whether the dialog is
                // closed, claimed or timed out.
                if (dialogKind == RewardTags.VideoSource.EXTRA_GET_COIN) {
                    EventDispatcher.post(new WithdrawResultEvent(true, null, null, null, 0));
                }

                // 可翻倍领取的奖励在关闭时需再次确认是否放弃
                if (dialogKind == RewardTags.VideoSource.REGISTER ||
                        dialogKind == RewardTags.VideoSource.BOX ||
                        dialogKind == RewardTags.VideoSource.CHECKIN ||
                        dialogKind == RewardTags.VideoSource.READ_ARTICLE ||
                        dialogKind == RewardTags.VideoSource.TASK_VIDEO_PAGE) {
                    // The confirmation dialog gets the amount and task type as they stand now; its
                    // cancel button can still start the DIALOG_ ad for the same amount.
                    AffirmCancelDialog affirmCancelDialog = new AffirmCancelDialog(SystemUtil.getMainActivity());
                    affirmCancelDialog.setDialogKind(dialogKind).setTaskType(taskType).setAmount(coinAmount).show();
                }
            }
        });

        RewardManager.getInstance().loadAd((FrameLayout) findViewById(R.id.ad_container), "usercenter_mainview_ad");
    }

    @Override
    public void show() {
        // Calling super.show() first creates the views and registers the bus listener before the
        // display event is reported.
        super.show();

        // Each kind maps to its own page tag with the Display action; kinds not listed report
        // nothing.
        switch (dialogKind) {
            case TASK_VIDEO_PAGE:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.TaskVideoCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case DIALOG_TASK_VIDEO:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.DoubleTaskVideoCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case READ_ARTICLE:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.ReadCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case DIALOG_READ_ARTICLE:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.DoubleReadCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case CHECKIN:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.CheckCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case DIALOG_CHECKIN:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.DoubleCheckCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case BOX:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.BoxCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case DIALOG_BOX:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.DoubleBoxCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case REGISTER:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.RegisterExtraCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case TABPAGE_VIDEO_COIN:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.TabVideoCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case EXTRA_GET_COIN:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.WithdrawSucCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                break;
            case WEBVIEWGAME:
                // gameId is compared with the two game action ids, and any other id reports
                // nothing.
                if (this.gameId.equals(WebGame.ActionType.RedRain)) {
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.RedrainCoinDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                } else if (this.gameId.equals(WebGame.ActionType.LotteryPhone)) {
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.LotteryphoneDialog.position() + "_" + RewardTags.ActionTime.Display.position()));
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // Every branch dismisses first. Base kinds start the DIALOG_ ad with the coin amount as
        // text, and the DIALOG_ kinds plus TABPAGE_VIDEO_COIN and EXTRA_GET_COIN hand the reward
        // to handleResult with true.
        if (id == R.id.tv_get_award) {
            dismiss();

            switch (dialogKind) {
                case TASK_VIDEO_PAGE:
                    AdManager.getInstance().showAd(RewardTags.VideoSource.DIALOG_TASK_VIDEO, null, String.valueOf(coinAmount));
                    break;
                case DIALOG_TASK_VIDEO:
                case DIALOG_READ_ARTICLE:
                case DIALOG_CHECKIN:
                case DIALOG_BOX:
                case TABPAGE_VIDEO_COIN:
                case EXTRA_GET_COIN:
                    // Stopped so that onFinish cannot later call handleResult a second time with
                    // false.
                    if (countdown != null) {
                        countdown.cancelTimer();
                    }
                    RewardManager.getInstance().handleResult(taskType, RewardManager.getInstance().getReward(), true);
                    if (dialogKind == RewardTags.VideoSource.EXTRA_GET_COIN) {
                        EventDispatcher.post(new WithdrawResultEvent(true, null, null, null, 0));
                    }
                    break;
                case READ_ARTICLE:
                    AdManager.getInstance().showAd(RewardTags.VideoSource.DIALOG_READ_ARTICLE, null, String.valueOf(coinAmount));
                    break;
                case CHECKIN:
                    AdManager.getInstance().showAd(RewardTags.VideoSource.DIALOG_CHECKIN, null, String.valueOf(coinAmount));
                    break;
                case BOX:
                    AdManager.getInstance().showAd(RewardTags.VideoSource.DIALOG_BOX, null, String.valueOf(coinAmount));
                    break;
                case WEBVIEWGAME:
                    // The game id travels as the ad's extra argument; a null or empty id starts
                    // nothing, though the dialog is already dismissed.
                    if (!TextUtils.isEmpty(this.gameId)) {
                        AdManager.getInstance().showAd(RewardTags.VideoSource.WEBVIEWGAME, this.gameId, null);
                    }
                    break;
            }
        } else if (id == R.id.tv_task) {
            // Base kinds, TABPAGE_VIDEO_COIN and WEBVIEWGAME pass the reward with true; REGISTER
            // instead posts the add event through a new WithdrawFragment. Other kinds only
            // dismiss.
            dismiss();
            switch (dialogKind) {
                case TASK_VIDEO_PAGE:
                case READ_ARTICLE:
                case CHECKIN:
                case BOX:
                case TABPAGE_VIDEO_COIN:
                case WEBVIEWGAME:
                    RewardManager.getInstance().handleResult(taskType, RewardManager.getInstance().getReward(), true);
                    break;
                case REGISTER:
                    new WithdrawFragment().postAddEvent();
                    break;
            }
        }
    }

    /**
     * 按弹窗类型设置按钮的显示与文字
     */
    private void setupByKind(RewardManager.TaskType taskType) {
        // Only called from the task callback, so the task type is known by then. Kinds not listed
        // leave the buttons as the layout has them.
        switch (dialogKind) {
            case TASK_VIDEO_PAGE:
            case READ_ARTICLE:
            case CHECKIN:
            case BOX:
                // The task button shows the task's description and the award button the doubling
                // label; the tip view is hidden by setButtons.
                setButtons(taskType.getDesc(), SystemUtil.getMainActivity().getResources().getString(R.string.commentaward_dialog_double_coin));
                break;
            case DIALOG_TASK_VIDEO:
            case DIALOG_READ_ARTICLE:
            case DIALOG_CHECKIN:
            case DIALOG_BOX:
            case TABPAGE_VIDEO_COIN:
            case EXTRA_GET_COIN:
                // Only the award button is shown here. A 5000 ms timer with 1000 ms ticks counts
                // down on that button and then runs onFinish.
                awardButton.setVisibility(View.VISIBLE);
                countdown = new CoinCountdownTimer(awardButton, 5000, 1000, taskType);
                countdown.start();
                break;
            case REGISTER:
                taskButton.setVisibility(View.VISIBLE);
                taskButton.setText(SystemUtil.getMainActivity().getResources().getString(R.string.commentaward_dialog_withdraw));
                break;
            case WEBVIEWGAME:
                setButtons(taskType.getDesc(), SystemUtil.getMainActivity().getResources().getString(R.string.commentaward_dialog_play_again));
                break;
        }
    }

    /**
     * An empty string keeps that button's layout text rather than blanking it. The tip view is
     * hidden whenever both buttons are shown this way.
     */
    private void setButtons(String taskStr, String awardStr) {
        taskButton.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(taskStr)) {
            taskButton.setText(taskStr);
        }

        awardButton.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(awardStr)) {
            awardButton.setText(awardStr);
        }

        tipView.setVisibility(View.GONE);
    }

    /**
     * The amount argument of the callback is ignored. The task type is stored even after closing,
     * but buttons are only configured while the X has not been pressed.
     */
    private void subscribeTaskUpdates() {
        RewardManager.getInstance().requestTask(new RewardManager.TaskCallback() {
            @Override
            public void onResult(RewardManager.TaskType taskType, int amount) {
                CommentAwardDialog.this.taskType = taskType;
                if (closed) {
                    return;
                }
                setupByKind(CommentAwardDialog.this.taskType);
            }
        });
    }

    /**
     * This overloads Dialog.setTitle(CharSequence) for String arguments, so it only stores the
     * text, which onCreate applies to the title view instead of the window title.
     */
    public CommentAwardDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Only read in onCreate, so changing it after the first show() leaves the displayed count
     * unchanged.
     */
    public CommentAwardDialog setCoinAmount(int coinAmount) {
        this.coinAmount = coinAmount;
        return this;
    }

    /**
     * A non-empty award replaces the coin count in onCreate. It has to be set before the first
     * show().
     */
    public CommentAwardDialog setAward(String award) {
        this.award = award;
        return this;
    }

    public CommentAwardDialog setDialogKind(RewardTags.VideoSource videoSource) {
        this.dialogKind = videoSource;
        return this;
    }

    public CommentAwardDialog setGameId(String gameId) {
        this.gameId = gameId;
        return this;
    }

    /**
     * 在按钮上显示倒计时，结束后关闭弹窗并处理任务
     */
    class CoinCountdownTimer extends CountDownTimer {

        /**
         * A weak reference so the timer does not keep the button alive; onFinish checks it for
         * null.
         */
        private WeakReference<TextView> viewRef;
        private RewardManager.TaskType taskType;

        /**
         * The task type is copied here, so a later change to the dialog's field does not reach
         * this timer.
         */
        public CoinCountdownTimer(TextView textView, long millisInFuture, long interval, RewardManager.TaskType taskType) {
            super(millisInFuture, interval);
            this.viewRef = new WeakReference<>(textView);
            this.taskType = taskType;
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Without a task type the button text is left alone. Otherwise it formats the
            // description with whole seconds left by integer division, for example 3999 ms shows
            // 3.
            if (taskType != null) {
                viewRef.get().setText(SystemUtil.getMainActivity().getResources()
                        .getString(R.string.commentaward_dialog_countdown, taskType.getDesc(), millisUntilFinished / 1000));
            }
        }

        @Override
        public void onFinish() {
            // If the button is gone, the timer stops without dismissing or handling the result.
            if (viewRef.get() == null) {
                cancelTimer();
                return;
            }

            if (dialogKind == RewardTags.VideoSource.EXTRA_GET_COIN) {
                EventDispatcher.post(new WithdrawResultEvent(true, null, null, null, 0));
            }
            // A timeout dismisses and passes the reward with false, unlike the award button's
            // true.
            dismiss();
            RewardManager.getInstance().handleResult(taskType, RewardManager.getInstance().getReward(), false);
        }

        /**
         * Gives the outer dialog one name to stop the timer from the close and award paths.
         */
        public void cancelTimer() {
            cancel();
        }
    }
}
