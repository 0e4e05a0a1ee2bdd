package com.opera.android.favorites;

import com.opera.android.bream.VMInvokes;

/**
 * The favorite source listener that FavoriteManager hands to the engine.
 */
class FavoriteManager$SourceListener extends VMInvokes.FavoriteSourceListener {
    final FavoriteManager manager;

    FavoriteManager$SourceListener(FavoriteManager manager) {
        this.manager = manager;
    }
}
