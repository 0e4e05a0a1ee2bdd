/*
 * Confirmation page shown after a successful withdrawal. The constructor receives the cash amount
 * text and the account name, and onViewCreated puts them into the layout under a fixed title and
 * an empty subtitle. Its button pops this page and posts a PageEvent for the task page.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeTextView;
import com.tencent.mtt.R;

public class WithdrawSuccessFragment extends ActionBarFragment {
    private NightModeTextView accountNameView;
    private NightModeTextView applyMoneyView;
    private String applyMoney;
    private String accountName;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        return inflater.inflate(R.layout.user_center_apply_successview, container, false);
    }

    /**
     * The values wait in fields until onViewCreated, because the views do not exist at
     * construction time.
     */
    public WithdrawSuccessFragment(String money, String account) {
        applyMoney = money;
        accountName = account;
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitle("提现申请");
        setSubtitle("");
        accountNameView = (NightModeTextView) view.findViewById(R.id.account_name);
        applyMoneyView = (NightModeTextView) view.findViewById(R.id.apply_money);
        accountNameView.setText(accountName);
        applyMoneyView.setText(applyMoney);
        View upgradeButton = view.findViewById(R.id.goto_task);
        upgradeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Pops this page first, then requests the task page through EventDispatcher.
                popBackStack2();
                // 转跳任务界面
                EventDispatcher.post(new PageEvent(PageEvent.PageSource.TASK_PAGE));
            }
        });
    }

    /**
     * Both lifecycle overrides only delegate to the superclass, so whatever the base classes do on
     * attach and detach still runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
