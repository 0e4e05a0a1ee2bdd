package unnamed;

/**
 * Asks the main activity to move the action bar to the given left position.
 */
public class ActionBarHorizontalEvent {
    public final int position;

    public ActionBarHorizontalEvent(int position) {
        this.position = position;
    }
}
