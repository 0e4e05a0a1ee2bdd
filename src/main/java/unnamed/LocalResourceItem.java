/*
 * Base tile for locally saved pages. Activation posts an ItemHolder2 event instead of navigating,
 * and the tile never matches URLs or hosts, cannot be dragged and reports id 0.
 */
package unnamed;

import com.opera.android.EventDispatcher;
import com.opera.android.savedpages.SavedPageManager;

public abstract class LocalResourceItem extends SingleFavoriteItem {
    protected LocalResourceItem() {
        super(0);
    }

    @Override
    public void onActivate() {
        EventDispatcher.post(new ItemHolder2(this));
    }

    public String isRecentlyClicked() {
        return SavedPageManager.getInstance().getFilePath(favoriteId);
    }

    public String notifyStateChanged() {
        return "file://" + isRecentlyClicked();
    }

    @Override
    public boolean matchesUrlOrAlias(String raw, boolean loose) {
        return false;
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public boolean matchesHost(String host) {
        return false;
    }

    @Override
    public int getId() {
        return 0;
    }
}
