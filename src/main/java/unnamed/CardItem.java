/*
 * Feed entry carrying one guide card type, with a random UUID fixed at construction. Its read
 * state is the checked flag, and it renders through a CardItemFactory that wraps this instance.
 */
package unnamed;

import java.util.UUID;

public class CardItem implements NewsItem2 {
    private String uuid;
    private boolean checked;
    private GuideCard.CardType cardData;

    public CardItem(GuideCard.CardType cardData) {
        this.cardData = cardData;
        uuid = UUID.randomUUID().toString();
    }

    public String getUuid() {
        return this.uuid;
    }

    @Override
    public ItemType getType() {
        return ItemType.CARD;
    }

    @Override
    public boolean isRead() {
        return checked;
    }

    public GuideCard.CardType getCardData() {
        return this.cardData;
    }

    @Override
    public ItemFactory createFactory() {
        return new CardItemFactory(this);
    }
}
