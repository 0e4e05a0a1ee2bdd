/*
 * Screen for arranging news channels in two grids: the channels already chosen and the other known
 * channels. initViews fills the first grid from the channel manager's current channels, and the
 * second from every configured id that is not already chosen. Taps move entries between the grids
 * through the two adapter subclasses. The edit toggle switches the chosen grid into a mode that
 * shows delete buttons, and tab events reapply the span count that follows orientation. When the
 * view is destroyed, the channel manager receives the new order if it differs from the original,
 * together with any tapped position, and then every reference is cleared.
 */
package unnamed;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.newsflow.channelmanager.ChannelManager;
import com.tencent.mtt.R;
import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelSettingsFragment extends BaseFragment implements View.OnClickListener, DragListView.a, DragListView.b {
    /**
     * Each pair holds the hash code of a channel id, used as the adapter's item id, and the
     * channel's config.
     */
    ArrayList<Pair<Long, ChannelConfig>> myChannels;
    ArrayList<Pair<Long, ChannelConfig>> availChannels;
    DragListView myChannelsListView;
    ChannelAdapter myChannelsAdapter;
    DragListView availChannelsListView;
    ChannelAdapter availChannelsAdapter;
    private Button editButton;
    private View editHint;
    /**
     * While true, the chosen grid shows delete buttons, and a tap removes a channel instead of
     * selecting it.
     */
    boolean editing;
    int clickedPosition; // our result
    private ChannelManager channelManager;
    /**
     * Snapshot of the chosen channels in their order at start; hasChannelsChanged compares against
     * it by id.
     */
    private List<ChannelConfig> originalChannels;

    /**
     * On each tab event this listener reapplies the span count (3 in portrait, 5 otherwise) to the
     * layout managers of both grids. It is registered in onCreateView and unregistered in
     * onDestroyView.
     */
    private final Object eventListener = new Object() {
        @Subscribe
        public void onTabEvent(TabEvent event) {
            int spanCount = getSpanCount();
            ((GridLayoutManager) myChannelsListView.a().getLayoutManager()).setSpanCount(spanCount);
            ((GridLayoutManager) availChannelsListView.a().getLayoutManager()).setSpanCount(spanCount);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.news_channel_settings_view, container, false);

        View titleBar = view.findViewById(R.id.back);
        titleBar.setOnClickListener(this);

        initViews(view);

        EventDispatcher.register(eventListener);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventDispatcher.unregister(eventListener);

        // There are three cases. If the order or membership changed, the full list is sent along
        // with clickedPosition. If nothing changed but a channel was tapped, null is sent with
        // that position. If neither happened, nothing is sent.
        if (hasChannelsChanged()) {
            List<ChannelConfig> channelConfigs = new ArrayList<>(myChannels.size());
            for (Pair<Long, ChannelConfig> c : myChannels) {
                channelConfigs.add(c.second);
            }
            channelManager.updateChannels(channelConfigs, clickedPosition);
        } else if (clickedPosition >= 0) {
            channelManager.updateChannels(null, clickedPosition);
        }

        // clear
        editButton = null;
        editHint = null;
        myChannels = null;
        availChannels = null;
        myChannelsListView = null;
        myChannelsAdapter = null;
        availChannelsListView = null;
        availChannelsAdapter = null;
        editing = false;
        channelManager = null;
        originalChannels = null;
    }

    /**
     * Sizes are compared first and ids after, position by position. A pure reorder therefore
     * counts as a change: [a, b] against [b, a] returns true at index 0.
     */
    private boolean hasChannelsChanged() {
        if (originalChannels.size() != myChannels.size()) {
            return true;
        }
        for (int i = 0; i < myChannels.size(); i++) {
            if (!TextUtils.equals(myChannels.get(i).second.id, originalChannels.get(i).id)) {
                return true;
            }
        }
        return false;
    }

    private int getSpanCount() {
        return DeviceInfoUtils.isPortrait(SystemUtil.getContext()) ? 3 : 5;
    }

    private void initViews(View view) {
        channelManager = ChannelManager.getInstance();
        // A value of -1 means no channel was tapped; onDestroyView reports a position only when it
        // is 0 or more.
        clickedPosition = -1;
        Set<String> myChannelsIds = new HashSet<>();
        originalChannels = new ArrayList<>();

        myChannels = new ArrayList<>();
        for (ChannelContract channel : channelManager.getChannels()) {
            ChannelConfig config = channel.getConfig();
            // The hash of the id becomes the item id. getItemId returns it, and view holders use
            // it to find their current position after items move.
            myChannels.add(new Pair<Long, ChannelConfig>((long) config.id.hashCode(), config));
            originalChannels.add(config);
            myChannelsIds.add(config.id);
        }
        myChannelsListView = (DragListView) view.findViewById(R.id.my_channels_list_view);
        myChannelsAdapter = new MyChannelsAdapter(this, myChannels, R.layout.news_channel_item,
                R.id.item_layout, true);
        int spanCount = getSpanCount();
        myChannelsListView.a(new MeasuringGridLayoutManager(view.getContext(), spanCount));
        myChannelsListView.a(myChannelsAdapter, true);
        myChannelsListView.b(true);
        myChannelsListView.c(false);
        myChannelsListView.d(false);
        myChannelsListView.e(false);
        myChannelsListView.a().setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        myChannelsListView.a((DragListView.b) this);
        myChannelsListView.a((DragListView.a) this);

        editButton = (Button) view.findViewById(R.id.edit);
        editButton.setOnClickListener(this);
        editHint = view.findViewById(R.id.edit_hint);

        availChannels = new ArrayList<>();
        Map<String, ChannelConfig> configMap = channelManager.getChannelConfigs();
        // Only configured ids missing from the chosen list are listed here, in the map's key
        // iteration order.
        for (String id : configMap.keySet()) {
            if (!myChannelsIds.contains(id)) {
                ChannelConfig config = configMap.get(id);
                availChannels.add(new Pair<Long, ChannelConfig>((long) config.id.hashCode(), config));
            }
        }
        availChannelsListView = (DragListView) view.findViewById(R.id.avail_channels_list_view);
        availChannelsAdapter = new AvailChannelsAdapter(this, availChannels, R.layout.news_channel_item,
                R.id.item_layout, false);
        availChannelsListView.a(new MeasuringGridLayoutManager(view.getContext(), spanCount));
        availChannelsListView.a(availChannelsAdapter, true);
        availChannelsListView.e(false);
        availChannelsListView.a(false);
        availChannelsListView.a().setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
    }

    private void setEditMode(boolean editing) {
        // Returns early when the mode is unchanged, so a long press during editing does not rebind
        // the grid again.
        if (editing == this.editing) {
            return;
        }
        this.editing = editing;

        if (this.editing) {
            editButton.setText(R.string.news_done);
            myChannelsAdapter.setEditing(true);
            // A full rebind is needed because each bound item's delete button and text color
            // depend on editing.
            myChannelsAdapter.notifyDataSetChanged();
        } else {
            editButton.setText(R.string.news_edit);
            myChannelsAdapter.setEditing(false);
            myChannelsAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void a(int startIndex) {
        if (!this.editing) {
            setEditMode(true);
        }
        myChannelsListView.startActionMode(new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    @Override
    public void a(int type, float offsetX, float offsetY) {

    }

    @Override
    public void onClick(View view) {
        // If pending fragment transactions had to be run, the click is dropped.
        if (getActivity().getSupportFragmentManager().executePendingTransactions()) {
            return;
        }
        int id = view.getId();
        if (id == R.id.back) {
            goBack();
        } else if (id == R.id.edit) {
            setEditMode(!editing);
        }
    }

    final void goBack() {
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public boolean b(int position) {
        if (position == 0) {
            return false;
        }
        return true;
    }

    @Override
    public boolean c(int position) {
        if (position == 0) {
            return false;
        }
        return true;
    }

    @Override
    public void a(int fromPosition, int toPosition) {

    }

    /**
     * Base adapter for both grids. Subclasses override onItemClick. Because it is an inner class,
     * it is built through fragment.super(...), and it reads the fragment's editing flag and
     * resources during binding.
     */
    class ChannelAdapter extends DraggableItemAdapter<Pair<Long, ChannelConfig>, ChannelAdapter.ChannelViewHolder> {
        private int itemLayoutRes;
        private int itemLayoutId;
        private boolean isMyChannels;

        public ChannelAdapter(ArrayList<Pair<Long, ChannelConfig>> list, int layoutResId, int itemId,
                              boolean myChannels) {
            super(true);
            itemLayoutRes = layoutResId;
            itemLayoutId = itemId;
            // Stable ids come from the first value of each pair, which is the hash of the channel
            // id.
            setHasStableIds(true);
            setItemList(list);
            isMyChannels = myChannels;
        }

        @Override
        public ChannelViewHolder onCreateViewHolder(ViewGroup container, int viewType) {
            View view = LayoutInflater.from(container.getContext()).inflate(itemLayoutRes, container, false);
            return new ChannelViewHolder(view);
        }

        /**
         * Position 0 is checked first, so the channel in that slot is never removable, whatever
         * its id.
         */
        public boolean isRemovable(int position) {
            if (position == 0) {
                return false;
            }
            String id = itemList.get(position).second.id;
            // suggestion and meitu(beauty) are not removable
            return !("tuijian".equals(id) || "meitu".equals(id));
        }

        @Override
        public void onBindViewHolder(ChannelViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            String title = itemList.get(position).second.title;
            String id = itemList.get(position).second.id;
            // In the available grid, titles get a plus prefix, so "Sports" is shown as "+ Sports".
            holder.titleView.setText(isMyChannels ? title : "+ " + title);
            // The holder is stored as the tag so that onItemClicked can get it back from the
            // clicked view.
            holder.itemView.setTag(holder);
            holder.channelId = itemList.get(position).first;
            // The fixed-item color applies only to position 0 of the chosen grid during editing.
            int color = editing && isMyChannels && position == 0 ?
                    R.color.news_channel_fixed_item_text_color : R.color.news_channel_item_text_color;
            holder.titleView.setTextColor(getResources().getColorStateList(color));

            // The delete button is shown only when all three hold: this is the chosen grid,
            // editing is on, and the position is removable.
            if (!isMyChannels || !editing || !isRemovable(position)) {
                holder.itemView.findViewById(R.id.delete_button).setVisibility(View.GONE);
            } else {
                holder.itemView.findViewById(R.id.delete_button).setVisibility(View.VISIBLE);
            }
        }

        @Override
        public long getItemId(int position) {
            return itemList.get(position).first;
        }

        /**
         * Does nothing in the base class; each grid's subclass supplies the behaviour.
         */
        public void onItemClick(View view, int position) {
        }

        public class ChannelViewHolder extends ViewHolder {
            public long channelId;
            public TextView titleView;

            public ChannelViewHolder(View itemView) {
                super(itemView, itemLayoutId);
                titleView = (TextView) itemView.findViewById(com.pw.R.id.text);
            }

            @Override
            public void onItemClicked(View view) {
                // The position is looked up from the bound channel id rather than the adapter
                // position. The range check drops a click whose id no longer maps to a valid
                // index.
                ChannelViewHolder holder = (ChannelViewHolder) view.getTag();
                int index = ChannelAdapter.this.getPositionForItemId(holder.channelId);
                if (index >= 0 && index < ChannelAdapter.this.getItemCount()) {
                    ChannelAdapter.this.onItemClick(view, index);
                }
            }
        }
    }
}
