/*
 * Saved-page favorite whose file path comes from the Bream engine by favorite index. Activating it
 * posts a SavedPageItemActivateOperation instead of opening it directly.
 */
package com.opera.android.favorites;

import com.opera.android.EventDispatcher;
import com.opera.android.bream.Bream;

public abstract class SavedPageItem extends BreamFavorite {
    public SavedPageItem(Bream parent, int favoriteIndex) {
        super(parent, favoriteIndex);
    }

    @Override
    public int getOrder() {
        // Every saved page reports order 0, so order gives no ranking among them.
        return 0;
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    public String getFileUrl() {
        return "file://" + this.getFilePath();
    }

    @Override
    public void activate() {
        EventDispatcher.post(new SavedPageItemActivateOperation(this));
    }

    public String getFilePath() {
        return this.bream.engine.getSavedPagePath(this.favoriteIndex);
    }
}
