/*
 * Fetches search-box suggestions over HTTP and hands them to a NetworkSuggestionProvider on the UI
 * thread. search stores the query in one shared volatile field and starts a SuggestionRequest.
 * That request builds a GET URL from the query, device data and the active search engine, then
 * runs it with itself as the listener. onSuccess accepts a response only if its echoed "q" equals
 * the current query, so replies to older queries are dropped. setContext must run before search,
 * because the carrier, device and screen lookups all read appContext.
 */
package unnamed;

import com.opera.android.search.Location;

import com.opera.android.autocomplete.Suggestion;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpHandler;
import com.opera.android.utilities.HttpHandler.Listener;
import com.opera.android.utilities.HttpHandlerHelper;
import com.opera.base.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


public class SearchSuggestionManager {
  /**
   * Created eagerly; the protected constructor leaves subclassing open but getInstance always
   * returns this object.
   */
  private static SearchSuggestionManager INSTANCE = new SearchSuggestionManager();
  /**
   * Shared by every request: each search overwrites it, and responses, failures and the UI
   * callbacks all read its latest value.
   */
  private volatile String query;
  private Context appContext;

  protected SearchSuggestionManager() {}

  public static SearchSuggestionManager getInstance() {
    return INSTANCE;
  }

  public void setContext(Context appContext) {
    this.appContext = appContext;
  }

  public void search(
      NetworkSuggestionProvider callback, String query, Suggestion.Origin searchType) {
    this.query = query;
    (new SuggestionRequest(callback)).request(searchType);
  }

  class SuggestionRequest implements Listener<String> {

    private final NetworkSuggestionProvider callback;
    private volatile Suggestion.Origin searchType;

    public SuggestionRequest(NetworkSuggestionProvider callback) {
      this.callback = callback;
    }

    /**
     * Maps the subscriber id's prefix to a carrier code of "1", "2" or "3", and anything else to
     * "0". For example, an id starting "46001" yields "2".
     */
    private String getCarrierCode() {
      String subscriberId = DeviceInfoUtils.getSubscriberId2(appContext);
      if (subscriberId.startsWith("46000")
          || subscriberId.startsWith("46002")
          || subscriberId.startsWith("46007")) {
        return "1";
      }
      if (subscriberId.startsWith("46001")) {
        return "2";
      }
      if (subscriberId.startsWith("46003")) {
        return "3";
      }
      return "0";
    }

    /**
     * searchType is stored on the request because parseResults later needs it to pick the
     * suggestion source type.
     */
    public void request(Suggestion.Origin searchType) {
      this.searchType = searchType;
      // An empty query sends no request, and the callback is never called.
      if (TextUtils.isEmpty(query)) return;

      // Construct url params
      String url = CommandLine.getInstance().getString("suggest-server-url", "http://suggest.example") + "/rest/app/q";
      url = buildUrl(url, searchType);

      HttpHandlerHelper.StringResponseHandler handler =
          new HttpHandlerHelper.StringResponseHandler();
      HttpHandler<String> req = new HttpHandler<String>(url);
      req.execute(handler, this);
    }

    private String buildUrl(String url, Suggestion.Origin searchType) {
      String engineId;
      // The engine id comes from the search-view provider for search-view origins and from the
      // omnibar provider for all other origins.
      if (searchType == Suggestion.Origin.DRARINO_SEARCH_VIEW) {
        engineId =
            SearchEngineManager.getProvider(Location.SEARCH_VIEW)
                .getActiveSearchEngine()
                .getId();
      } else {
        engineId =
            SearchEngineManager.getProvider(Location.OMNI_BAR)
                .getActiveSearchEngine()
                .getId();
      }
      // The "l" parameter is "1" for the omnibar, "2" for the search view, and empty for any other
      // origin.
      String toSearchType = "";
      if (searchType == Suggestion.Origin.OMNIBAR) {
        toSearchType = "1";
      } else if (searchType == Suggestion.Origin.DRARINO_SEARCH_VIEW) {
        toSearchType = "2";
      }

      // Uri.Builder encodes each value. "n" is "0" on Wi-Fi and "1" otherwise, "v" is fixed at 4,
      // and "t" is the current time in milliseconds.
      Uri.Builder builder = Uri.parse(url).buildUpon();
      builder
          .appendQueryParameter("q", query)
          .appendQueryParameter("c", DeviceInfoUtils.getCid2(appContext))
          .appendQueryParameter("u", DeviceInfoUtils.getDeviceIdentifier(appContext))
          .appendQueryParameter("a", UserAgentProvider.getUserAgent())
          .appendQueryParameter("b", DeviceInfoUtils.getBranding(appContext))
          .appendQueryParameter("w", String.valueOf(DeviceInfoUtils.getScreenWidth(appContext)))
          .appendQueryParameter("h", String.valueOf(DeviceInfoUtils.getScreenHeight(appContext)))
          .appendQueryParameter("v", String.valueOf(4))
          .appendQueryParameter("m", getCarrierCode())
          .appendQueryParameter("n", DeviceInfoUtils.isWifiConnected(appContext) ? "0" : "1")
          .appendQueryParameter("t", String.valueOf(System.currentTimeMillis()))
          .appendQueryParameter("SEid", engineId)
          .appendQueryParameter("l", toSearchType);
      return builder.build().toString();
    }

    /**
     * A failure reports a null list for whatever query is current when the runnable runs, which
     * may be newer than the one requested.
     */
    @Override
    public void onFailure(Exception e) {
      ThreadUtils.postOnUiThread(
          new Runnable() {
            @Override
            public void run() {
              callback.onSuggestionsLoaded(query, null);
            }
          });
    }

    @Override
    public void onSuccess(String response) {
      // An empty body is ignored without notifying the callback; a JSONException from any parse
      // step below is swallowed the same way.
      if (TextUtils.isEmpty(response)) return;
      try {
        JSONObject object = new JSONObject(response);

        // failed if query is not result
        if (!query.equals(parseQuery(object))) {
          return;
        }
        // The query is copied now, because the shared field may change before the posted runnable
        // runs on the UI thread.
        final String query1 = query;

        final int ttl = parseTtl(object);
        final List<Suggestion> result = parseResults(object);
        ThreadUtils.postOnUiThread(
            new Runnable() {
              @Override
              public void run() {
                // A non-zero ttl postpones the next request
                if (ttl != 0) {
                  callback.postponeRequests(ttl);
                }
                callback.onSuggestionsLoaded(query1, result);
              }
            });
      } catch (JSONException ignored) {
      }
    }

    private String parseQuery(JSONObject json) throws JSONException {
      return json.getString("q");
    }

    /**
     * "t" is read as a float and multiplied by 3600, then truncated: "0.5" gives 1800, a missing
     * field gives 0, and text that is not a number gives 0.
     */
    private int parseTtl(JSONObject json) {
      try {
        String time = json.optString("t", "0");
        return (int) (Float.valueOf(time) * 3600.0f);
      } catch (NumberFormatException e) {
        // nothing to do
      }
      return 0;
    }

    /**
     * p, t, l, bl and d are required in every entry, and one missing field throws, which discards
     * the whole response in onSuccess. s, fn and i are optional.
     */
    private List<Suggestion> parseResults(JSONObject json) throws JSONException {
      JSONArray scores = json.getJSONArray("r");

      List<Suggestion> results = new ArrayList<Suggestion>(scores.length());

      for (int i = 0; i < scores.length(); i++) {
        JSONObject score = scores.getJSONObject(i);

        String type = score.getString("p");
        String content = score.getString("t");
        String url = score.getString("l");
        String bkUrl = score.getString("bl");
        String secondContent = score.getString("d");
        String iconUrl = score.optString("s", null);
        String otherString = score.optString("fn", null);

        String image = score.optString("i", null);
        Bitmap imageBitmap = null;
        // The optional "i" field carries a Base64-encoded image that is decoded into a bitmap.
        if (!TextUtils.isEmpty(image)) {
          imageBitmap = BitmapUtils.decodeBase64(image);
        }

        // 每个来源对应两个类型，正常渠道 和 在searchview里面显示这两种类型
        AppStoreSuggestion.SourceType sourceType = AppStoreSuggestion.SourceType.APP;
        if (searchType == Suggestion.Origin.DRARINO_SEARCH_VIEW) {
          sourceType = AppStoreSuggestion.SourceType.APP_ON_SEARCHVIEW;
        }

        // Type "1" keeps the APP source type, type "2" switches to READ, and any other type is
        // skipped.
        if (type.equals("2")) {
          sourceType = AppStoreSuggestion.SourceType.READ;
          if (searchType == Suggestion.Origin.DRARINO_SEARCH_VIEW) {
            sourceType = AppStoreSuggestion.SourceType.READ_ON_SEARCHVIEW;
          }
        } else if (!type.equals("1")) {
          continue;
        }
        Suggestion suggestion =
            new AppStoreSuggestion(
                content,
                secondContent,
                iconUrl,
                url,
                bkUrl,
                otherString,
                imageBitmap,
                Suggestion.ScoreThreshold.APPSTORE_BASE.getValue() + scores.length() - i,
                sourceType);
        results.add(suggestion);
      }

      return results;
    }
  }
}
