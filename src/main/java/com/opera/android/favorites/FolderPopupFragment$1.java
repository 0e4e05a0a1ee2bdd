/*
 * Grid listener set in FolderPopupFragment.onResume: a click activates the favorite, and a long
 * click or drag starts dragging it through the fragment's parentController, which spans the popup
 * content rather than only the grid.
 */
package com.opera.android.favorites;

import android.view.View;

class FolderPopupFragment$1 implements FavoriteGridView$GridViewListener {
    final FolderPopupFragment fragment;

    FolderPopupFragment$1(FolderPopupFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClicked(View view, Favorite favorite) {
        favorite.activate();
    }

    @Override
    public void onItemLongClicked(View view, Favorite favorite) {
        fragment.grid.startDrag(view, favorite, fragment.parentController);
    }

    @Override
    public void onItemDragged(View view, Favorite favorite) {
        fragment.grid.startDrag(view, favorite, fragment.parentController);
    }
}
