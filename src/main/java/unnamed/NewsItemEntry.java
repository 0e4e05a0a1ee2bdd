/*
 * Feed entry adding ordering values and an asynchronous load.
 */
package unnamed;

public interface NewsItemEntry extends NewsEntry {
    long getIndex();
    long getTimestamp();
    long getSortValue();
    boolean isAvailable();
    void load(NewsSourceExtended.StatusCallback cb);
}
