/*
 * Inserts one CardItem of the type CardManager selects, if it selects one, into the given list and
 * returns that same list. filterItemsFrom keeps the inherited forwarding, which reaches a
 * PassThroughFilter because the implicit constructor passes no delegate.
 */
package unnamed;

import java.util.List;

public class NativeAdFilter extends ChainedItemFilter {
    @Override
    public List<NewsItem2> filterItems(List<NewsItem2> list) {
        final CardManager cardManager = CardManager.getInstance();

        final GuideCard.CardType cardType = cardManager.selectCardType(list.size());
        if (cardType != null) {
            // Modifies the caller's list in place; the delegate is not consulted here.
            list.add(clampedAdPosition(list), new CardItem(cardType));

        }
        return list;
    }
    /**
     * Caps the insertion index at 20: a 35-item list gets the card at index 20, and a 12-item list
     * gets it appended at index 12.
     */
    private int clampedAdPosition(List<NewsItem2> items) {
        return items.size() >= 20 ? 20 : items.size();
    }

    @Override
    public List<NewsItem2> filterItemsAt(List<NewsItem2> items, int position) {
        final CardManager cardManager = CardManager.getInstance();

        // The card type is chosen from the count of items between position and the end, and the
        // card is appended last.
        GuideCard.CardType cardType = cardManager.selectCardType(items.size() - position);
        if (cardType != null) {
            items.add(new CardItem(cardType));
        }

        return items;
    }

    @Override
    public List<NewsItem2> filterItemsFrom(List<NewsItem2> items, int offset) {
        return super.filterItemsFrom(items, offset);
    }
}
