/*
 * Adapter for the grid of channels not yet chosen. A tap moves the channel from this grid into the
 * chosen grid held by the same fragment, then asks both grids to lay out again.
 */
package unnamed;

import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

class AvailChannelsAdapter extends ChannelSettingsFragment.ChannelAdapter {
    final ChannelSettingsFragment fragment;

    AvailChannelsAdapter(ChannelSettingsFragment fragment, ArrayList<Pair<Long, ChannelConfig>> list,
                         int itemLayoutRes, int itemLayoutId, boolean myChannels) {
        fragment.super(list, itemLayoutRes, itemLayoutId, myChannels);
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View view, int position) {
        Pair<Long, ChannelConfig> id = fragment.availChannelsAdapter.removeItem(position);
        // The index is the current size of myChannels, so the moved channel goes after the ones
        // already chosen.
        fragment.myChannelsAdapter.addItem(fragment.myChannels.size(), id);
        fragment.myChannelsListView.a().requestLayout();
        fragment.availChannelsListView.a().requestLayout();
    }
}
