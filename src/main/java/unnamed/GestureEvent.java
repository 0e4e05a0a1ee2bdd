/*
 * Pairs a gesture phase (start, update, next, previous or cancel) with a free-form string tag.
 */
package unnamed;

public class GestureEvent {
    public String tag;
    public GestureState state;

    public GestureEvent(GestureState gestureState, String tag) {
        this.state = gestureState;
        this.tag = tag;
    }

    public enum GestureState {
        START,
        UPDATE,
        NEXT,
        PREVIOUS,
        CANCEL
    }
}
