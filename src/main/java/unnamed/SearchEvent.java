/*
 * Statistics event search carrying the engine, search id and search content, plus a helper that
 * reads the from query parameter of an engine's default search URL.
 */
package unnamed;

import android.net.Uri;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private String engine;
    private String searchId;
    private String content;

    public SearchEvent(String engine, String searchId, String content) {
        super("search");
        this.engine = engine;
        this.searchId = searchId;
        this.content = content;
    }

    /**
     * Only engines whose id contains the substring baidu, in any case, give a value: the URL built
     * for an empty query is parsed and its from parameter is returned, which is null when absent.
     * All other engines give null.
     */
    public static String getBaiduSearchFrom(SearchEngineInfo engineInfo) {
        if (engineInfo.getId().toLowerCase(Locale.getDefault()).contains("baidu")) {
            String defaultSearchUrl = engineInfo.getSearchUrl("", false);
            return Uri.parse(defaultSearchUrl).getQueryParameter("from");
        }

        return null;

    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("search_engine", this.engine);
            obj.put("search_id", this.searchId);
            obj.put("search_content", this.content);
            return obj;
        } catch (JSONException e) {}

        return null;
    }
}
