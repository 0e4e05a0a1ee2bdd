/*
 * Refreshes by asking the tracker, cast to Novel17kSource, for the novel list, passing the ETag
 * saved in this channel's store. The ETag is dropped when the cache holds no items for the
 * channel. A successful result replaces the whole cached channel with a single page and then saves
 * the new ETag; any other code ends the refresh with HTTP_ERROR. Load-more never fetches: it
 * finishes at once on a background thread with an empty page.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.base.ThreadUtils;
import com.opera.newsflow.sourceadapter.novel17k.Novel17kDataItem;

import java.util.ArrayList;
import java.util.List;


public class Novel17kChannel extends BaseChannel2 {

    private Novel17kCallback listener;

    public static Novel17kChannel create(ChannelConfig config) {
        return new Novel17kChannel(config);
    }

    public Novel17kChannel(ChannelConfig config) {
        super(config);
        listener = new Novel17kCallback();
    }

    @Override
    protected void fetchData(boolean fromCache) {
        fetchWithEtag();
    }

    @Override
    protected void fetchMore() {
        fetchMoreInBackground();
    }

    private void fetchWithEtag() {
        String etag = loadEtag();
        // With no cached items, the stored ETag is cleared and null is sent, so the request
        // carries no ETag.
        if (!getCache().hasItems(getId())) {
            etag = null;
            clearEtag();
        }

        ((Novel17kSource) getTracker()).fetchNovels(etag, listener);
    }

    private void fetchMoreInBackground() {
        ThreadUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // An empty list gives an empty page that is never added to the cache, yet it is
                // reported as a success with hasMore true.
                ChannelContract.ResultPage data = buildPageFiltered(new ArrayList<NewsItem2>(), false);
                finishLoadMore(LoadStatus.SUCCESS, true, data);
            }
        });
    }

    /**
     * Each entry must be a Novel17kDataItem. A non-empty result replaces the cached channel with
     * this single page through putChannel; an empty result leaves the cache untouched.
     */
    private ChannelContract.ResultPage buildPage(List<NewsEntry> list) {
        List<NewsItem2> items = new ArrayList<NewsItem2>();
        if (list != null) {
            for (NewsEntry article : list) {
                items.add(new NovelItem((Novel17kDataItem) article));
            }
        }

        ChannelContract.ResultPage data = getDataSource().createPage(items, System.currentTimeMillis());
        if (!items.isEmpty()) {
            List<ChannelContract.ResultPage> records = new ArrayList<ChannelContract.ResultPage>();
            records.add(data);
            ChannelProvider.getChannelInstance().putChannel(getId(), new ChannelContract.ResultList(records));
        }
        return data;
    }

    private void clearEtag() {
        getStore().putString("novel_17k_etag", "");
    }

    /**
     * A null or empty ETag leaves the stored one unchanged.
     */
    private void saveEtag(String code) {
        if (!TextUtils.isEmpty(code)) {
            getStore().putString("novel_17k_etag", code);
        }
    }

    private String loadEtag() {
        return getStore().getString("novel_17k_etag", "");
    }

    class Novel17kCallback implements Novel17kSource.NovelListCallback {
        @Override
        public void onResult(int code, String etag, List<? extends NewsEntry> list) {
            if (code == 0) {
                ChannelContract.ResultPage data = buildPage((List<NewsEntry>) list);
                finishRefresh(LoadStatus.SUCCESS, data);
                // The ETag is saved only after the page is built and the refresh is finished; on a
                // failure code the old ETag stays.
                saveEtag(etag);
            } else {
                finishRefresh(LoadStatus.HTTP_ERROR, null);
            }
        }
    }

}
