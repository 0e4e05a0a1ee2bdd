/*
 * A placeholder feed row of type MEITU_DUMMY. Binding only removes any click listener that an
 * earlier binder left on the recycled item view, and every instance reports the same empty key.
 */
package unnamed;

public class MeituDummyItemBinder extends ItemBinder {
    public MeituDummyItemBinder() {
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.MEITU_DUMMY;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder viewHolder, int position, NewsChannelFeed channel) {
        viewHolder.itemView.setOnClickListener(null);
    }

    @Override
    public String getKey() {
        return "";
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder viewHolder, NewsChannelFeed channel) {
    }
}
