package unnamed;

/**
 * Posted when the splash ad starts (false) and when it is finished (true).
 */
public class SplashFinishEvent {
    public final boolean finished;

    public SplashFinishEvent(boolean finished) {
        this.finished = finished;
    }
}
