package com.opera.newsflow.sourceadapter.wuli;

import android.content.Context;

import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.HttpRequester;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * Loads one page of a WuLi news channel. The reply's "code" (0 on success) and "msg" reach the
 * callback with the items of its "data" array; a failed request gives -1 and no items.
 */
public class WuLiApi {

    public interface NewsCallback {
        void onNewsLoaded(int statusCode, String message, List<NewsItem> items);
    }

    /**
     * The news server's address; the "wuli-server-url" switch of the command line file points it
     * at another server.
     */
    private static String url() {
        return CommandLine.getInstance().getString("wuli-server-url", "https://wuli.example") + "/news/list";
    }

    private WuLiApi() {
    }

    public static void loadNews(Context context, String channelId, int count, final NewsCallback callback) {
        RequestParams params = new RequestParams();
        params.put("channelId", channelId);
        params.put("count", count);
        params.put("uid", DeviceInfoUtils.getDeviceIdentifier(context));
        HttpRequester.getWithParams(context, url(), params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int code = response.optInt("code", -1);
                List<NewsItem> items = null;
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
                            WuLiNewsItem item = WuLiNewsItem.fromJson8(itemJson.toString());
                            if (item != null) {
                                items.add(item);
                            }
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                }
                callback.onNewsLoaded(code, response.optString("msg"), items);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.onNewsLoaded(-1, "", null);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                callback.onNewsLoaded(-1, "", null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onNewsLoaded(-1, "", null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray errorResponse) {
                callback.onNewsLoaded(-1, "", null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onNewsLoaded(-1, "", null);
            }
        });
    }
}
