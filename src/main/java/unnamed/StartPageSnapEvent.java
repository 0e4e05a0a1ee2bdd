package unnamed;

/**
 * Asks the start page to snap its current page back; only an event with firstFlag set does.
 */
public class StartPageSnapEvent {
    public final boolean firstFlag;

    public StartPageSnapEvent(boolean firstFlag) {
        this.firstFlag = firstFlag;
    }
}
