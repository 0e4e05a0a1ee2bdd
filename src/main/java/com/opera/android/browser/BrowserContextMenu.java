/*
 * Builds the item list of a browser context menu from what was hit, then has the superclass build
 * the popup. Links add open-in-tab items and, when storage is available, a download item. Images,
 * downloadable targets and selectable text are checked in turn, and only the first that applies
 * adds its items. Editable fields add paste and add-search-engine items.
 */
package com.opera.android.browser;

import android.view.View;

import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.WrappingPopupMenu;
import com.opera.android.search.SearchEngineManager;
import com.opera.android.utilities.ClipboardUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

public class BrowserContextMenu extends ContextMenu {
    public BrowserContextMenu(Listener listener) {
        super(listener);
    }

    public WrappingPopupMenu createPopupMenu(OperaMainActivity mainActivity,
            View anchorView, BrowserContextMenuInfo contextMenuInfo) {
        // Clears items from any earlier call so that items do not pile up across menus.
        clearItems();

        // New tabs may only be opened while fewer than 99 tabs are open
        boolean tabsHaveRoom = (mainActivity.getTabManager().getTabCount() < 99);

        if (contextMenuInfo.isLink()) {
            // The item that opens a tab gets tabsHaveRoom as an extra argument, as do the other
            // tab-opening items.
            addItem(R.string.ctx_menu_open_in_new_tab, Action.OPEN_IN_NEW_TAB, tabsHaveRoom);
            addItem(R.string.ctx_menu_open_in_new_tab_background, Action.OPEN_IN_NEW_TAB_BACKGROUND, tabsHaveRoom);
            if (contextMenuInfo.canSaveLink()) {
                if (SystemUtil.isStorageAvailable()) {
                    addItem(R.string.ctx_menu_download, Action.SAVE_LINK);
                }
            }
        }
        // Link items and image items can appear together. The image, downloadable and text checks
        // exclude one another, with image first.
        if (contextMenuInfo.isImage()) {
            addItem(R.string.ctx_menu_open_image, Action.OPEN_IMAGE, tabsHaveRoom);
            addItem(R.string.ctx_menu_share_image, Action.SHARE_IMAGE);
            if (SystemUtil.isStorageAvailable()) {
                addItem(R.string.ctx_menu_save_image, Action.SAVE_URL);
            }
        } else if (contextMenuInfo.isDownloadable()) {
            if (SystemUtil.isStorageAvailable()) {
                addItem(R.string.ctx_menu_download, Action.SAVE_URL);
            }
        } else {
            if (contextMenuInfo.hasSelectableText()) {
                addItem(R.string.ctx_menu_select_text, Action.SELECT_TEXT);
            }
        }

        // Paste needs text on the clipboard. Add-search-engine needs a searchable field and an
        // enabled SearchEngineManager. Both are left out for password and read-only fields.
        if (contextMenuInfo.isEditable() && !contextMenuInfo.isPassword() && !contextMenuInfo.isReadOnly()) {
            if (ClipboardUtils.hasText()) {
                addItem(R.string.ctx_menu_paste, Action.PASTE);
            }
            if (contextMenuInfo.isSearchable() && SearchEngineManager.getInstance().isEnabled()) {
                addItem(R.string.ctx_menu_add_search_engine, Action.ADD_SEARCH_ENGINE);
            }
        }
        return super.createPopupMenu(mainActivity, anchorView, contextMenuInfo);
    }

    @Override
    public WrappingPopupMenu createPopupMenu(OperaMainActivity mainActivity,
            View anchorView, ContextMenuInfo contextMenuInfo) {
        // Casts to BrowserContextMenuInfo; any other ContextMenuInfo type throws
        // ClassCastException.
        return createPopupMenu(mainActivity, anchorView, (BrowserContextMenuInfo) contextMenuInfo);
    }
}
