package unnamed;

/**
 * Fullscreen mode was turned on or off.
 */
public class FullscreenEvent {
    public final boolean fullscreen;

    public FullscreenEvent(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }
}
