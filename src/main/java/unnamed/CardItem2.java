/*
 * Adapts a NewsFlowItem to the card list, with view type and view binding delegated to the layout
 * object that the item supplies. Each bind reports an exposure for the feed's channel. A tap
 * reports a click and then hands the same item back to the feed through replaceItem and addItem.
 * Unbinding does nothing.
 */
package unnamed;

import android.view.View;

public class CardItem2 extends ItemBinder {

    private NewsFlowItem data;
    private NewsItemLayout binder;

    public CardItem2(NewsFlowItem data) {
        this.data = data;
        binder = data.getLayout();
    }

    @Override
    public String getKey() {
        // The item's id is the key.
        return data.getPublishTime();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return binder.getViewType();
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder holder, final int position, final NewsChannelFeed feed) {
        View itemView = holder.itemView;
        // This runs on every bind, so a card scrolled back into view reports its exposure again.
        data.reportExposure(feed.getChannel());
        binder.bind(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.reportClick(feed.getChannel());
                feed.replaceItem(position, data);
                feed.addItem(data);
            }
        });
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {

    }
}
