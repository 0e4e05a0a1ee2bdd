package unnamed;

/**
 * The soft keyboard came up (locked: the address field is being edited) or went down.
 */
public class EditLockEvent {
    public final boolean locked;

    public EditLockEvent(boolean locked) {
        this.locked = locked;
    }
}
