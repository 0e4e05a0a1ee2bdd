/*
 * Shows today's reward records in a list, leaving out withdrawals, flow entries and red-package
 * sends. onViewCreated binds the list to an IncomeAdapter and calls loadData, whose callback
 * either fills the adapter and shows the list or hides it and shows a retry view that calls
 * loadData again; login errors also open a token dialog.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.nightmode.NightModeListView;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TodayIncomeFragment extends ActionBarFragment {
    private View loadFailedView;
    private NightModeListView incomeList;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_center_today_incomeview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.setTitle(getString(R.string.user_center_today_income));
        setSubtitle("");

        incomeList = (NightModeListView) view.findViewById(R.id.today_income_list);
        final IncomeAdapter adapter = new IncomeAdapter(view.getContext());
        incomeList.setAdapter(adapter);
        loadFailedView = view.findViewById(R.id.load_failed_button);
        // The retry view hides itself before reloading, and a second failure shows it again from
        // the callback.
        loadFailedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.setVisibility(loadFailedView, View.GONE);
                loadData(adapter);
            }
        });

        loadData(adapter);
    }

    /**
     * Queries one day by passing today as both start and end date; the loading dialog shown here
     * is dismissed first in the callback, whatever the result code.
     */
    private void loadData(final IncomeAdapter adapter) {
        Date today = new Date();
        showLoadingDialog();
        final TimeBoxManager manager = TimeBoxManager.getInstance();
        manager.fetchRecordsBetween(UserCenterTypes.TaskType.All, today, today, new TimeBoxManager.TaskListCallback() {
            @Override
            public void onTaskListResult(UserCenterTypes.ResultCode code, List<TimeBoxManager.RewardEntry> entries) {
                dismissLoadingDialog();
                if (code == UserCenterTypes.ResultCode.Success) {
                    adapter.setItems(filterItems(entries));
                    ViewUtils.setVisibility(incomeList,View.VISIBLE);
                    ViewUtils.setVisibility(loadFailedView,View.GONE);
                } else {
                    ViewUtils.setVisibility(incomeList,View.GONE);
                    ViewUtils.setVisibility(loadFailedView,View.VISIBLE);
                    // A login taken over elsewhere opens the token dialog with 0, an expired login
                    // with the overdue message; any other failure shows only the retry view.
                    if(code == UserCenterTypes.ResultCode.HasbeenLoginByOthers)
                    {
                        showTokenDisabledDialog(0);
                    }else if(code == UserCenterTypes.ResultCode.UserNotLogin)
                    {
                        showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                    }
                }
            }
        });
    }

    /**
     * Returns an empty list, never null, for null input. Entries of the three excluded types are
     * skipped; each other entry becomes an action item with the coin icon, its name, description,
     * type and amount as decimal text, in source order.
     */
    private static List<IncomeItem> filterItems(List<TimeBoxManager.RewardEntry> src) {
        final List<IncomeItem> dst = new ArrayList<>();
        if (src != null) {
            for (TimeBoxManager.RewardEntry entry : src) {
                if (entry.type ==UserCenterTypes.TaskType.Withdraw
                    ||entry.type ==UserCenterTypes.TaskType.Flow
                    ||entry.type ==UserCenterTypes.TaskType.SendRedPackage)
                {
                    continue;
                }

                final IncomeActionItem item = new IncomeActionItem();
                item.setTitle(entry.name);
                item.setSubtitle(entry.description);
                item.setAmount(String.valueOf(entry.amount));
                item.setIconRes(R.drawable.coin);
                item.setActionType(entry.type);
                dst.add(item);
            }
        
        }

        return dst;
    }
}
