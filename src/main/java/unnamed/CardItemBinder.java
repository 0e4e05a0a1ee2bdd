/*
 * Turns a CardItem into a feed row. The constructor asks CardManager once for a GuideCard built
 * from the item's card data. Each bind empties the recycled container and adds a newly created
 * card view to it, so the row stays empty when no card was made.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;

public class CardItemBinder extends ItemBinder {
    private CardItem cardEntry;
    private GuideCard cardView;
    public CardItemBinder(CardItem cardItem) {
        cardEntry = cardItem;
        cardView = CardManager.getInstance().createCard(cardEntry.getCardData());
    }

    @Override
    public String getKey() {
        return cardEntry.getUuid();
    }

    @Override
    public NewsItemRenderer.ViewType getType() {
        return NewsItemRenderer.ViewType.CARD;
    }

    @Override
    public void bindView(CardAdapter.CardViewHolder viewHolder, int position, NewsChannelFeed channel) {
        ViewGroup viewGroup = (ViewGroup) viewHolder.itemView;
        // Clears views left by whatever binder used this recycled container last, so card views
        // never stack up.
        viewGroup.removeAllViews();
        if (cardView != null) {
            View inflatedView = cardView.createView(viewGroup.getContext(), channel.getChannel(), position, viewGroup);
            viewGroup.addView(inflatedView);
        }
    }

    @Override
    public void unbindView(CardAdapter.CardViewHolder viewHolder, NewsChannelFeed channel) {

    }
}
