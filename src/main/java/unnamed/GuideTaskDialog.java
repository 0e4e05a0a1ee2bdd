/*
 * Invites the user to a game task, styled by a game type that must be set with setGameType before
 * show(). onCreate picks the background and prompt text for RED_RAIN or LOTTERY_PHONE, and show
 * reports a display stats event for that type. The prompt button hands the type to the reward
 * manager and reports a click. Both the prompt and the close button end in closeAndRemember, which
 * stores the current time in settings.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

/**
 * 引导用户去做游戏任务的弹窗
 */
public class GuideTaskDialog extends BaseDialog implements View.OnClickListener {
    /**
     * Used for the prompt strings, while the background drawables are loaded from the app context
     * instead.
     */
    private Context context;
    // 游戏类型
    private RewardManager.TaskType gameType;
    // 弹窗根布局
    private ViewGroup rootLayout;
    // 任务描述
    private TextView todoTaskView;

    public GuideTaskDialog(Context context) {
        super(context, R.style.transparent_dialog);

        this.context = context;
    }

    @Override
    public void show() {
        super.show();
        // Only the two game types report a display event; any other type shows silently.
        switch (gameType) {
            case RED_RAIN:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.RedrainDialog.position()));
                break;
            case LOTTERY_PHONE:
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.LotteryphoneDialog.position()));
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main_ui_dialog_guide_task);
        setCancelable(false);

        rootLayout = (ViewGroup) findViewById(R.id.view_layout);
        todoTaskView = (TextView) findViewById(R.id.todo_task);

        findViewById(R.id.todo_task).setOnClickListener(this);
        findViewById(R.id.close_dialog).setOnClickListener(this);

        // Task types other than RED_RAIN and LOTTERY_PHONE keep the layout's default background
        // and text.
        applyGameBackground(gameType);

        RewardManager.getInstance().loadAd((FrameLayout)findViewById(R.id.ad_container), "usercenter_mainview_ad");
    }

    private void applyGameBackground(RewardManager.TaskType taskType) {
        switch (taskType) {
            case RED_RAIN:
                rootLayout.setBackground(ContextCompat.getDrawable(SystemUtil.getAppContext(), R.drawable.red_rain_dialog_bg));
                todoTaskView.setText(context.getResources().getString(R.string.guide_task_red_rain));
                break;
            case LOTTERY_PHONE:
                rootLayout.setBackground(ContextCompat.getDrawable(SystemUtil.getAppContext(), R.drawable.lottery_phone_dialog_bg));
                todoTaskView.setText(context.getResources().getString(R.string.guide_task_lottery_phone));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        if (id == R.id.close_dialog) {
            closeAndRemember();
        } else if (id == R.id.todo_task) {
            // The game type goes to handleResult with amount 0 and true, before the click stats
            // are sent.
            RewardManager.getInstance().handleResult(gameType, 0, true);
            if (gameType == RewardManager.TaskType.LOTTERY_PHONE) {
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.LotteryphoneDialog.position() + "_" + RewardTags.ActionTime.Click.position()));
            }
            if (gameType == RewardManager.TaskType.RED_RAIN) {
                DrarinoStatsReporter.report(new StatsEvent(RewardTags.PageTag.RedrainDialog.position() + "_" + RewardTags.ActionTime.Click.position()));
            }
            // Taking the task stamps the time just as closing does, so either exit is recorded.
            closeAndRemember();
        }
    }

    // 关闭弹窗并记录关闭时间
    private void closeAndRemember() {
        dismiss();
        // Stored as milliseconds since the epoch, right after dismissing.
        SettingsManager.getInstance().setGuideTaskDialogTime(System.currentTimeMillis());
    }

    public GuideTaskDialog setGameType(RewardManager.TaskType taskType) {
        this.gameType = taskType;
        return this;
    }
}
