/*
 * Subscriber that FolderPopupFragment registers while attached: it closes the popup on a
 * folder-close operation or when its own container is removed, and applies manage-mode changes.
 */
package com.opera.android.favorites;

class FolderPopupFragment$Subscriber {
    final FolderPopupFragment fragment;

    FolderPopupFragment$Subscriber(FolderPopupFragment fragment) {
        this.fragment = fragment;
    }

    public void onFolderClose(FavoriteFolderCloseOperation favoritefolderclose) {
        // The animate flag is stored before dismissing so that onCreateAnimation can choose a
        // zero-length exit.
        fragment.animated = favoritefolderclose.animate;
        fragment.dismissPopup();
    }

    public void onFavoriteRemoved(FavoriteRemovedEvent favoriteremovedevent) {
        if (favoriteremovedevent.favorite == fragment.container) {
            // Clearing container first keeps dismissPopup from writing the title back to a removed
            // folder.
            fragment.container = null;
            fragment.dismissPopup();
        }
    }

    public void onManageEvent(FavoritesManageEvent favoritesmanageevent) {
        fragment.setManageMode(favoritesmanageevent.enabled);
    }
}
