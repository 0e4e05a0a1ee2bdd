/*
 * Acts on a popup menu choice for the entry that showPopupMenu set just before the menu opened.
 * The selected object is the string id of the chosen item, matching the ids BookmarkPopupMenu
 * supplies. Each case calls back into the provider or posts an event, and some cases also log
 * usage.
 */
package com.opera.android.bookmarks;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.PopupMenu;
import com.opera.android.statistic.EventLogger;
import com.drarino.browser.R;

import unnamed.AddToHomeScreenEvent;
import unnamed.AddToSpeedDialEvent;

class PopupItemSelectListener implements PopupMenu.OnEntrySelectedListener {

    final BookmarkResourceProvider provider;
    private BookmarkEntry entry;

    PopupItemSelectListener(BookmarkResourceProvider provider) {
        this.provider = provider;
    }

    public void setEntry(BookmarkEntry entry) {
        this.entry = entry;
    }

    @Override
    public void onEntrySelected(Object object) {
        switch ((Integer) object) {
            case R.string.bookmarks_load_background_button:
                // Folders and a missing entry are ignored when opening in the background.
                if (entry == null || entry.isFolder()) {
                    break;
                }
                provider.openInBackgroundTab((Bookmark) entry);
                EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_OPEN_URL_BACKGROUND.getValue());
                provider.showToastMessage(R.string.bookmarks_history_load_background_toast);
                break;
            case R.string.bookmarks_edit_button:
                // Editing and removal go through the provider, which also keeps the adapter's
                // checked states aligned.
                provider.editEntry(entry);
                EventLogger.postEvent(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_EDIT_ENTRANCE.getValue(), "byPopupMenu");
                break;
            case R.string.remove_button:
                provider.removeEntry(entry);
                break;
            case R.string.bookmark_history_item_popup_menu_add_to_startpage:
                // The entry is cast to Bookmark. Outside edit mode, the button that opens this
                // menu is shown only on bookmark rows.
                EventDispatcher.post(new AddToSpeedDialEvent(entry.getTitle(), ((Bookmark) entry).getUrl(), null));
                EventLogger.logEventFlagged(EventLogger.Scope.UI, true, EventLogger.Name.BOOKMARK_ADD_TO_SPDL.getValue());
                break;
            case R.string.plus_menu_add_to_home_screen:
                EventDispatcher.post(new AddToHomeScreenEvent(entry.getTitle(), ((Bookmark) entry).getUrl()));
                break;
        }
    }
}
