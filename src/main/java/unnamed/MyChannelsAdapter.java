/*
 * Adapter for the chosen-channels grid. In edit mode, a tap moves a removable channel to the end
 * of the available grid. Otherwise it records the tapped position as the fragment's result and
 * leaves the screen.
 */
package unnamed;

import android.util.Pair;
import android.view.View;

import java.util.ArrayList;

class MyChannelsAdapter extends ChannelSettingsFragment.ChannelAdapter {
    final ChannelSettingsFragment fragment;

    MyChannelsAdapter(ChannelSettingsFragment fragment, ArrayList<Pair<Long, ChannelConfig>> list,
                      int itemLayoutRes, int itemLayoutId, boolean myChannels) {
        fragment.super(list, itemLayoutRes, itemLayoutId, myChannels);
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(View view, int position) {
        if (fragment.editing) {
            // A tap on position 0 or on a channel that can't be removed does nothing in edit mode.
            if (fragment.myChannelsAdapter.isRemovable(position)) {
                Pair<Long, ChannelConfig> id = fragment.myChannelsAdapter.removeItem(position);
                fragment.availChannelsAdapter.addItem(fragment.availChannels.size(), id);
                fragment.myChannelsListView.a().requestLayout();
                fragment.availChannelsListView.a().requestLayout();
            }
        } else {
            // The fragment's onDestroyView reads this position and passes it to the channel
            // manager.
            fragment.clickedPosition = position;
            fragment.goBack();
        }
    }
}
