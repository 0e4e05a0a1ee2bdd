package unnamed;

/**
 * Asks to clear all of the user's data.
 */
public class ClearAllUserDataEvent {

    public ClearAllUserDataEvent() {
    }
}
