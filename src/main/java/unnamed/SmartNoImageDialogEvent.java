package unnamed;

/**
 * Asks for the smart no-image mode dialog.
 */
public class SmartNoImageDialogEvent {

    public SmartNoImageDialogEvent() {
    }
}
