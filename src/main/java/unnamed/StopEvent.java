package unnamed;

/**
 * Posted when loading stops, or is asked to stop.
 */
public class StopEvent {
    public final boolean stopped;

    public StopEvent(boolean stopped) {
        this.stopped = stopped;
    }
}
