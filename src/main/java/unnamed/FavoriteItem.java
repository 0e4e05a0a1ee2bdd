/*
 * Favorite link entry with a fixed URL and thumbnail path plus a persistent flag, which
 * FavoritesManager sets only for imported items marked _persistent.
 */
package unnamed;

public class FavoriteItem extends FavoriteEntry {
    public final String url;
    public final String thumbUrl;
    public boolean persistent;

    FavoriteItem(int id, String title, String url, String thumbUrl) {
        super(id, title);
        this.url = url;
        this.thumbUrl = thumbUrl;
    }

    void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    @Override
    public boolean isFolder() {
        return false;
    }
}
