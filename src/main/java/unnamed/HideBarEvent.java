package unnamed;

/**
 * Asks the action bar to hide.
 */
public class HideBarEvent {

    public HideBarEvent() {
    }
}
