package unnamed;

/**
 * Asks to clear the passwords that pages saved.
 */
public class ClearSavedPasswordsEvent {

    public ClearSavedPasswordsEvent() {
    }
}
