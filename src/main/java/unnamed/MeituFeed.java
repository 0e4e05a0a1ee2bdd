/*
 * Feed model for an album channel with selectable sub-channels. items3 is built with a header item
 * listing the sub-channels, followed by the cached items of the current sub-channel, all run
 * through an AdSpacingFilter that matches album items. Selecting a sub-channel changes the
 * channel's id, rebuilds items3 and notifies listeners. A top load inserts the page under the
 * header, and a forced failed-load callback appends the page.
 */
package unnamed;

import com.opera.newsflow.channel.impl.DrarinoMeituChannel;
import com.opera.newsflow.sourceadapter.meitu.DrarinoMeituAlbumItem;

import java.util.List;

public class MeituFeed extends ListBackedFeed implements NewsFeedModelHolder.ChannelSwitcher {
    @Override
    protected ChannelContract getChannel() {
        return getChannel2();
    }

    private DrarinoMeituChannel channel;
    private MeituHeaderItem header;

    public MeituFeed(DrarinoMeituChannel channel) {
        this.channel = channel;
    }

    public void selectSubChannel(String channelId) {
        channel.setChannelId(channelId);
        buildItems(ChannelProvider.getChannelInstance());
        notifyStateChanged();
    }

    @Override
    public void switchTo(String channelId) {
        selectSubChannel(channelId);
    }

    public List<DrarinoMeituChannel.MeituSubChannelCfg> getSubChannels() {
        return channel.getSubChannels();
    }

    public String getChannelTitle() {
        return channel.getChannelId();
    }

    @Override
    protected void setupSource() {
        // The header must exist before buildItems, which puts it first in the list.
        header = new MeituHeaderItem(getSubChannels(), getChannelTitle());
        buildItems(ChannelProvider.getChannelInstance());
    }

    @Override
    protected void initItems() {
        // Fills the parent's items list with the header and ten EmptyItem placeholders.
        items.clear();
        items.add(header);
        for (int i = 0; i < 10; i++) {
            items.add(new EmptyItem());
        }
    }

    private void buildItems(ChannelContract.ChannelCache cache) {
        items3.clear();
        items3.add(header);
        items3.addAll(cache.getItems(channel.getCurrentChannel().getId()));
        items3 = createFilter().filterItems(items3);
    }

    @Override
    public void onLoadResult(boolean top, ChannelContract.ResultPage page) {
        if (top) {
            // New items go right below the header
            int idx = items3.indexOf(header) + 1;
            // If the header is missing, indexOf gives -1 and idx gives 0, so nothing is inserted.
            if (idx > 0) {
                ChannelContract.ItemResultList results = ChannelProvider.getChannelInstance().getChannel(channel.getChannelId());
                if (isActive() && !page.isEmpty()) {
                    // The tip is inserted at idx, and the page is then inserted at the same index,
                    // so the order becomes header, new items, tip, old items.
                    items3.add(idx, new LastPositionTip(results.get(1).getSeq(), false));
                }
                items3.addAll(idx, page.asList());
                items3 = createFilter().filterItemsAt(items3, page.size());
            }
        }

        notifyLoadResult(top, page);
    }

    @Override
    public void onLoadFailed(boolean force, ChannelContract.ResultPage page) {
        if (force) {
            items3.addAll(page.asList());
            items3 = createFilter().filterItemsFrom(items3, page.size());
        }
        notifyLoadCompleted(force, page);
    }

    DrarinoMeituChannel getChannel2() {
        return channel;
    }

    @Override
    public boolean isActive() {
        // The header alone does not count: a list of size 1 is inactive.
        return items3.size() > 1;
    }

    @Override
    public long getLastUpdateTime() {
        ChannelContract.ItemResultList results = ChannelProvider.getChannelInstance().getChannel(channel.getCurrentChannel().getId());
        // Returns -1 when the cache has no pages for the current sub-channel, and the first page's
        // seq otherwise.
        if (results.isEmpty()) return -1;
        else return results.get(0).getSeq();
    }

    ItemFilter createFilter() {
        return new AdSpacingFilter(new ItemFilter.ItemMatcher() {
            @Override
            public boolean matches(NewsItem2 item) {
                return item instanceof DrarinoMeituAlbumItem;
            }
        });
    }
}
