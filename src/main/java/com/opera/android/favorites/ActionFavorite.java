package com.opera.android.favorites;

import com.opera.android.EventDispatcher;
import com.opera.android.bream.Bream;

/**
 * A favorite which, besides the regular activation, posts a
 * {@link FavoriteActionEvent} when activated.
 */
public class ActionFavorite extends BreamFavorite {
    ActionFavorite(Bream bream, int id) {
        super(bream, id);
    }

    @Override
    public boolean isAction() {
        return true;
    }

    @Override
    public void activate() {
        // The base activation skips its activate operation because isAction() is true here, so
        // this event is posted in its place.
        super.activate();
        EventDispatcher.post(new FavoriteActionEvent(this));
    }
}
