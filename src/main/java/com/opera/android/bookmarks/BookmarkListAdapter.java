/*
 * Backs the bookmark list view with the entries of one BookmarkFolder plus a parallel list of
 * Boolean checked states, one per row index. Callers that change the folder must also call the
 * matching method here (insertChecked, removeChecked, moveItem or clearChecked), so the two lists
 * keep the same length and order. Each such change updates the cached selected count, which tells
 * the provider only when it changes, and then redraws the list. getView renders rows differently
 * in edit mode, where check marks and drag handles appear.
 */
package com.opera.android.bookmarks;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.ThemeUtils;
import com.drarino.browser.R;

import java.util.ArrayList;

class BookmarkListAdapter extends BaseAdapter {

    final BookmarkResourceProvider provider;

    /**
     * Row-indexed Boolean states. Its size must equal the folder's entry count, because getView
     * and isChecked index it by position.
     */
    private final ArrayList checkedStates;
    private BookmarkFolder folder;
    /**
     * Cached number of true values in checkedStates, kept by arithmetic rather than recounted.
     */
    private int selectedCount;

    BookmarkListAdapter(BookmarkResourceProvider provider) {
        checkedStates = new ArrayList();
        this.provider = provider;
    }

    /**
     * Moves a state together with its row, e.g. from 0 to 2 on [a, b, c] gives [b, c, a]. The
     * folder itself must be reordered separately.
     */
    void moveItem(int from, int to) {
        boolean checked = (Boolean) checkedStates.get(from);
        checkedStates.remove(from);
        checkedStates.add(to, checked);
        notifyDataSetChanged();
    }

    void setAllChecked(boolean checked) {
        int count = checkedStates.size();
        for (int i = 0; i < count; i++) {
            checkedStates.set(i, checked);
        }
        updateSelectedCount(checked ? count : 0);
        notifyDataSetChanged();
    }

    final int getSelectedCount() {
        return selectedCount;
    }

    /**
     * Notifies the provider only when the count actually changes, so repeated calls with the same
     * value do nothing.
     */
    private void updateSelectedCount(int count) {
        if (count != selectedCount) {
            selectedCount = count;
            provider.updateSelectionState();
        }
    }

    final void insertChecked(int i, boolean flag) {
        // The count is computed before the insert: inserting a true state at index 2 with 3
        // selected gives 4, and later states shift one place right.
        int count = selectedCount + (flag ? 1 : 0);
        checkedStates.add(i, flag);
        updateSelectedCount(count);
        notifyDataSetChanged();
    }

    final void clearChecked() {
        // remove(true) removes by value, taking the first true element, so the loop deletes rather
        // than unchecks every checked row. The list shrinks to the rows that remain once the
        // checked entries have left the folder.
        while (checkedStates.contains(true)) {
            checkedStates.remove(true);
        }
        updateSelectedCount(0);
        notifyDataSetChanged();
    }

    final void removeChecked(int index) {
        // A checked row lowers the count by one before its state is dropped.
        int count = selectedCount + ((Boolean) checkedStates.get(index) ? -1 : 0);
        checkedStates.remove(index);
        updateSelectedCount(count);
        notifyDataSetChanged();
    }

    private void resetCheckedStates(int count) {
        // A size change rebuilds the list as all false. When the size is unchanged, each row is
        // simply unchecked through setAllChecked.
        if (count != checkedStates.size()) {
            checkedStates.clear();
            for (int i = 0; i < count; i++) {
                checkedStates.add(false);
            }
            updateSelectedCount(0);
            notifyDataSetChanged();
        } else {
            setAllChecked(false);
        }
    }

    public BookmarkFolder getFolder() {
        return folder;
    }

    public void setChecked(int i, boolean checked) {
        if (((Boolean) checkedStates.get(i)).booleanValue() != checked) {
            checkedStates.set(i, checked);
            int selected = selectedCount + (checked ? 1 : -1);
            updateSelectedCount(selected);
            notifyDataSetChanged();
        }
    }

    public void setFolder(BookmarkFolder bookmarkfolder) {
        folder = bookmarkfolder;
        // Resets the states to the new folder's entry count, so every row starts unchecked after a
        // folder switch.
        provider.listAdapter.resetCheckedStates(bookmarkfolder.getEntryCount());
    }

    public boolean isChecked(int i) {
        return ((Boolean) checkedStates.get(i)).booleanValue();
    }

    @Override
    public int getCount() {
        return folder.getEntryCount();
    }

    @Override
    public Object getItem(int i) {
        return folder.getEntry(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from the entry object's hash code, not from its position.
        return getItem(i).hashCode();
    }

    @Override
    public View getView(int position, View indicatorView, ViewGroup viewgroup) {
        // Listeners and focus flags are set only on freshly inflated rows, because recycled rows
        // keep them.
        boolean inflate = false;
        if (indicatorView == null) {
            Context context = viewgroup.getContext();
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            indicatorView = inflater.inflate(R.layout.indicator_bookmark_item_view, viewgroup, false);
            inflate = true;
        }

        ImageView edit = (ImageView) indicatorView.findViewById(R.id.bookmark_edit_button);
        View drag = indicatorView.findViewById(R.id.bookmark_drag);
        if (inflate) {
            // Non-focusable children let a tap on the row reach the list's item click listener.
            drag.setFocusable(false);
            edit.setFocusable(false);
            // The provider's onClick handles this button and reads the entry from the tag set
            // below.
            edit.setOnClickListener(provider);
        }

        BookmarkEntry entry = (BookmarkEntry) getItem(position);
        boolean isFolder = entry.isFolder();

        TextView title = (TextView) indicatorView.findViewById(R.id.bookmark_title_text);
        title.setText(entry.getTitle());

        // Folder rows hide the URL line and get empty text in it.
        View url = indicatorView.findViewById(R.id.bookmark_url_text);
        ((TextView) url).setText(isFolder ? "" : ((Bookmark) entry).getUrl());
        url.setVisibility(isFolder ? View.GONE : View.VISIBLE);

        ImageView imageView = (ImageView) indicatorView.findViewById(R.id.bookmark_item_check);
        imageView.setVisibility(provider.editMode ? View.VISIBLE : View.GONE);
        imageView.setSelected(((Boolean) checkedStates.get(position)).booleanValue());
        if (ThemeUtils.isThemeColorEnabled()) {
            ThemeUtils.updateImageTint(imageView, imageView.isSelected());
        }

        ImageView iconView = (ImageView) indicatorView.findViewById(R.id.bookmark_item_icon);
        if (isFolder) {
            iconView.setImageResource(R.drawable.folder_icon);
        } else {
            Bookmark bookmark = (Bookmark) entry;
            // Falls back to a generic web icon when no favicon bitmap is returned.
            Bitmap bitmap = bookmark.getFavicon(BookmarkResourceProvider.iconSize, BookmarkResourceProvider.iconSize);
            if (bitmap != null) {
                iconView.setImageBitmap(bitmap);
            } else {
                iconView.setImageResource(R.drawable.web_omnibar);
            }
        }

        // In edit mode this shows a pen that opens the editor. Otherwise the button opens the
        // popup menu and is hidden on folder rows.
        edit.setImageResource(provider.editMode ? R.drawable.indicator_bookmark_edit_pen : R.drawable.bookmark_history_popup_menu_button);
        edit.setVisibility(provider.editMode || !isFolder ? View.VISIBLE : View.GONE);

        edit.setTag(entry);
        drag.setVisibility(provider.editMode ? View.VISIBLE : View.GONE);
        return indicatorView;
    }
}
