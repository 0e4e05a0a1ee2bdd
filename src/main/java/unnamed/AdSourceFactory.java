/*
 * Maps integer codes and enum names to source types and builds the AdSource implementation that
 * serves each type. AdSourceType carries a fixed integer per constant and converts back from
 * integers or names. create switches on the type and returns whatever that implementation's
 * getInstance(context) gives, and isSupported checks membership in ALL_TYPES.
 */
package unnamed;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class AdSourceFactory {

    public static enum AdSourceType {
        DRARINO(0),
        TOUTIAO(1),
        BAIDU(2),
        OP_GIRL(3),
        OP_JOKE(4),
        NOVEL_17K(5),
        SOGOU(6),
        UC(7),
        WULI(8),
        YOUKU(9),
        WEIWANG(10),
        FL_UC(11),
        RENMIN(12);

        /**
         * Integer code for the constant, returned by toValue and matched by fromValue's cases.
         */
        int value;

        private AdSourceType(int value)
        {
            this.value = value;
        }

        public int toValue()
        {
            return value;
        }

        /**
         * Inverse of toValue for 0 through 12; any other value, such as -1 or 13, falls through to
         * UC rather than failing.
         */
        public static AdSourceType fromValue(int value)
        {
            switch (value) {
            case 0:
                return DRARINO;
            case 1:
                return TOUTIAO;
            case 2:
                return BAIDU;
            case 3:
                return OP_GIRL;
            case 4:
                return OP_JOKE;
            case 5:
                return NOVEL_17K;
            case 6:
                return SOGOU;
            case 7:
                return UC;
            case 8:
                return WULI;
            case 9:
                return YOUKU;
            case 10:
                return WEIWANG;
            case 11:
                return FL_UC;
            case 12:
                return RENMIN;
            }

            return UC;
        }

        /**
         * Looks up a constant by its exact, case-sensitive name; an unknown name or null makes
         * valueOf throw, and that is turned into a null result.
         */
        public static AdSourceType fromString(String name)
        {
            try {
                return valueOf(name);
            }
            catch (Exception e) {
                return null;
            }
        }
    }

    public static AdSource create(Context context, AdSourceType type) {
        // All thirteen constants have a case here; FL_UC is served by UcAdSource while UC is
        // served by UcProvider.
        switch (type) {
        case BAIDU:
            return BaiduAdSource.getInstance(context);
        case WULI:
            return WuLiAdProvider.getInstance(context);
        case SOGOU:
            return SogouAdSource.getInstance(context);
        case FL_UC:
            return UcAdSource.getInstance(context);
        case DRARINO:
            return NewsFeedSource.getInstance(context);
        case OP_JOKE:
            return JokeSource.getInstance(context);
        case OP_GIRL:
            return OpGirlSource.getInstance(context);
        case RENMIN:
            return RenminSource.getInstance(context);
        case NOVEL_17K:
            return Novel17kSource.getInstance(context);
        case UC:
            return UcProvider.getInstance(context);
        case TOUTIAO:
            return ToutiaoProvider.getInstance(context);
        case WEIWANG:
            return WeiwangAdProvider.getInstance(context);
        case YOUKU:
            return YouKuAdProvider.getInstance(context);
        }

        return null;
    }

    public static boolean isSupported(AdSourceType type) {
        return ALL_TYPES.contains(type);
    }

    /**
     * Lists all thirteen constants, so isSupported returns true for any non-null type and false
     * for null; the list starts with TOUTIAO, not in code order.
     */
    public static final List<AdSourceType> ALL_TYPES = Arrays.asList(
            AdSourceType.TOUTIAO,
            AdSourceType.DRARINO,
            AdSourceType.BAIDU,
            AdSourceType.SOGOU,
            AdSourceType.OP_GIRL,
            AdSourceType.OP_JOKE,
            AdSourceType.NOVEL_17K,
            AdSourceType.UC,
            AdSourceType.WULI,
            AdSourceType.YOUKU,
            AdSourceType.WEIWANG,
            AdSourceType.FL_UC,
            AdSourceType.RENMIN
            );
}
