package unnamed;

/**
 * Contract for an ad pool, registered in AdPoolManager under getKey().
 */
public interface AdPool {
    interface Callback {
        void onLoaded();
        void onAdLoaded(AdObject ad);
    }

    void setCallback(Callback cb);
    void load();
    void show();
    AdObject getAdCache();

    int getCount();

    String getKey();

    void release();
}
