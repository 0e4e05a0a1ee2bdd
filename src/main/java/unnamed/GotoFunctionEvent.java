/*
 * Records a "goto_function" stats event for opening a feature from some entry point. Both values
 * are enums whose constant names are the reported strings: toJson writes feature.toString() as
 * "feature_name" and where.toString() as "where". For example, GotoFeature.download_mag is sent as
 * "download_mag", so renaming a constant changes the reported value.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Title: 跳转功能模块
 * </pre>
 */
public class GotoFunctionEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private final GotoFeature feature;
    private final GotoWhere where;

    public GotoFunctionEvent(GotoFeature feature, GotoWhere where) {
        super("goto_function");
        this.feature = feature;
        this.where = where;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            rawEvent.put("feature_name", feature.toString());
            rawEvent.put("where", where.toString());
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }

    public enum GotoWhere {
        home, spdl, notif_bar, screen_lock, menu, download_icon, home_pull, news_shortcut
    }

    public enum GotoFeature {
        news_list, savedpage, bookmark_history, collect, download_mag, setting, usercenter, userfeedback, meitu, weather_search, camera,dialer
    }
}
