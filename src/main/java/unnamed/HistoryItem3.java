/*
 * Shows a card holding a growing list of entries taken from a HistoryItem2. Each entry is drawn by
 * its own NewsItemRenderer inside one LinearLayout. The first bind shows one entry, and each tap
 * on "view more" appends up to ten more and asks the feed to rebind this card. shownItems,
 * pendingRebind and consumed live across binds, so child views are reused by key and only rebound
 * when marked. PositionedCallback stands between the entries and the real feed, so an entry asking
 * to replace itself is turned into a redraw of this whole card.
 */
package unnamed;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeView;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.Check;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryItem3 extends ItemBinder {
    private HistoryItem2 dataSource;
    /**
     * Renderers currently displayed, in display order. appendItems adds to this list and nothing
     * here removes from it.
     */
    private List<NewsItemRenderer> shownItems;
    /**
     * Renderers whose existing child view must be bound again on the next renderItems pass, which
     * clears the list afterwards.
     */
    private List<NewsItemRenderer> pendingRebind;
    /**
     * Replaced on each bind and nulled on unbind. The view-more listener reads this field at click
     * time and does not capture it.
     */
    private PositionedCallback currentCallback;
    /**
     * The number of source items already examined, counting skipped ones. appendItems resumes from
     * this index.
     */
    private int consumed;

    public HistoryItem3(HistoryItem2 dataSource) {
        this.dataSource = dataSource;
        shownItems = new ArrayList<>();
        pendingRebind = new ArrayList<>();
    }

    @Override
    public String getKey() {
        return dataSource.getUuid();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.HISTORY;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder holder, final int position, final NewsChannelFeed feed) {
        View itemView = holder.itemView;
        if (!dataSource.hasItems()) {
            Check.fail();
        }
        final LinearLayout containers = (LinearLayout) itemView.findViewById(R.id.history_containers);

        // A fresh callback on each bind carries the adapter position this card now occupies.
        currentCallback = new PositionedCallback(feed, position);
        // Only the first bind seeds an entry. Later binds keep whatever earlier appends have built
        // up.
        if (shownItems.isEmpty()) {
            appendItems(currentCallback, 1);
        }
        renderItems(containers, currentCallback);

        bindViewMore(itemView);
        LinearLayout viewMore = (LinearLayout) itemView.findViewById(R.id.history_view_more);
        // The button hides once every source item has been examined, even if some were skipped and
        // never shown. With 3 items, the first bind leaves consumed at 1; one click raises it to 3
        // and the button hides.
        if (consumed == dataSource.getItems().size()) {
            viewMore.setVisibility(View.GONE);
        } else {
            viewMore.setVisibility(View.VISIBLE);
        }
        viewMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Appends up to ten entries, then asks the real feed to replace this card so that
                // the rebind runs renderItems with the new entries.
                appendItems(currentCallback, 10);
                feed.replaceItem(position, dataSource);
                DrarinoStatsReporter.logEvent(new HistoryViewMoreEvent(feed.getChannel().getId()));
            }
        });
    }

    private void bindViewMore(View itemView) {
        TextView title = (TextView) itemView.findViewById(R.id.history_view_more_text);
        // Exactly one visible entry selects the first label. Any other count, including zero when
        // the first item was skipped, selects the second.
        if (shownItems.size() == 1) {
            title.setText(R.string.history_folder_view_more);
        } else {
            title.setText(R.string.history_folder_more_history);
        }
    }

    private void appendItems(PositionedCallback callback, int count) {
        List<NewsItem2> items = dataSource.getItems();
        int start = consumed;
        // With consumed 4, count 10 and 9 items, i runs from 4 to 8 and leaves consumed at 9.
        for (int i = start; i < Math.min(start + count, items.size()); i++) {
            // consumed advances before the skip check, so skipped items are never examined again.
            consumed = i + 1;
            // A renderer is built for every item and then dropped if its layout type is excluded.
            ItemFactory factory = items.get(i).createFactory();
            NewsItemRenderer renderer = factory.createRenderer(callback);
            if (renderer.getLayoutType().equals(NewsItemRenderer.ViewType.NEWS_RECOMMEND) ||
                renderer.getLayoutType().equals(NewsItemRenderer.ViewType.NEWS_STICK_TOP)) {
                continue; /* skip recommended and pinned items */
            }
            shownItems.add(renderer);
        }
    }

    private void renderItems(LinearLayout containers, PositionedCallback callback) {
        // Indexes the current children by their entry key so that views for renderers already
        // shown are reused and not recreated.
        HashMap<String, View> preMap = new HashMap<>();
        for (int i = 0; i < containers.getChildCount(); i++) {
            View v = containers.getChildAt(i);
            String key = (String) v.getTag(R.id.history_entry_tag_id);
            // Separators carry no key tag, so they are left out here and built again below.
            if (!TextUtils.isEmpty(key)) {
                preMap.put(key, v);
            }
        }
        // Every child, separators included, is detached. Reused entry views are added back below
        // in shownItems order.
        containers.removeAllViews();
        int divHeight = containers.getContext().getResources().getDimensionPixelOffset(R.dimen.newsflow_div_height);
        int padding = containers.getContext().getResources().getDimensionPixelOffset(R.dimen.content_padding);
        for (int i = 0; i < shownItems.size(); i++) {
            NewsItemRenderer renderer = shownItems.get(i);
            String key = renderer.getKey();
            View itemView = preMap.get(key);
            // A new view is created and bound at once. A reused view is bound again only if its
            // renderer was marked in pendingRebind.
            if (itemView == null) {
                itemView = renderer.getLayoutType().createView(containers.getContext(), containers);
                itemView.setTag(R.id.history_entry_tag_id, key);
                CardAdapter.CardViewHolder holder = new CardAdapter.CardViewHolder(itemView);
                renderer.bindItem(holder, i, callback);
            } else {
                CardAdapter.CardViewHolder holder = new CardAdapter.CardViewHolder(itemView);
                if (pendingRebind.contains(renderer)) {
                    renderer.bindItem(holder, i, callback);
                }
            }
            // addView rejects a child that already has a parent, so any parent the view still has
            // is detached first.
            if (itemView.getParent() != null) {
                ((ViewGroup) itemView.getParent()).removeView(itemView);
            }
            containers.addView(itemView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                           LinearLayout.LayoutParams.WRAP_CONTENT));
            // add separator
            NightModeView separator = new NightModeView(containers.getContext());
            separator.setBackgroundResource(R.drawable.selector_news_item_separator_color);
            // Each entry is followed by its own separator, which is full width, inset by the
            // content padding on both sides, and divHeight tall.
            LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                 LinearLayout.LayoutParams.WRAP_CONTENT);
            divParams.height = divHeight;
            divParams.rightMargin = padding;
            divParams.leftMargin = padding;
            containers.addView(separator, divParams);
        }
        // Rebind marks are used up by this pass, so later binds reuse those views without binding
        // them again.
        pendingRebind.clear();
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {
        currentCallback = null;
    }

    /**
     * A NewsChannelFeed given to each entry's renderer in place of the real feed. Most calls pass
     * straight through, but replaceItem becomes a rebind of this whole card at its position, and
     * insertItem and removeItemById do nothing.
     */
    class PositionedCallback implements NewsChannelFeed {

        private NewsChannelFeed feed;
        private int position;

        @Override
        public void unregister(Object footer) {
            // The cast requires the registered object to be a RefreshableList, or it throws
            // ClassCastException.
            detachFooter((RefreshableList) footer);
        }

        @Override
        public void register(Object footer) {
            // Same cast rule as unregister: anything other than a RefreshableList throws.
            attachFooter((RefreshableList) footer);
        }

        /*default*/PositionedCallback(NewsChannelFeed feed, int pos) {
            this.feed = feed;
            this.position = pos;
        }

        @Override
        public void refresh() {
            feed.refresh();
        }

        @Override
        public void loadMore() {
            feed.loadMore();
        }

        @Override
        public void insertItem(int index, final NewsItem2 newsItem2) {

        }

        @Override
        public void replaceItem(int index, NewsItem2 newsItem) {
            // The index is the entry's place inside this card. An out-of-range index skips the
            // rebind mark, but the card is still refreshed.
            if (index >= 0 && index < shownItems.size()) {
                pendingRebind.add(shownItems.get(index));
            }
            // The feed always receives this card's own position and data source, whatever newsItem
            // was passed.
            feed.replaceItem(position, dataSource);
        }

        @Override
        public void addItem(NewsItem2 newsItemFactory) {
            feed.addItem(newsItemFactory);
        }

        public void attachFooter(RefreshableList footer) {
            feed.register(footer);
        }

        public void detachFooter(RefreshableList footer) {
            feed.unregister(footer);
        }

        @Override
        public void removeItemById(String itemId) {

        }

        @Override
        public void setSource(String itemId) {
            feed.setSource(itemId);
        }

        @Override
        public ChannelContract getChannel() {
            return feed.getChannel();
        }
    }
}
