package unnamed;

/**
 * Base of the feed's item renderers. CardAdapter reaches a renderer through NewsItemRenderer:
 * bindItem binds the view, bindHeader unbinds it when the holder is recycled, and the view type
 * number is the ordinal of the item's type.
 */
public abstract class ItemBinder implements NewsItemRenderer {

    public abstract ViewType getType();

    public abstract void bindView(CardAdapter.CardViewHolder holder, int position, NewsChannelFeed feed);

    public abstract void unbindView(CardAdapter.CardViewHolder holder, NewsChannelFeed feed);

    @Override
    public void bindItem(CardAdapter.CardViewHolder holder, int position, NewsChannelFeed feed) {
        bindView(holder, position, feed);
    }

    @Override
    public void bindHeader(CardAdapter.CardViewHolder holder, NewsChannelFeed feed) {
        unbindView(holder, feed);
    }

    @Override
    public int getViewType() {
        return getType().ordinal();
    }

    @Override
    public ViewType getLayoutType() {
        return getType();
    }
}
