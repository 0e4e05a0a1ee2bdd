/*
 * Creates a new CardItemBinder for the card item given at construction on each call, ignoring the
 * feed passed in.
 */
package unnamed;

public class CardItemFactory implements ItemFactory {
    private CardItem cardItemFactory;

    public CardItemFactory(CardItem cardItemFactory) {
        this.cardItemFactory = cardItemFactory;
    }

    @Override
    public NewsItemRenderer createRenderer(NewsChannelFeed newsChannelFeed) {
        return new CardItemBinder(cardItemFactory);
    }
}
