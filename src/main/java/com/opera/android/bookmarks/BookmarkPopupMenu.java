/*
 * Popup menu for a single bookmark row, opened from the row's menu button outside edit mode. The
 * string ids it supplies are the same values that PopupItemSelectListener switches on.
 */
package com.opera.android.bookmarks;

import android.content.Context;

import com.opera.android.custom_views.ViewPopupMenu;
import com.drarino.browser.R;

class BookmarkPopupMenu extends ViewPopupMenu {

    final BookmarkResourceProvider provider;

    BookmarkPopupMenu(BookmarkResourceProvider provider, Context context) {
        super(context);
        this.provider = provider;
    }

    @Override
    protected int[] getStringIds() {
        return new int[]{R.string.bookmarks_load_background_button, R.string.remove_button, R.string.bookmarks_edit_button, R.string.bookmark_history_item_popup_menu_add_to_startpage, R.string.plus_menu_add_to_home_screen};
    }
}
