package unnamed;

/**
 * Posted once the main activity has its first window focus.
 */
public class FocusEvent {
    public final boolean startedWithIntent;

    public FocusEvent(boolean startedWithIntent) {
        this.startedWithIntent = startedWithIntent;
    }
}
