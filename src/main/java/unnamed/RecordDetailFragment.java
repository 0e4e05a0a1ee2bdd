/*
 * Screen that lists a user's reward records of one task type, with the kind string as its title.
 * When the view is created, it attaches an income adapter to the list and starts a load.
 * loadRecords shows a loading dialog and asks the time-box manager for records of the query type
 * between a fixed earliest date and now. The callback then converts the entries into display
 * items. A failed result hides the list and shows a retry button; tapping it hides the button and
 * runs the same load again with the same adapter.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.nightmode.NightModeListView;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecordDetailFragment extends ActionBarFragment {

    private NightModeListView recordList;
    private NightModeLinearLayout emptyView;
    private String recordKind;
    private View loadFailedButton;
    private UserCenterTypes.TaskType queryType;

    /**
     * kind becomes the title in onViewCreated, and type is passed to every fetch.
     */
    public RecordDetailFragment(String kind, UserCenterTypes.TaskType type) {
        recordKind = kind;
        queryType = type;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_center_detail_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.setTitle(recordKind);
        recordList = (NightModeListView)view.findViewById(R.id.detail_list);
        emptyView = (NightModeLinearLayout) view.findViewById(R.id.without_decord);
        // A single adapter serves the first load and every retry, so each success hands its items
        // to the same list.
        final IncomeAdapter adapter = new IncomeAdapter(getActivity());
        recordList.setAdapter(adapter);
        loadFailedButton = view.findViewById(R.id.load_failed_button);
        loadFailedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.setVisibility(loadFailedButton, View.GONE);
                loadRecords(adapter);
            }
        });

        loadRecords(adapter);
    }

    private void loadRecords(final IncomeAdapter adapter) {
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        // Parsing with a ParsePosition returns null instead of throwing when the text does not
        // match; the end of the range is the current time taken above.
        final Date earliestDate = dateFormat.parse("2019-1-1", new ParsePosition(0));
        showLoadingDialog();
        TimeBoxManager.getInstance().fetchRecordsBetween(queryType, earliestDate, currentDate, new TimeBoxManager.TaskListCallback() {
            @Override
            public void onTaskListResult(UserCenterTypes.ResultCode result, List<TimeBoxManager.RewardEntry> rewards) {
                // The loading dialog is dismissed before any branch, so it closes on success and
                // on failure alike.
                dismissLoadingDialog();
                if (result == UserCenterTypes.ResultCode.Success) {
                    // A null list counts as no records and shows the empty view; an empty but
                    // non-null list goes through the normal path.
                    if (null == rewards) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    else {
                        emptyView.setVisibility(View.GONE);
                        adapter.setItems(convertRecords(rewards));
                        ViewUtils.setVisibility(recordList, View.VISIBLE);
                        ViewUtils.setVisibility(loadFailedButton, View.GONE);
                    }
                } else {
                    ViewUtils.setVisibility(recordList, View.GONE);
                    ViewUtils.setVisibility(loadFailedButton, View.VISIBLE);
                    // Two session errors also open the token dialog, with 0 for the first case and
                    // the overdue-content string id for the second; any other failure shows only
                    // the retry button.
                    if (result == UserCenterTypes.ResultCode.HasbeenLoginByOthers) {
                        showTokenDisabledDialog(0);
                    } else if (result == UserCenterTypes.ResultCode.UserNotLogin) {
                        showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                    }
                }
            }
        });
    }

    private List<IncomeItem> convertRecords(List<TimeBoxManager.RewardEntry> rewards) {
        List<IncomeItem> items = new ArrayList<IncomeItem>();
        if (null == rewards) {
            return items;
        }
        for (TimeBoxManager.RewardEntry reward : rewards) {
            DetailItem item = new DetailItem();
            item.setTitle(reward.name);
            item.setSubtitle(reward.description);
            String amount = "";
            // The amount text depends on the entry type. Withdraw divides total by 100 and appends
            // a fixed suffix, so a total of 250 becomes 2.5 plus the suffix. Flow appends M to
            // progress, Invite appends a fixed suffix to amount, and any other type shows amount
            // alone.
            switch (reward.type) {
                case Withdraw:
                    amount = String.valueOf((float)reward.total/100.0) + "\u5143";
                    break;

                case Flow:
                    amount = String.valueOf(reward.progress) + "M";
                    break;

                case Invite:
                    amount = String.valueOf(reward.amount) + "\u91d1\u5e01";
                    break;

                default:
                    amount = String.valueOf(reward.amount);
                    break;
            }
            item.setAmount(amount);
            item.setExtra(reward.icon);
            item.setActionType(reward.type);
            items.add(item);
        }
        return items;
    }
}
