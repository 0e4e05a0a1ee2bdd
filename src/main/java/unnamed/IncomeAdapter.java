/*
 * Backs an income list with a copy of a list of IncomeItem models. getView picks the layout from
 * each item's view type, then one of three helpers inflates that layout when no recycled view is
 * given, casts it to its custom view class and copies the item's getters into it. Each row type is
 * recycled only into rows of the same type, because getItemViewType returns the item's own type
 * value.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.android.motivationusercenter.ui.IncomePage.IncomeItemHeaderView;
import com.opera.android.motivationusercenter.ui.IncomePage.IncomeItemView;
import com.opera.android.motivationusercenter.ui.detailpage.DetailItemView;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter with three row layouts, chosen by IncomeItem.getViewType: 0 HeaderItem, 1
 * IncomeActionItem, 2 DetailItem.
 */
public class IncomeAdapter extends BaseAdapter {
    private List<IncomeItem> items = new ArrayList<>();
    private Context context;

    public IncomeAdapter(Context context) {
        this.context = context;
    }

    /**
     * Copies the given elements into the adapter's own list, so later changes to the caller's list
     * are not seen until setItems runs again.
     */
    public void setItems(List<IncomeItem> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // Must exceed every getViewType value (0, 1 and 2), since the list keeps one recycle bin
        // per type and expects types from 0 to this count minus 1.
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A type outside 0 to 2 matches no case, so the given convertView, possibly null, is
        // returned unchanged.
        switch (getItemViewType(position)) {
            case 0:
                // The helpers get a null parent, so inflate returns the layout's root view itself,
                // not attached to the list.
                convertView = getHeaderView(position, convertView, null);
                break;
            case 1:
                convertView = getIncomeView(position, convertView, null);
                break;
            case 2:
                convertView = getDetailView(position, convertView, null);
                break;
        }
        return convertView;
    }

    private View getDetailView(int position, View convertView, ViewGroup parent) {
        DetailItemView detailView;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.user_center_detail_item_view, parent);
        }
        // The cast requires the detail layout's root to be a DetailItemView; a recycled view fits
        // because the list only hands back views from the same type bin.
        detailView = (DetailItemView) convertView;
        detailView.setDetail(items.get(position).getTitle());
        detailView.setTime(items.get(position).getSubtitle());
        detailView.setNum(items.get(position).getAmount());
        detailView.setResult(items.get(position).getExtra());
        detailView.setItemLogo(items.get(position).getActionType());
        return detailView;
    }

    private View getHeaderView(int position, View convertView, ViewGroup parent) {
        IncomeItemHeaderView incomeItemHeaderView;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.user_center_item_header, parent);
        }
        incomeItemHeaderView = (IncomeItemHeaderView) convertView;
        IncomeItem item = items.get(position);
        incomeItemHeaderView.setHeaderCount(item.getHeaderCount());
        incomeItemHeaderView.setAddCnyAmount(context.getString(R.string.user_center_add_cny_prefix, item.getAddCnyAmount()));
        incomeItemHeaderView.setTodayCashAmount(context.getString(R.string.user_center_today_cash_amount, item.getTodayCashAmount()));
        incomeItemHeaderView.setTodayCoinAmount(context.getString(R.string.user_center_today_cash_amount, item.getTodayCoinAmount()));
        incomeItemHeaderView.setHeaderTip(item.getHeaderTip());
        return incomeItemHeaderView;
    }

    private View getIncomeView(int position, View convertView, ViewGroup parent) {
        IncomeItemView incomeItemView;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.user_center_item_view, parent);
        }
        incomeItemView = (IncomeItemView) convertView;
        // actionType must be set on every IncomeActionItem; the switch below throws on null.
        UserCenterTypes.TaskType itemType = items.get(position).getActionType();
        incomeItemView.setTitle(items.get(position).getTitle());
        incomeItemView.setTime(items.get(position).getSubtitle());
        incomeItemView.setCoinNum(items.get(position).getAmount());
        incomeItemView.setCoinLogo(items.get(position).getIconRes());
        incomeItemView.setItemLogo(itemType);
        switch (itemType) {
            case Invite:
            case SendRedPackage:
            case Withdraw:
            // These types show the item's extra as account status. Every bind sets the visibility
            // either way, since a recycled row may still show the status of an earlier item.
            case Flow:
                incomeItemView.setAccountStatusVisibility(View.VISIBLE);
                incomeItemView.setAccountStatus(items.get(position).getExtra());
                break;
            default:
                incomeItemView.setAccountStatusVisibility(View.GONE);
                break;
        }
        return incomeItemView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }
}
