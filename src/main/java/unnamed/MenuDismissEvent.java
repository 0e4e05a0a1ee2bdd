package unnamed;

/**
 * Asks the open menu to close.
 */
public class MenuDismissEvent {

    public MenuDismissEvent() {
    }
}
