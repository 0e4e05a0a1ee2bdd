package com.opera.newsflow.sourceadapter.wuli;

import android.content.Context;

import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.newsflow.sourceadapter.NewsItem;

import java.util.List;

import com.loopj.android.http.RequestParams;

import unnamed.AdNewsService;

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
        AdNewsService.<NewsItem>getPage(context, url(), params, WuLiNewsItem::fromJson8,
                (code, message, hasMore, items) -> callback.onNewsLoaded(code, message, items));
    }
}
