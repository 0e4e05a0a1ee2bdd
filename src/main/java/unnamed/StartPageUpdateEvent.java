package unnamed;

/**
 * Posted when the start page's content changed; the loading part may say that it is still
 * waiting (loaded false) for its page.
 */
public class StartPageUpdateEvent {
    public final boolean loaded;
    public final Object page;

    public StartPageUpdateEvent() {
        this(true, null);
    }

    public StartPageUpdateEvent(boolean loaded, Object page) {
        this.loaded = loaded;
        this.page = page;
    }
}
