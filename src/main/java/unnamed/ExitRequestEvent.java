package unnamed;

/**
 * Asks the main activity to exit.
 */
public class ExitRequestEvent {

    public ExitRequestEvent() {
    }
}
