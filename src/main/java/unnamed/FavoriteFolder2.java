/*
 * Folder entry holding an ordered, mutable list of favorite items; getChildren returns the live
 * list, which FavoritesManager edits through its iterator.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class FavoriteFolder2 extends FavoriteEntry {
    private final List<FavoriteItem> children = new ArrayList<>();

    FavoriteFolder2(int id, String title) {
        super(id, title);
    }

    void addChild(FavoriteItem child) {
        children.add(child);
    }

    public List<FavoriteItem> getChildren() {
        return children;
    }

    int getChildCount() {
        return children.size();
    }

    /**
     * Checks only the direct children's ids, not the folder's own id.
     */
    boolean containsId(int id) {
        for (FavoriteEntry child : children) {
            if (child.id == id)
                return true;
        }

        return false;
    }

    @Override
    public boolean isFolder() {
        return true;
    }
}
