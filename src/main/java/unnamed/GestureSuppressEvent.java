package unnamed;

/**
 * Asks the sliding menu to ignore edge drags for a moment.
 */
public class GestureSuppressEvent {

    public GestureSuppressEvent() {
    }
}
