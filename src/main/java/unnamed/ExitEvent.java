package unnamed;

/**
 * The app is exiting; forced when the user chose to leave at once.
 */
public class ExitEvent {
    public final boolean forced;

    public ExitEvent() {
        this(false);
    }

    public ExitEvent(boolean forced) {
        this.forced = forced;
    }
}
