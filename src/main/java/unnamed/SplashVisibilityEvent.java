package unnamed;

// Published when splash appears or disappers during launch process.
public class SplashVisibilityEvent {
    /**
     * SplashAdFragment posts true before loading an ad and false when closing.
     */
    public boolean visible;

    public SplashVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
