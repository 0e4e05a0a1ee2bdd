package unnamed;

/**
 * Item from an external source; its source type selects the JsonAdapter.
 */
public interface NewsSourceItem extends NewsItem2 {
    SourceKind.SourceType getSourceType();

    Article getArticle();

    NewsEntry getRawItem();
}
