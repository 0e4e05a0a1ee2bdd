package unnamed;

/**
 * Asks the action bar to scroll into sight (show) or out of it, at once (immediate) or animated,
 * also over a tab that may close it (force); callback runs when it is done, or at once when
 * nothing moves.
 */
public class ScrollRequestEvent {
    public final Runnable callback;
    public final boolean hide;
    public final boolean immediate;
    public final boolean force;

    public ScrollRequestEvent(Runnable callback, boolean show) {
        this(callback, show, false, false);
    }

    public ScrollRequestEvent(Runnable callback, boolean show, boolean immediate, boolean force) {
        this.callback = callback;
        this.hide = !show;
        this.immediate = immediate;
        this.force = force;
    }
}
