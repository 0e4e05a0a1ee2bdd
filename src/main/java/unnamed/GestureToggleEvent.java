package unnamed;

/**
 * Posted when a view takes the drag gestures (active) or gives them back.
 */
public class GestureToggleEvent {
    public final boolean active;

    public GestureToggleEvent(boolean active) {
        this.active = active;
    }
}
