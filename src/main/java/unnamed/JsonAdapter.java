/*
 * Converts in both directions between a source-specific form T and a NewsSourceItem.
 * AdapterFactory picks the JSONObject adapter for an ad source type and builds a new instance on
 * each call, so no adapter is shared between callers.
 */
package unnamed;

import org.json.JSONObject;

public interface JsonAdapter<T> {
    NewsSourceItem serialize(T data);

    T deserialize(NewsSourceItem data);

    class AdapterFactory {
        public static JsonAdapter<JSONObject> forSource(AdSourceFactory.AdSourceType sourceType) {
            // Switching on a null enum throws NullPointerException, so sourceType must not be
            // null.
            switch (sourceType) {
                case FL_UC:
                    return new DrarinoNewsSerializer();
                case WEIWANG:
                    return new LegacyNewsItemConverter();
                case WULI:
                    return new WuLiNewsItemConverter();
                case UC:
                    return new NewsItemConverter();
                case YOUKU:
                    return new FeedNewsItemConverter();
                case SOGOU:
                    return new SogouNewsItemConverter();
                case RENMIN:
                    return new RenminNewsSerializer();
                case TOUTIAO:
                    return new ToutiaoNewsItemConverter();
                case BAIDU:
                    return new BaiduNewsSerializer();
                case DRARINO:
                    return new DrarinoNewsItemSerializer();
                case OP_JOKE:
                    return new DrarinoJokeSerializer();
                case OP_GIRL:
                    return new MeituAlbumSerializer();
                case NOVEL_17K:
                    return new Novel17kSerializer();
                // Source types not listed above yield null, and the caller has to handle a missing
                // adapter.
                default:
                    return null;
            }
        }
    }
}
