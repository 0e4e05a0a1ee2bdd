package com.opera.android.bookmarks;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.android.EventDispatcher;

import java.util.List;

/**
 * Rows of BookmarkItemView for the entries of the folder that the bookmark manager shows. The
 * entries are read again from the current folder whenever the bookmarks change.
 */
class BookmarkAdapter extends BaseAdapter {
    private List entries;

    BookmarkAdapter(List entries) {
        this.entries = entries;
        EventDispatcher.register(this);
    }

    public void onBookmarksChanged(BookmarksChangedEvent event) {
        entries = BookmarkManager.getInstance().getCurrentFolder().getEntries();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return ((BookmarkEntry) entries.get(position)).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BookmarkItemView view = convertView instanceof BookmarkItemView
                ? (BookmarkItemView) convertView : new BookmarkItemView(parent.getContext());
        view.setData((BookmarkEntry) getItem(position));
        return view;
    }
}
