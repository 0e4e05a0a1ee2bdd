package com.opera.newsflow.sourceadapter.renmin;

import android.content.Context;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.HttpRequester;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the Renmin news feed: loads the latest articles of one category from the server that
 * the command line's renmin-server-url switch names (GET with category and count), answered with
 * {"code": 0, "msg": "", "data": [article, ...]}. Without the switch a fetch fails at once.
 */
public class RenminApi {

    public interface NewsCallback {
        /** statusCode 0 with the articles, or the server's code (-1 when none) and null. */
        void onResult(int statusCode, String statusMessage, List<NewsItem> data);
    }

    public static void fetchNews(Context context, String category, int count, final NewsCallback callback) {
        String url = CommandLine.getInstance().getString("renmin-server-url", null);
        if (url == null) {
            callback.onResult(-1, "", null);
            return;
        }
        RequestParams params = new RequestParams();
        params.put("category", category);
        params.put("count", count);
        HttpRequester.getWithParams(context, url, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                int code = response == null ? -1 : response.optInt("code", -1);
                JSONArray data = code == 0 ? response.optJSONArray("data") : null;
                if (data == null) {
                    callback.onResult(code == 0 ? -1 : code, response == null ? "" : response.optString("msg"), null);
                    return;
                }
                List<NewsItem> items = new ArrayList<NewsItem>(data.length());
                for (int i = 0; i < data.length(); i++) {
                    JSONObject article = data.optJSONObject(i);
                    RenminNewsItem item = article == null ? null : RenminNewsItem.fromJson2(article.toString());
                    if (item != null) {
                        items.add(item);
                    }
                }
                callback.onResult(0, response.optString("msg"), items);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                callback.onResult(-1, "", null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                callback.onResult(-1, "", null);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                callback.onResult(-1, "", null);
            }
        });
    }
}
