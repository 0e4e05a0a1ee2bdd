/*
 * Folder shown as a saved-page folder view, reporting itself as outside the root level and as
 * neither selectable nor openable.
 */
package com.opera.android.favorites;

import com.opera.android.bream.Bream;

public class SavedPageContainer extends BreamFavoriteContainer {
    public SavedPageContainer(Bream parent, int favoriteIndex) {
        super(parent, favoriteIndex);
    }

    @Override
    public FavoriteAdapterUI.Type getViewType() {
        return FavoriteAdapterUI.Type.SAVED_PAGE_FOLDER_VIEW_TYPE;
    }

    @Override
    public boolean isInRootFolder() {
        return false;
    }

    @Override
    public boolean isRootLevel() {
        return false;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    @Override
    public boolean isOpenable() {
        return false;
    }
}
