package unnamed;

/**
 * Holds a single ScreenLockCard given at construction and exposes it read-only.
 */
public class CardHolder {

    private ScreenLockCard card;

    /**
     * Creates holder
     *
     * @param card card to be held
     */
    public CardHolder(ScreenLockCard card) {
        this.card = card;
    }

    public ScreenLockCard getCard() {
        return card;
    }
}
