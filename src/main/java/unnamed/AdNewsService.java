package unnamed;

import android.content.Context;

import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Loads one page of a Weiwang channel. The reply's "code" (0 on success, 1 when the client is not
 * accepted), "msg" and "hasMore" reach the callback with the entries of its "data" array; a failed
 * request gives -1 and no entries.
 */
public class AdNewsService {

    public interface LoadCallback {
        void onResult(int code, String message, boolean hasMore, List<ReportedAdNewsItem> items);
    }

    /**
     * The feed server's address; the "weiwang-server-url" switch of the command line file points
     * it at another server.
     */
    private static String url() {
        return CommandLine.getInstance().getString("weiwang-server-url", "https://weiwang.example") + "/feed";
    }

    private AdNewsService() {
    }

    public static void fetchNews(Context context, String channelId, boolean isChunk, final LoadCallback callback) {
        RequestParams params = new RequestParams();
        params.put("channelId", channelId);
        params.put("refresh", isChunk ? 1 : 0);
        params.put("uid", DeviceInfoUtils.getDeviceIdentifier(context));
        getPage(context, url(), params, ReportedAdNewsItem::fromJson, callback::onResult);
    }

    public interface Parser<T> {
        T parse(String json);
    }

    public interface PageCallback<T> {
        void onResult(int code, String message, boolean hasMore, List<T> items);
    }

    /**
     * Requests one page of a feed (this one's, WuLi's): the reply's "code", "msg" and "hasMore"
     * reach the callback with the entries of its "data" array that the parser reads; a failed
     * request gives -1 and no entries.
     */
    public static <T> void getPage(Context context, String url, RequestParams params, final Parser<T> parser,
                                   final PageCallback<T> callback) {
        HttpRequester.getWithParams(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int code = response.optInt("code", -1);
                List<T> items = null;
                JSONArray data = response.optJSONArray("data");
                if (code == 0 && data != null) {
                    items = new ArrayList<>();
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject itemJson = data.optJSONObject(i);
                        // Entries that are not objects or do not parse are skipped.
                        if (itemJson == null) {
                            continue;
                        }
                        try {
                            T item = parser.parse(itemJson.toString());
                            if (item != null) {
                                items.add(item);
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
                callback.onResult(code, response.optString("msg"), response.optBoolean("hasMore"), items);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.onResult(-1, "", false, null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onResult(-1, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onResult(-1, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onResult(-1, "", false, null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onResult(-1, "", false, null);
            }
        });
    }
}
