/*
 * Contract for a keyed ad pool that reports loaded ads and refreshes to one listener.
 */
package unnamed;

public interface AdPool {
    interface AdListener {
        void onLoaded(AdObject ad);
        void onRefreshed();
    }

    void setCallback(AdListener cb);
    void load();
    void show();
    AdObject getAdCache();

    int getCount();

    String getKey();

    void release();
}
