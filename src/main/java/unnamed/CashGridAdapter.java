/*
 * Grid adapter for cash options that keeps one selected position and draws it as activated. It
 * copies the given options into its own list, and setItems and setSelectedIndex replace that state
 * and redraw. While binding rows, getView may move selectedIndex past disabled options, so
 * getSelectedItem reflects what has been drawn, not only what was last set.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.android.nightmode.NightModeTextView;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.List;

public class CashGridAdapter extends BaseAdapter {
    private List<CashOption> items = new ArrayList<>();
    private Context context;
    /**
     * Index into items; getView can move it forward, and with an empty list getSelectedItem throws
     * because get(0) has no element.
     */
    private int selectedIndex = 0;
    /**
     * Becomes true once an enabled option is bound as selected; from then on getView stops moving
     * the selection over disabled options.
     */
    private boolean hasEnabledSelection = false;

    public CashGridAdapter(Context context, List<CashOption> items) {
        this.context = context;
        this.items.clear();
        this.items.addAll(items);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        notifyDataSetChanged();
    }

    public Object getSelectedItem(){
        return getItem(selectedIndex);
    }

    public void setItems(List<CashOption> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row that was disabled carries the disabled text colors set below, which the
        // enabled branch never resets, so an enabled option gets a freshly inflated row instead.
        if (convertView == null || (!convertView.isEnabled() && items.get(position).isEnabled())) {
            convertView = LayoutInflater.from(context).inflate(R.layout.user_center_grid_content, parent, false);
            holder = new ViewHolder();
            holder.cashUnitView = (NightModeTextView) convertView.findViewById(R.id.cash_unit);
            holder.coinUnitView = (NightModeTextView) convertView.findViewById(R.id.coin_unit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.cashUnitView.setText(items.get(position).getCashUnit());
        holder.coinUnitView.setText(items.get(position).getCoinUnit());
        if (items.get(position).isEnabled()) {
            // Rows are reused, so enabled and activated are set on every bind; the isEnabled check
            // above depends on this flag matching the last option bound to the row.
            convertView.setEnabled(true);
            if (selectedIndex == position) {
                convertView.setActivated(true);
                hasEnabledSelection = true;
            } else {
                convertView.setActivated(false);
            }
        } else {
            convertView.setEnabled(false);
            convertView.setFocusable(true);
            holder.cashUnitView.setTextColor(convertView.getResources().getColor(R.color.ecchange_item_cash_unit));
            holder.coinUnitView.setTextColor(convertView.getResources().getColor(R.color.ecchange_item_coin_unit));
            // While no enabled option has been drawn as selected, a disabled selection moves to
            // the next position. Rows bound in order walk it forward; with disabled 0 and 1 and
            // enabled 2, it goes 0 to 1 to 2. If every option is disabled, it ends at the last
            // option.
            if (!hasEnabledSelection && selectedIndex == position && position < items.size() - 1) {
                selectedIndex++;
            }
        }
        return convertView;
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

    class ViewHolder {
        NightModeTextView cashUnitView;
        NightModeTextView coinUnitView;
    }
}
