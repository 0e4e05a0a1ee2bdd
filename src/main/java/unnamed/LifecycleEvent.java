package unnamed;

/**
 * The main activity resumed, paused or is being destroyed.
 */
public class LifecycleEvent {
    public enum AppState {
        RESUME,
        PAUSE,
        DESTROY
    }

    public final AppState state;

    public LifecycleEvent(AppState state) {
        this.state = state;
    }
}
