package unnamed;

/**
 * Asks for the start page fragment at the given index.
 */
public class ShowStartPageFragmentEvent {
    public final int page;

    public ShowStartPageFragmentEvent(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }
}
