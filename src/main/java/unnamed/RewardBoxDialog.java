/*
 * Transparent dialog for a reward box. The amount must be set through setRewardAmount before the
 * first show, because onCreate reads it only once. A positive amount makes the content line
 * visible with formatted text. The button posts a click event, asks the reward manager for the box
 * reward and then dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.tencent.mtt.R;

public class RewardBoxDialog extends Dialog {

    private int rewardAmount;

    public RewardBoxDialog(Context context) {
        super(context, R.style.transparent_dialog);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_dialog_reward_box);

        // Only a positive amount reveals the content view, so zero or a negative value leaves it
        // in its layout state.
        if (rewardAmount > 0) {
            TextView amountView = (TextView) findViewById(com.pw.R.id.content);
            amountView.setVisibility(View.VISIBLE);
            amountView.setText(getContext().getString(R.string.user_center_reward_box_amount,
                    String.valueOf(rewardAmount)));
        }

        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventDispatcher.post(new RewardDialogClickedEvent());
                // The reward is requested before dismiss is called, the reverse of the order in
                // the new-user dialog.
                AdRewardManager.getInstance().showReward(AdRewardManager.RewardType.BOX);
                dismiss();
            }
        });

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.ad_container);
        initAdContainer(frameLayout);

    }

    private void initAdContainer(FrameLayout adContainer) {
    }

    public RewardBoxDialog setRewardAmount(int amount) {
        rewardAmount = amount;
        return this;
    }
}
