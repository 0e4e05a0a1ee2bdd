/*
 * Saved-page item whose file path gets a leading "/" added to the engine-provided path.
 */
package com.opera.android.favorites;

import com.opera.android.bream.Bream;

public class WebviewSavedPageItem extends SavedPageItem {
    public WebviewSavedPageItem(Bream parent, int favoriteIndex) {
        super(parent, favoriteIndex);
    }

    @Override
    public String getFilePath() {
        return "/" + super.getFilePath();
    }
}
