/*
 * Asks the user to confirm giving up a reward, driven by a video-source kind that must be set
 * before show(). Callers chain setDialogKind, setTaskType and setAmount and then call show();
 * onCreate uses the kind to pick the title, and show and onClick use it to send a stats event
 * named as page position plus "_" plus action position. The cancel button starts the DIALOG_ ad
 * variant of the same source with the amount as text, while confirm only reports, except for
 * WITHDRAWAPPLY, which also posts a withdraw result and hands the reward to the reward manager.
 * Every click on either button ends in dismiss().
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

/**
 * 确认放弃奖励的弹窗
 */
public class AffirmCancelDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Read by onCreate, show and onClick. It must be set before show(), because show() also
     * creates the dialog on first use.
     */
    private RewardTags.VideoSource dialogKind;
    /**
     * Passed to the ad as text, for example 50 becomes "50". It is never shown in this dialog.
     */
    private int amount;
    /**
     * Only read on the WITHDRAWAPPLY confirm path.
     */
    private RewardManager.TaskType taskType;
    private TextView titleView;

    public AffirmCancelDialog(Context context) {
        super(context, R.style.transparent_dialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.affirm_cancel_dialog);
        // The back key and outside taps can't close it, so the three buttons are the only ways
        // out.
        setCancelable(false);

        titleView = (TextView) findViewById(com.pw.R.id.title);
        // The close button only dismisses. It sends no stats event and starts no ad.
        findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.confirm).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);

        // Kinds outside the five listed in updateTitle keep the layout's default title text.
        updateTitle(dialogKind);
        RewardManager.getInstance().loadAd((FrameLayout) findViewById(R.id.ad_container), "usercenter_mainview_ad");
    }

    @Override
    public void show() {
        // Calling super.show() first means onCreate has run and the base class has registered its
        // bus listener before the display event is reported.
        super.show();

        // Each of the five kinds reports its own Abandon page with the ShowTime action.
        // WITHDRAWAPPLY and any other kind report nothing on display.
        switch (dialogKind) {
            case BOX:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.BoxAbandon.position() + "_" + RewardTags.ActionTime.ShowTime.position()));
                break;
            case CHECKIN:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.CheckinAbandon.position() + "_" + RewardTags.ActionTime.ShowTime.position()));
                break;
            case READ_ARTICLE:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.ReadAbandon.position() + "_" + RewardTags.ActionTime.ShowTime.position()));
                break;
            case TASK_VIDEO_PAGE:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.TaskVideoAbandon.position() + "_" + RewardTags.ActionTime.ShowTime.position()));
                break;
            case REGISTER:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.RegisterAbandon.position() + "_" + RewardTags.ActionTime.ShowTime.position()));
                break;
        }
    }

    private void updateTitle(RewardTags.VideoSource videoSource) {
        switch (videoSource) {
            case BOX:
            case CHECKIN:
            case READ_ARTICLE:
            case TASK_VIDEO_PAGE:
                // All four doubling kinds share one string. Resources are read through the main
                // activity rather than this dialog's context.
                titleView.setText(SystemUtil.getMainActivity().getResources().getString(R.string.affirm_cancel_dialog_double));
                break;
            case REGISTER:
                titleView.setText(SystemUtil.getMainActivity().getResources().getString(R.string.affirm_cancel_dialog_coin));
                break;
        }
    }

    public AffirmCancelDialog setDialogKind(RewardTags.VideoSource videoSource) {
        this.dialogKind = videoSource;
        return this;
    }

    public AffirmCancelDialog setTaskType(RewardManager.TaskType taskType) {
        this.taskType = taskType;
        return this;
    }

    public AffirmCancelDialog setAmount(int amount) {
        this.amount = amount;
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.cancel) {
            // Each rewarding kind is mapped to its DIALOG_ counterpart before the ad starts.
            // REGISTER only reports, and WITHDRAWAPPLY passes its own kind with no amount.
            switch (dialogKind) {
                case BOX:
                    AdManager.getInstance().showAd(RewardTags.VideoSource.DIALOG_BOX, null, String.valueOf(amount));
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.BoxAbandon.position() + "_" + RewardTags.ActionTime.Cancel.position()));
                    break;
                case CHECKIN:
                    AdManager.getInstance().showAd(RewardTags.VideoSource.DIALOG_CHECKIN, null, String.valueOf(amount));
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.CheckinAbandon.position() + "_" + RewardTags.ActionTime.Cancel.position()));
                    break;
                case READ_ARTICLE:
                    AdManager.getInstance().showAd(RewardTags.VideoSource.DIALOG_READ_ARTICLE, null, String.valueOf(amount));
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.ReadAbandon.position() + "_" + RewardTags.ActionTime.Cancel.position()));
                    break;
                case TASK_VIDEO_PAGE:
                    AdManager.getInstance().showAd(RewardTags.VideoSource.DIALOG_TASK_VIDEO, null, String.valueOf(amount));
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.TaskVideoAbandon.position() + "_" + RewardTags.ActionTime.Cancel.position()));
                    break;
                case REGISTER:
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.RegisterAbandon.position() + "_" + RewardTags.ActionTime.Cancel.position()));
                    break;
                case WITHDRAWAPPLY:
                    AdManager.getInstance().showAd(dialogKind, null, null);
                    break;
            }
        } else if (id == R.id.confirm) {
            // Confirm only sends the Confirm stats event for the five reward kinds. Only
            // WITHDRAWAPPLY takes any further action.
            switch (dialogKind) {
                case BOX:
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.BoxAbandon.position() + "_" + RewardTags.ActionTime.Confirm.position()));
                    break;
                case CHECKIN:
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.CheckinAbandon.position() + "_" + RewardTags.ActionTime.Confirm.position()));
                    break;
                case READ_ARTICLE:
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.ReadAbandon.position() + "_" + RewardTags.ActionTime.Confirm.position()));
                    break;
                case TASK_VIDEO_PAGE:
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.TaskVideoAbandon.position() + "_" + RewardTags.ActionTime.Confirm.position()));
                    break;
                case REGISTER:
                    DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.RegisterAbandon.position() + "_" + RewardTags.ActionTime.Confirm.position()));
                    break;
                case WITHDRAWAPPLY:
                    // Posts a success withdraw event with no details, then passes the current
                    // reward to handleResult with false, the same flag CommentAwardDialog's
                    // countdown uses on timeout.
                    EventDispatcher.post(new WithdrawResultEvent(true, null, null, null, 0));
                    RewardManager.getInstance().handleResult(taskType, RewardManager.getInstance().getReward(), false);
                    break;
            }
        }

        // Both buttons fall through to here, and dismissing also unregisters BaseDialog's bus
        // listener.
        dismiss();
    }
}
