/*
 * Transparent dialog announcing a new-user reward. setRewardAmount must be called before the
 * dialog is first shown, because onCreate reads the amount only once, when it builds the view.
 * Tapping the invite button posts a click event, dismisses the dialog and asks the reward manager
 * to show the check-in reward.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.tencent.mtt.R;

public class NewUserRewardDialog extends Dialog {

    private int rewardAmount;

    public NewUserRewardDialog(Context context) {
        super(context, R.style.transparent_dialog);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_dialog_newuser_reward);

        // A zero or negative amount leaves the layout's default text in place.
        if (rewardAmount > 0) {
            ((TextView) findViewById(com.pw.R.id.content))
                    .setText(getContext().getString(R.string.user_center_newuser_reward_amount,
                            String.valueOf(rewardAmount)));
        }

        findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventDispatcher.post(new RewardDialogClickedEvent());
                dismiss();
                AdRewardManager.getInstance().showReward(AdRewardManager.RewardType.CHECKIN);
            }
        });
    }

    public NewUserRewardDialog setRewardAmount(int amount) {
        rewardAmount = amount;
        return this;
    }
}
