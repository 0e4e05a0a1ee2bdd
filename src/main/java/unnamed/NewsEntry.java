/*
 * Common view of a feed entry: title, URL, source, validity and fetch state.
 */
package unnamed;

public interface NewsEntry {
    String getTitle();
    String getUrl();
    boolean isSticky();
    void refresh();
    boolean isFetching();
    void clear();
    String getSourceName();
    AdSource getAdSource();
    boolean isValid();
}
