/*
 * Statistics event with a caller-chosen name that carries only the base fields.
 */
package unnamed;

public class PlainPushMessage extends StatsEvent {
    private static final long serialVersionUID = 1L;

    public PlainPushMessage(String eventName) {
        super(eventName);
    }
}
