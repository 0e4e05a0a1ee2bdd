/*
 * Holds a single ScreenLockCard reference, set once at construction, for later retrieval.
 */
package unnamed;

public class CardWrapper {

    private ScreenLockCard card;

    public CardWrapper(ScreenLockCard card) {
        this.card = card;
    }

    public ScreenLockCard getCard() {
        return card;
    }

}
