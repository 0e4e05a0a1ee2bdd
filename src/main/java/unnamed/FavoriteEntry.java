/*
 * Fixed id and title shared by favorite items and folders; each subclass reports whether it is a
 * folder.
 */
package unnamed;

public abstract class FavoriteEntry {
    public final int id;
    public final String title;

    FavoriteEntry(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public abstract boolean isFolder();
}
