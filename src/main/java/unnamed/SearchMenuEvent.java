package unnamed;

/**
 * The search engine menu was shown or hidden.
 */
public class SearchMenuEvent {
    public final boolean visible;

    public SearchMenuEvent(boolean visible) {
        this.visible = visible;
    }
}
