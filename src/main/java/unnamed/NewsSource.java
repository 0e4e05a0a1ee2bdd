/*
 * Numeric news source codes reported in statistics, plus a mapping from ad source types to these
 * codes.
 */
package unnamed;

public enum NewsSource {
    SOURCE_UNKNOWN (0),
    SOURCE_TOUTIAO(1),
    SOURCE_DRARINO(2),
    SOURCE_BAIDU(3),
    SOURCE_MEITU(4),
    SOURCE_DUANZI(5),
    /**
     * Its code is 61 while its ordinal is 6; the news events report value, not the ordinal, so
     * reordering constants leaves reports unchanged but changing a value does not.
     */
    SOURCE_17K(61),
    SOURCE_UC(7),
    SOURCE_WULI(8),
    SOURCE_YOUKU(9),
    SOURCE_WEIWANG(10),
    SOURCE_FL_UC(11),
    SOURCE_RENMIN(12);


    /**
     * The code written to JSON as news_source and compared by the news events' matches methods.
     */
    int value;

    private NewsSource(int value) {
        this.value = value;
    }

    /**
     * Maps each listed ad source type to one source: OP_GIRL gives SOURCE_MEITU, OP_JOKE gives
     * SOURCE_DUANZI, and any unlisted type gives SOURCE_UNKNOWN.
     */
    public static NewsSource providerTypeToSource(AdSourceFactory.AdSourceType type) {
        switch (type) {
            case TOUTIAO:
                return SOURCE_TOUTIAO;
            case DRARINO:
                return SOURCE_DRARINO;
            case BAIDU:
                return SOURCE_BAIDU;
            case OP_GIRL:
                return SOURCE_MEITU;
            case OP_JOKE:
                return SOURCE_DUANZI;
            case NOVEL_17K:
                return SOURCE_17K;
            case UC:
                return SOURCE_UC;
            case WULI:
                return SOURCE_WULI;
            case YOUKU:
                return SOURCE_YOUKU;
            case WEIWANG:
                return SOURCE_WEIWANG;
            case FL_UC:
                return SOURCE_FL_UC;
            case RENMIN:
                return SOURCE_RENMIN;
            default:
                return SOURCE_UNKNOWN;
        }
    }
}
