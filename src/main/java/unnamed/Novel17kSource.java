package unnamed;

import android.content.Context;

import com.opera.newsflow.sourceadapter.novel17k.Novel17kApi;

import java.util.List;

/**
 * The 17k novel source. Only fetchNovels does any work, through Novel17kApi; the other fetch and
 * report methods do nothing, and createClickReport returns null.
 */
public class Novel17kSource implements AdSource {
    private static volatile Novel17kSource instance;
    private final Context context;

    public interface NovelListCallback {
        /** code is 0 on success (a null list means nothing new) and -1 on failure. */
        void onResult(int code, String etag, List<? extends NewsEntry> list);
    }

    /**
     * Created lazily, and the first caller's context is kept.
     */
    public static Novel17kSource getInstance(Context context) {
        if (instance == null) {
            instance = new Novel17kSource(context);
        }
        return instance;
    }

    private Novel17kSource(Context context) {
        this.context = context;
    }

    /**
     * Loads the novel list; the API's third result string is handed on as the new etag.
     */
    public void fetchNovels(String etag, final NovelListCallback listener) {
        Novel17kApi.loadItems(context, getSourceType().name(), new Novel17kApi.Callback() {
            @Override
            public void onResult(boolean success, String msg, String url, List<? extends NewsEntry> newsList) {
                if (listener != null) {
                    listener.onResult(success ? 0 : -1, url, newsList);
                }
            }
        });
    }

    @Override
    public void fetchNews(String channelId, long loadMoreTime, long loadMoreTime2, boolean isLoadingMore, AdSource.ResultCallback resultCallback) {
    }

    @Override
    public void fetchNewsWithFilters(String channelId, long loadMoreTime, long loadMoreTime2, boolean isLoadingMore, AdSource.ResultCallback resultCallback, List<Integer> includeTypes, List<Integer> excludeTypes) {
    }

    @Override
    public void fetchByCategory(String channelId, String category, int pageNum, int pageSize, AdSource.ResultCallback resultCallback) {
    }

    @Override
    public int getUnreadCount(String channelId, boolean isRefreshing, AdSource.ClickCallback clickCallback) {
        return 0;
    }

    @Override
    public void reportClick(String channelId, JsonConvertible payload, AdSource.CountCallback countCallback) {
    }

    @Override
    public JsonConvertible createClickReport(String channelId, String nid, long clickTime) {
        return null;
    }

    @Override
    public AdSourceFactory.AdSourceType getSourceType() {
        return AdSourceFactory.AdSourceType.NOVEL_17K;
    }
}
