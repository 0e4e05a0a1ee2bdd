/*
 * Shows a wallet summary header above the last two days of reward records, with a withdraw button
 * and a retry view. loadData sends two requests at once, one for the summary and one for the
 * records; each callback stores its result and counts itself in pendingRequests, and when both are
 * in, refreshView rebuilds the list. A generation counter makes callbacks from an older load
 * return without effect, and a registered receiver reloads when a balance change event arrives
 * while attached.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.opera.android.EventDispatcher;
import com.opera.android.nightmode.NightModeListView;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WalletFragment extends ActionBarFragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.user_center_incomeview, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.setTitle("我的钱包");
        setSubtitle("");

        NightModeListView incomeList = (NightModeListView) view.findViewById(R.id.income_list);
        adapter = new IncomeAdapter(this.getActivity());
        incomeList.setAdapter(adapter);

        View btn = view.findViewById(R.id.withdraw_button);
        // Pops this fragment first, then posts an event that adds the withdraw fragment.
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalletFragment.this.popBackStack2();
                new WithdrawFragment().postAddEvent();
            }
        });

        loadFailedView = view.findViewById(R.id.load_failed_button);
        loadFailedView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewUtils.setVisibility(loadFailedView, View.GONE);
                loadData(adapter);
            }
        });

        // Fills the list with an all-zero header at once, so it is not empty while loading.
        setItems(adapter, toHeaderItem(emptySummary()), null);

        loadData(adapter);
    }

    /**
     * May run from an event while no view exists, so the loading dialog is shown only when one
     * does. Resetting resultCode and pendingRequests and bumping loadGeneration starts a fresh
     * round; callbacks carrying an older generation return at once, so a retry or event during a
     * load leaves only the newest results.
     */
    private void loadData(final IncomeAdapter adapter) {

        if(this.getView()!= null)
        {
            this.showLoadingDialog();
        }
        resultCode = UserCenterTypes.ResultCode.Success;
        pendingRequests = 0;
        final int generation = ++loadGeneration;
        final TimeBoxManager manager = TimeBoxManager.getInstance();
        manager.fetchUserId(new TimeBoxManager.ClaimCallback() {

            @Override
            public void onClaimResult(UserCenterTypes.ResultCode code, TimeBoxManager.ClaimResult summary) {
                if (generation != loadGeneration) {
                    return;
                }
                if (code != UserCenterTypes.ResultCode.Success)
                {
                    // Only failures overwrite resultCode, so one failing request fails the whole
                    // round; if both fail, the later callback's code is kept.
                    resultCode = code;
                    if(resultCode == UserCenterTypes.ResultCode.HasbeenLoginByOthers)
                    {
                        showTokenDisabledDialog(0);
                    }else if(code == UserCenterTypes.ResultCode.UserNotLogin)
                    {
                        showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                    }
                }

                // The summary is stored even on failure, but refreshView reads it only on success.
                latestSummary = summary;
                ++pendingRequests;
                // Whichever callback comes second dismisses the dialog and builds the view, so the
                // order of the two replies does not matter.
                if (pendingRequests >= 2) {
                    dismissLoadingDialog();
                    refreshView(resultCode, adapter);

                }
            }
        });
        long current = System.currentTimeMillis();
        // Two days are 1000 * 3600 * 24 * 2 = 172,800,000 ms, which fits in an int before being
        // subtracted from the long time.
        Date startDate = new Date(current - 1000*3600*24*2); //查询两天前的记录
        Date endDate = new Date(current);
        manager.fetchRecordsBetween(UserCenterTypes.TaskType.All, startDate, endDate, new TimeBoxManager.TaskListCallback() {
            @Override
            public void onTaskListResult(UserCenterTypes.ResultCode code, List<TimeBoxManager.RewardEntry> records) {
                if (generation != loadGeneration) {
                    return;
                }
                if (code != UserCenterTypes.ResultCode.Success)
                {
                    resultCode = code;
                    if(resultCode == UserCenterTypes.ResultCode.HasbeenLoginByOthers)
                    {
                        showTokenDisabledDialog(0);
                    }else if(code == UserCenterTypes.ResultCode.UserNotLogin)
                    {
                        showTokenDisabledDialog(R.string.user_center_token_overdue_content);
                    }
                }
                incomeRecords = records;
                ++pendingRequests;
                if (pendingRequests >= 2) {
                    dismissLoadingDialog();
                    refreshView(resultCode,adapter);
                }
            }
        });
    }

    /**
     * On failure the list holds only a zero header and the retry view appears; on success the
     * retry view is hidden and the header comes from latestSummary with the records below it.
     */
    private void refreshView(UserCenterTypes.ResultCode code, IncomeAdapter adapter){

        if(code != UserCenterTypes.ResultCode.Success)
        {
            setItems(adapter, toHeaderItem(emptySummary()), null);
            ViewUtils.setVisibility(loadFailedView, View.VISIBLE);
        }else
        {
            ViewUtils.setVisibility(loadFailedView,View.GONE);
            setItems(adapter, toHeaderItem(latestSummary), toListItems(incomeRecords));
        }
    }

    private View loadFailedView;
    TimeBoxManager.ClaimResult latestSummary;
    List<TimeBoxManager.RewardEntry> incomeRecords;
    IncomeAdapter adapter = null;
    private int pendingRequests;
    private int loadGeneration;
    private UserCenterTypes.ResultCode resultCode;

    /**
     * Header first, then items; either may be null and is then left out, so the adapter always
     * gets a non-null list.
     */
    private void setItems(IncomeAdapter adapter, HeaderItem header, List<IncomeItem> items) {
        final List<IncomeItem> list = new ArrayList<>();
        if (header != null) {
            list.add(header);
        }
        if (items != null) {
            list.addAll(items);
        }
        adapter.setItems(list);
    }

    private static TimeBoxManager.ClaimResult emptySummary() {
        TimeBoxManager.ClaimResult summary = new TimeBoxManager.ClaimResult();
        summary.userId = 0;
        summary.coins = 0;
        summary.totalCoins = 0;
        summary.ratio = 0;
        summary.days = 0;
        return summary;
    }

    /**
     * The header count and the first argument of HttpUtils.formatRatio come from userId, the cash
     * amount from ratio, the coin amount from totalCoins, and the tip is days followed by "=￥1",
     * e.g. days 100 gives "100=￥1".
     */
    private static HeaderItem toHeaderItem(TimeBoxManager.ClaimResult summary) {
        if (summary == null) {
            return null;
        }
        final HeaderItem header = new HeaderItem();
        header.setHeaderCount(summary.userId);
        header.setAddCnyAmount(HttpUtils.formatRatio(summary.userId, summary.days));
        header.setTodayCashAmount(summary.ratio);
        header.setTodayCoinAmount(summary.totalCoins);
        final String heraTip = "" + summary.days + "=￥1";
        header.setHeaderTip(heraTip);
        return header;
    }

    /**
     * Returns null for null input. Otherwise there is one IncomeActionItem per entry in source order,
     * always with the coin icon, and entry.icon is passed as the extra.
     */
    private static List<IncomeItem> toListItems(List<TimeBoxManager.RewardEntry> src) {
        if (src == null) {
            return null;
        }
        final List<IncomeItem> dst = new ArrayList<>();
        for (TimeBoxManager.RewardEntry entry : src) {
            final IncomeActionItem item = new IncomeActionItem();
            item.setTitle(entry.name);
            item.setSubtitle(entry.description);
            item.setAmount(String.valueOf(entry.amount));
            item.setIconRes(R.drawable.coin);
            item.setActionType(entry.type);
            item.setExtra(entry.icon);
            dst.add(item);
        }
        return dst;
    }

    /**
     * Registration lasts from onAttach to onDetach, so balance events can arrive while no view
     * exists, which is why loadData checks getView.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        EventDispatcher.register(eventReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventDispatcher.unregister(eventReceiver);
    }

    private BalanceEventReceiver eventReceiver = new BalanceEventReceiver();

    class BalanceEventReceiver {
        private BalanceEventReceiver() {}

        /**
         * Reloads only once onViewCreated has set the adapter; the event's content is not read.
         */
        @Subscribe
        public void onBalanceChanged(CodeEvent event) {
            if (adapter != null)
            {
                loadData(adapter);
            }
        }
    }
}
