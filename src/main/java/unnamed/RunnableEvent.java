package unnamed;

/**
 * Asks the main activity to close its popups and menus (and to take the focus from the address
 * field, unless told not to), then to run the callback, if there is one.
 */
public class RunnableEvent {
    public final Runnable callback;
    private boolean unfocusUrl = true;

    public RunnableEvent() {
        this(null);
    }

    public RunnableEvent(Runnable callback) {
        this.callback = callback;
    }

    public RunnableEvent setUnfocusUrl(boolean unfocusUrl) {
        this.unfocusUrl = unfocusUrl;
        return this;
    }

    public boolean shouldUnfocusUrl() {
        return unfocusUrl;
    }
}
