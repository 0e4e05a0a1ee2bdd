/*
 * Backs a novel channel feed. On start it reads a bundled JSON config and keeps only entries that
 * have an id, a name and a url, with each id unique, wrapping them in a NovelHeaderItem that stays
 * at the head of the list. setupSource rebuilds items2 from that header plus the channel cache for
 * the host id, and refreshed pages are inserted just after the header. initItems fills the
 * inherited items list with the header and ten DummyItem rows, and getState switches to items2
 * once it holds more than one item. setupSource reads config, so it sees entries only once start
 * has loaded them.
 */
package com.opera.newsflow.ui.tab.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.Closeable;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import unnamed.AbstractNewsFeed;
import unnamed.ChannelContract;
import unnamed.ChannelProvider;
import unnamed.DummyItem;
import unnamed.Novel17kChannel;
import unnamed.NewsItem2;
import unnamed.NovelHeaderItem;

public class Novel17kFlowModel extends AbstractNewsFeed {
    /**
     * Holds the header and real content, separately from the inherited items list.
     */
    private List<NewsItem2> items2;
    private Novel17kChannel host;
    private Novel17kCfg config;
    private NovelHeaderItem configFlowItem;
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Override
    public ChannelContract getChannel() {
        return getHost();
    }

    @Override
    public void start() {
        // The config is loaded before super.start.
        loadConfig(SystemUtil.getContext());
        super.start();
    }

    private boolean loadConfig(Context context) {
        // Load Novel17k Config
        InputStream is = null;
        try {
            is = context.getAssets().open("preinstall/Novel17kConfig/config.json");
            config = parseConfig(IOUtils.readString(is));
            // If parsing fails or no valid entry is left, config becomes null; if opening or
            // reading throws first, config keeps its earlier value.
            return config != null;
        } catch (Exception e) {
            return false;
        } finally {
            // This runs whether or not the asset opened.
            IOUtils.closeAllQuietly(new Closeable[]{is});
        }
    }

    private Novel17kCfg parseConfig(String content) {
        try {
            final Novel17kCfg cfg = gson.fromJson(content, Novel17kCfg.class);
            if (cfg != null && cfg.sanitize()) {
                return cfg;
            }
        } catch (Exception e) { /* ignored */ }
        return null;
    }

    public static class Novel17kCfg {
        @Expose
        @SerializedName("entries")
        final List<Novel17kEntry> entries = new ArrayList<>();

        boolean sanitize() {
            Set<String> existedId = new HashSet<>();
            // For example, entries [a, b, a, one without a url] reduce to [a, b]; the first entry
            // with a given id wins.
            for (Iterator<Novel17kEntry> it = entries.listIterator(); it.hasNext(); ) {
                final Novel17kEntry entry = it.next();
                if (TextUtils.isEmpty(entry.id) ||
                        TextUtils.isEmpty(entry.name) ||
                        TextUtils.isEmpty(entry.url) ||
                        existedId.contains(entry.id)) {
                    // remove illegal or duplicate entry
                    it.remove();
                    continue;
                }
                existedId.add(entry.id);
            }

            // If no entries survive cleanup, the whole config is rejected.
            return entries.size() > 0;
        }
    }

    public static class Novel17kEntry {
        @Expose
        @SerializedName("id")
        public String id;

        @Expose
        @SerializedName("name")
        public String name;

        @Expose
        @SerializedName("url")
        public String url;
    }

    public Novel17kFlowModel(Novel17kChannel host) {
        this.host = host;
        this.items2 = new ArrayList<>();
    }

    @Override
    public void teardownSource() {
        this.items2.clear();
    }

    @Override
    public void setupSource() {
        // A null config means no header item is shown.
        this.configFlowItem = config != null ? new NovelHeaderItem(config.entries) : null;
        rebuildItems(ChannelProvider.getChannelInstance());
    }

    @Override
    public void initItems() {
        items.clear();
        if (configFlowItem != null) {
            items.add(configFlowItem);
        }
        for (int i = 0; i < 10; ++i) {
            items.add(new DummyItem());
        }
    }

    private void rebuildItems(ChannelContract.ChannelCache channelCache) {
        items2.clear();
        if (configFlowItem != null) {
            items2.add(configFlowItem);
        }
        items2.addAll(channelCache.getItems(host.getId()));
    }

    @Override
    public void onLoadResult(boolean isRefresh, ChannelContract.ResultPage result) {
        if (isRefresh) {
            // Without a header, indexOf returns -1, so the page is inserted at index 0; with the
            // header at 0, it goes in at 1.
            int insertIndex = items2.indexOf(configFlowItem) + 1;
            items2.addAll(insertIndex, result.asList());
        }
        notifyLoadResult(isRefresh, result);
    }

    @Override
    public void onLoadFailed(boolean isRefresh, ChannelContract.ResultPage result) {
        notifyLoadCompleted(isRefresh, result);
    }

    Novel17kChannel getHost() {
        return this.host;
    }

    @Override
    public ChannelContract.ItemCollection getPendingState() {
        return new ChannelContract.ItemList(items2);
    }

    @Override
    public boolean isActive() {
        // A header alone counts as one item, so the cached list is used only once content follows
        // it; without a header, a single content item is also not enough.
        return items2.size() > 1;
    }

    @Override
    public ChannelContract.ItemCollection getState() {
        boolean hasCache = isActive();
        return new ChannelContract.ItemList(hasCache ? items2 : getItems());
    }

    @Override
    public long getLastUpdateTime() {
        ChannelContract.ItemResultList resultList = ChannelProvider.getChannelInstance().getChannel(host.getId());
        // Returns -1 when the channel holds nothing, otherwise the seq of its first result.
        return resultList.isEmpty() ? -1 : resultList.get(0).getSeq();
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
    }

    @Override
    public void setPosition(int position) {
        // Out-of-range positions are ignored.
        if (position >= 0 && position < items2.size()) {
            notifyItemHidden(position, items2.get(position));
        }
    }

    @Override
    public void setLimit(int newLimit) {
        // Only the single item at index newLimit is removed, and it is passed to notifyItemShown.
        if (newLimit >= 0 && newLimit < items2.size()) {
            NewsItem2 removed = items2.remove(newLimit);
            notifyItemShown(newLimit, removed);
        }
    }

    @Override
    public void clearError() {
    }
}
