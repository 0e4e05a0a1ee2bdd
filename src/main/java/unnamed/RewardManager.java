/*
 * Singleton that drives the popup reward flow. requestTask asks PopupTaskApi for a pending task,
 * keeps the server's type string and reward, and maps the type to a TaskType for the caller.
 * handleResult then turns the user's choice into an action: a check-in, a guide dialog, a reward
 * dialog or a route to the task page. Check-in and task replies share one handling of login
 * failures through showTokenDialog. That method reuses a single ConfirmDialog, and both of its
 * buttons log the user out and open the login page. loadAd attaches a scene's ad pool to a
 * container.
 */
package unnamed;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class RewardManager {

    public enum TaskType {
        TASK,
        CHECKIN,
        RED_RAIN,
        LOTTERY_PHONE;

        /**
         * Each constant reads its own string resource through the main activity, so this needs
         * that activity to exist when called.
         */
        public String getDesc() {
            String desc = "";
            switch (this) {
                case TASK:
                    desc = SystemUtil.getMainActivity().getResources().getString(R.string.commentaward_dialog_todo_task);
                    break;
                case CHECKIN:
                    desc = SystemUtil.getMainActivity().getResources().getString(R.string.commentaward_dialog_checkin);
                    break;
                case RED_RAIN:
                    desc = SystemUtil.getMainActivity().getResources().getString(R.string.commentaward_dialog_red_rain);
                    break;
                case LOTTERY_PHONE:
                    desc = SystemUtil.getMainActivity().getResources().getString(R.string.commentaward_dialog_lottery_phone);
                    break;
            }
            return desc;
        }
    }

    /**
     * Created eagerly at class load; the private constructor keeps this the only instance.
     */
    private static final RewardManager INSTANCE = new RewardManager();
    /**
     * Raw type string from the last successful popup-task reply, such as "redpackrain"; replies
     * that fail leave it unchanged.
     */
    private String taskType;
    private int reward;
    private final String tokenParam = "?token=";
    /**
     * Created lazily by showTokenDialog and then reused, so at most one token dialog is ever on
     * screen.
     */
    private ConfirmDialog tokenDialog = null;

    private RewardManager() {

    }

    public static RewardManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns "" both before any successful reply and when the server sent an empty type, so
     * callers never receive null.
     */
    public String getTaskType() {
        if (TextUtils.isEmpty(taskType)) {
            return "";
        }
        return taskType;
    }

    /**
     * If callback is null, the whole reply is ignored, including the login dialogs and error
     * toasts below.
     */
    public void requestTask(final TaskCallback callback) {
        PopupTaskApi.requestPopupTask(new PopupTaskApi.PopupTaskCallback() {
            @Override
            public void onResult(UserCenterTypes.ResultCode code, String type, int reward) {
                if (null != callback) {
                    // Every reply that is not a success, and any success with an empty type,
                    // reports TASK to the caller.
                    TaskType taskType = TaskType.TASK;
                    if (code == UserCenterTypes.ResultCode.Success) {
                        // The stored fields are updated before the type is mapped, so getTaskType
                        // and getReward already hold the new values when the callback runs.
                        RewardManager.this.reward = reward;
                        RewardManager.this.taskType = type;
                        if (!TextUtils.isEmpty(type)) {
                            switch (type) {
                                case "redpackrain":
                                    taskType = TaskType.RED_RAIN;
                                    break;
                                case "drawphone":
                                    taskType = TaskType.LOTTERY_PHONE;
                                    break;
                                case "checkin":
                                    taskType = TaskType.CHECKIN;
                                    break;
                                // Any unrecognised type string, e.g. "read", is treated as a plain
                                // task.
                                default:
                                    taskType = TaskType.TASK;
                                    break;
                            }
                        }
                    } else if (code == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                        // Resource id 0 selects the default "token disabled" text in
                        // showTokenDialog.
                        showTokenDialog(0);
                    } else if (code == UserCenterTypes.ResultCode.UserNotLogin) {
                        showTokenDialog(R.string.user_center_token_overdue_content);
                    } else {
                        Toast.makeText(SystemUtil.getAppContext(), code.getDesc(), Toast.LENGTH_SHORT).show();
                    }
                    // On failure, the reward from the reply is still passed on, even though the
                    // stored reward is left unchanged.
                    callback.onResult(taskType, reward);
                }
            }
        });
    }

    public int getReward() {
        return reward;
    }

    public void checkIn() {
        TimeBoxManager.getInstance().performCheckin(new TimeBoxManager.CheckinCallback() {
            @Override
            public void onCheckinResult(UserCenterTypes.ResultCode rc, int coin) {
                // A successful check-in with 0 coins shows nothing; only a positive coin amount
                // opens the reward dialog.
                if (rc == UserCenterTypes.ResultCode.Success) {
                    if (rc == UserCenterTypes.ResultCode.Success && coin > 0) {
                        CommentAwardDialog commentAwardDialog = new CommentAwardDialog(SystemUtil.getMainActivity()); // 签到有奖励,弹窗显示奖励
                        commentAwardDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialogInterface.dismiss();
                            }
                        });
                        commentAwardDialog.setCoinAmount(coin);
                        commentAwardDialog.setTitle("签到奖励");
                        commentAwardDialog.setDialogKind(RewardTags.VideoSource.CHECKIN);
                        commentAwardDialog.show();
                    }
                } else if (rc == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                    showTokenDialog(0);
                } else if (rc == UserCenterTypes.ResultCode.UserNotLogin) {
                    showTokenDialog(R.string.user_center_token_overdue_content);
                } else if (rc == UserCenterTypes.ResultCode.HasCheckin) {
                    Toast.makeText(SystemUtil.getAppContext(), SystemUtil.getMainActivity().getString(R.string.user_center_checkined), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * A strResource of 0 means the default message; any other value is used as a string resource
     * id for the content.
     */
    public void showTokenDialog(int strResource) {
        if (tokenDialog == null) {
            tokenDialog = new ConfirmDialog(SystemUtil.getMainActivity());
        } else {
            // If the dialog is already visible, the call returns at once and the text being shown
            // is not replaced by the new message.
            if (tokenDialog.isShowing()) {
                return;
            }
        }
        // Listeners are set again on every show; confirm and cancel both log out and post the
        // login fragment, so the user cannot dismiss the prompt and stay logged in.
        tokenDialog.setConfirmListener(new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirmed() {
                UserCenterManager.getInstance().logout();
                new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.CAN_RETURN_HOME_PAGE).postAddEvent();
            }
        });
        tokenDialog.setCancelListener(new ConfirmDialog.CancelListener() {
            @Override
            public void onCancelled() {
                UserCenterManager.getInstance().logout();
                new UserCenterLoginFragment(UserCenterLoginFragment.EntrySource.CAN_RETURN_HOME_PAGE).postAddEvent();
            }
        });
        String content = strResource == 0 ? SystemUtil.getAppContext().getString(R.string.user_center_token_disabled_content) : SystemUtil.getAppContext().getString(strResource);
        String positive = SystemUtil.getAppContext().getString(R.string.user_center_token_disabled_btn);
        String negative = SystemUtil.getAppContext().getString(R.string.user_center_cancel);
        tokenDialog.setContent(content);
        tokenDialog.setConfirmText(positive);
        tokenDialog.setCancelText(negative);
        tokenDialog.show();
    }

    /**
     * isDouble picks between two tables of actions. When true, the user accepted the offer and the
     * task's own action runs. When false, a guide or reward dialog is shown instead. finalReward
     * is read only for CHECKIN when isDouble is false.
     */
    public void handleResult(TaskType taskType, int finalReward, boolean isDouble) {
        if (isDouble) {
            switch (taskType) {
                case CHECKIN:
                    checkIn();
                    break;
                // RED_RAIN and LOTTERY_PHONE have no break, so they post a TokenChangedEvent
                // carrying the stored type string and then go on into TASK, which routes to the
                // task page.
                case RED_RAIN:
                case LOTTERY_PHONE:
                    EventDispatcher.post(new TokenChangedEvent(RewardManager.getInstance().getTaskType()));
                case TASK:
                    EventDispatcher.post(new PageRoute(PageRoute.Page.TASK_PAGE));
                    break;
                default:
                    EventDispatcher.post(new PageRoute(PageRoute.Page.TASK_PAGE));
                    break;
            }
        } else {
            switch (taskType) {
                case CHECKIN:
                    // A reward of 0 or less shows no dialog at all.
                    if (finalReward > 0) {
                        CheckinRewardDialog checkinRewardDialog = new CheckinRewardDialog(SystemUtil.getMainActivity());
                        checkinRewardDialog.setReward(finalReward).show();
                    }
                    break;
                case RED_RAIN:
                    new GuideTaskDialog(SystemUtil.getMainActivity()).setGameType(TaskType.RED_RAIN).show();
                    break;
                case LOTTERY_PHONE:
                    new GuideTaskDialog(SystemUtil.getMainActivity()).setGameType(TaskType.LOTTERY_PHONE).show();
                    break;
                case TASK:
                // TASK, and any other value, routes straight to the task page.
                default:
                    EventDispatcher.post(new PageRoute(PageRoute.Page.TASK_PAGE));
                    break;
            }
        }
    }

    /**
     * Receives the mapped task type together with the reward from the server reply.
     */
    public interface TaskCallback {
        void onResult(TaskType taskType, int reward);
    }

    /**
     * A scene with no loader loads nothing. Each loaded ad clears the container first, even when
     * the source is null. A refresh leaves the container as it was.
     */
    public void loadAd(final FrameLayout container, String scene) {
        AdPool adLoader = AdPoolManager.get(scene);
        if (adLoader == null) {
            return;
        }
        // The listener captures container, so later pool results for this scene are written into
        // the container passed in this call.
        adLoader.setCallback(new AdPool.AdListener() {
            @Override
            public void onLoaded(AdObject adSource) {
                container.removeAllViews();
                if (adSource != null) {
                    container.addView(adSource.getAdView());
                }
            }

            @Override
            public void onRefreshed() {

            }
        });
    }
}
