/*
 * Binds a list of saved-page entries to SavedPageItemView rows, reusing recycled rows and
 * rebinding each one through setData. An inner handler is registered with EventDispatcher on
 * construction. On a SavedPageChangedEvent it swaps the backing list for the root folder's
 * sub-entries and asks the list to redraw.
 */
package com.opera.android.savedpages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.android.EventDispatcher;
import com.opera.android.R;

import java.util.List;

import unnamed.Subscribe;

public class SavedPageAdapter extends BaseAdapter {

    /**
     * Backing list for every adapter query. It starts as the constructor argument, but after any
     * change event it always holds the root folder's sub-entries.
     */
    private List<SavedPageEntry> mSubEntries;

    public SavedPageAdapter(List<SavedPageEntry> entries) {
        EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);
        mSubEntries = entries;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SavedPageItemView itemView = (SavedPageItemView) convertView;

        // A null convertView means there is no recycled row to reuse, so a new row is inflated
        // without attaching it to the parent.
        if (itemView == null)
            itemView = (SavedPageItemView) LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.savedpage_item_view, parent, false);

        SavedPageEntry child = (SavedPageEntry) getItem(position);
        itemView.setData(child);
        setItemBackgroundByIndex(itemView, position);

        return itemView;
    }

    private void setItemBackgroundByIndex(View view, int position) {
        // Every row gets the same bordered background, whatever its position.
        view.setBackgroundResource(R.drawable.bookmark_item_with_borders_bg);
    }

    @Override
    public int getCount() {
        return mSubEntries.size();
    }

    @Override
    public Object getItem(int position) {
        return mSubEntries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the entry's hashCode, so it follows the entry object rather than its
        // position in the list.
        return getItem(position).hashCode();
    }

    class EventHandler {

        private EventHandler() {}

        @Subscribe
        public void dataSetChanged(SavedPageChangedEvent event) {
            // Refetches from the manager's root folder instead of mutating the old list, then
            // notifies so getCount and getView see the new entries.
            mSubEntries = SavedPageManager.getInstance().getRootFolder().getSubEntries();
            notifyDataSetChanged();
        }

    }

}
