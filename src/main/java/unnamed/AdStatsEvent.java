/*
 * Describes one advertising statistics event with id "ad" and turns it into a JSON object for
 * reporting. The constructor stores the event kind, ad source, channel, placement and ad count.
 * toJson builds on the base object from StatsEvent and adds one key per field. Each of the three
 * nested enums carries an explicit integer code, and that code is what ends up in the JSON, not
 * the constant's name or ordinal.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Title: 广告数据统计
 * type:请求（receive）、客户端有效（valid）、展示(show)、点击(click)、展示超限制（showlimit）、点击超限制(clicklimit)
 * </pre>
 */
public class AdStatsEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private AdEventType eventType;      // type
    private AdSource adSource;          // ad_source

    private int adCount;                // count
    private String channel;             // channel
    private AdLocation location;        // location

    public AdStatsEvent(AdEventType eventType, AdSource adSource, String channel, AdLocation location, int adCount) {
        super("ad");
        this.eventType = eventType;
        this.adSource = adSource;
        this.adCount = adCount;
        this.channel = channel;
        this.location = location;
    }

    @Override
    public JSONObject toJson() {
        try {
            // Starting from the base object means every ad event also carries "id". This class
            // does not override isTimeless, so it also carries "time".
            JSONObject rawEvent = super.toJson();
            rawEvent.put("type", eventType.mValue);
            rawEvent.put("ad_source", adSource.mValue);
            rawEvent.put("count", adCount);
            rawEvent.put("channel", channel);
            rawEvent.put("location", location.mValue);
            return rawEvent;
        } catch (JSONException e) {
            // Any JSONException drops the whole event by returning null rather than returning a
            // partial object.
            return null;
        }
    }

    public enum AdEventType {
        REQUEST_AD(1),
        REQUEST_SUCCESS_AD(2),
        DISPLAY_AD(3),
        CLICKED_AD(4),
        EXCESSIVE_DISPLAY_AD(5),
        EXCESSIVE_CLICKED_AD(6);

        /**
         * toJson in the outer class reads this field directly; for example, REQUEST_AD is
         * serialized as 1.
         */
        int mValue;

        AdEventType(int value) {
            mValue = value;
        }
    }

    /**
     * The codes are not contiguous (14 is followed by 19, then 20, 24, 27), so match a source by
     * its explicit value, never by ordinal.
     */
    public enum AdSource {
        DRARINO(2),
        GUANG_DIAN_TONG(3),
        BAIDU_CPU(4),
        TOUTIAO(5),
        BAIDU_MOBADS(6),
        SOGOU(7),
        UC(8),
        TOUTIAO_ADSDK(9),
        YOUKU(10),
        TOUTIAO_SPLASH(11),
        GDT_SPLASH(12),
        DRARINO_SPLASH(13),
        WEIWANG(14),
        MOB_FEED(19),
        FL_UC(20),
        KUAISHOU_FEED(24),
        RENMIN(27),
        TOUTIAO_INCENTIVE_BOX(31),//头条激励盒子
        TOUTIAO_INCENTIVE_TASK(32),
        TOUTIAO_INCENTIVE_CHECKIN(33),
        KUAISHOU_INCENTIVE_BOX(34),//快手激励盒子
        KUAISHOU_INCENTIVE_TASK(35),
        KUAISHOU_INCENTIVE_CHECKIN(36);

        int mValue;

        AdSource(int value) {
            mValue = value;
        }

        public int getmValue() {
            return mValue;
        }
    }

    public enum AdLocation {
        NONE(0),
        NEWSFLOW(1),
        DETAIL(2),
        SPLASH(3),
        INCENTIVE_BOX(4),
        INCENTIVE_CHECKIN(5),
        INCENTIVE_TASk(6);

        int mValue;

        AdLocation(int value) {
            mValue = value;
        }
    }
}
