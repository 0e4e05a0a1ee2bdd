/*
 * Turns list gestures into bookmark actions for the provider. Outside edit mode a tap opens a
 * bookmark in the browser or descends into a folder; in edit mode it toggles the row's check, both
 * on screen and in the adapter. A long press first enters edit mode and then acts as a tap. The
 * single-letter callbacks remove an entry, or reorder entries in both BookmarkManager and the
 * adapter's checked states.
 */
package com.opera.android.bookmarks;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.mobeta.android.dslv.DragSortListView;
import com.mobeta.android.dslv.o;
import com.mobeta.android.dslv.t;
import com.opera.android.EventDispatcher;
import com.opera.android.ThemeUtils;
import com.opera.android.bookmarkhistory.FragmentDismissEvent;
import com.opera.android.browser.Browser;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.statistic.EventLogger;
import com.drarino.browser.R;

class BookmarkListListener implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        o,
        t {

    final BookmarkResourceProvider provider;

    BookmarkListListener(BookmarkResourceProvider provider) {
        this.provider = provider;
    }

    @Override
    public void a(int position) {
        BookmarkFolder folder = provider.listAdapter.getFolder();
        // Removes the entry at this position of the shown folder through removeEntry, which also
        // drops its checked state.
        provider.removeEntry(folder.getEntry(position));
    }

    @Override
    public void a_(int from, int to) {
        // The manager is updated first and then the adapter's states, so each check follows its
        // entry to the new position.
        if (from != to) {
            BookmarkFolder folder = provider.listAdapter.getFolder();
            BookmarkManager.getInstance().moveEntry(folder, from, to);
            provider.listAdapter.moveItem(from, to);
            EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_DRAG.getValue());
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        DragSortListView listView = (DragSortListView) parent;
        BookmarkEntry entry = (BookmarkEntry) listView.getAdapter().getItem(position);
        if (entry == null) {
            return;
        }
        boolean isFolder = entry.isFolder();
        if (!provider.editMode) {
            if (!isFolder) {
                // The bookmarks panel is dismissed before navigation is posted.
                EventDispatcher.post(new FragmentDismissEvent());
                Bookmark bookmark = (Bookmark) entry;
                EventDispatcher.post(new BrowserGotoOperation(bookmark.getUrl(), Browser.UrlOrigin.Bookmark));
                EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_OPEN_URL.getValue());
            } else {
                provider.openFolder((BookmarkFolder) entry);
            }
        } else {
            View check = view.findViewById(R.id.bookmark_item_check);
            // The check view is flipped directly so the row updates at once; setChecked then
            // records the new state and redraws.
            boolean newState = !check.isSelected();
            check.setSelected(newState);
            if (ThemeUtils.isThemeColorEnabled()) {
                ThemeUtils.updateImageTint((ImageView) check, newState);
            }
            provider.listAdapter.setChecked(position, newState);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        if (!provider.editMode) {
            provider.toggleEditMode();
            EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_ENTER_EDIT_MODE.getValue(), "byLongClick");
        }
        // Because toggleEditMode has just unchecked all rows, this tap checks the pressed row.
        onItemClick(parent, view, position, id);
        // Returning true consumes the long press, so no ordinary click follows.
        return true;
    }
}
