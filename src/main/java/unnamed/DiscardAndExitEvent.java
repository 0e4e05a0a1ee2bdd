package unnamed;

/**
 * Asks the main activity to finish without saving its state.
 */
public class DiscardAndExitEvent {

    public DiscardAndExitEvent() {
    }
}
