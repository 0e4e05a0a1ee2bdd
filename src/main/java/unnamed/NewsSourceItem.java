/*
 * Feed entry that also exposes its ad source type and the raw NewsEntry it came from.
 */
package unnamed;

public interface NewsSourceItem extends NewsItem2 {
    AdSourceFactory.AdSourceType getSourceType();

    NewsEntry getRawItem();
}
