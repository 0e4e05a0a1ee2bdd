/*
 * Supplies the popup menu's anchor rectangle: the bounds of the tapped row button, shrunk by an
 * intrusion dimension at both the top and the bottom. For example, bounds from 100 to 180 with an
 * intrusion of 10 give 110 to 170.
 */
package com.opera.android.bookmarks;

import android.graphics.Rect;
import android.view.View;

import com.opera.android.custom_views.Popup;
import com.opera.android.custom_views.PopupMenu;
import com.drarino.browser.R;

class PopupSpawner implements Popup.Spawner {

    final BookmarkResourceProvider provider;
    final View view;

    PopupSpawner(BookmarkResourceProvider provider, View view) {
        this.provider = provider;
        this.view = view;
    }

    @Override
    public Rect getSpawnRect() {
        int intrusion = provider.getContext().getResources().getDimensionPixelSize(R.dimen.bookmark_history_popup_intrusion);
        Rect rect = PopupMenu.getViewBounds(view);
        rect.inset(0, intrusion);
        return rect;
    }
}
