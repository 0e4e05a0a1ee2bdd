/*
 * Source contract adding status reporting for a URL and album loading for a channel entry, both
 * answered through callbacks.
 */
package unnamed;

public interface NewsSourceExtended extends AdSource {
    void reportStatus(String url, StatusCallback cb);
    void loadAlbum(AlbumChannel ch, NewsItemEntry entry, LoadCallback cb);

    public interface LoadCallback {
        void onAlbumLoaded(int resultCode, NewsSource2 source);
    }

    public interface StatusCallback {
        void onResult(boolean success, String error);
    }
}
