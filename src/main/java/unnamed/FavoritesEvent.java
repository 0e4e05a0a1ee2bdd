package unnamed;

/**
 * Asks for the start page to show the page at the given index.
 */
public class FavoritesEvent {
    public final int mode;

    public FavoritesEvent(int mode) {
        this.mode = mode;
    }
}
