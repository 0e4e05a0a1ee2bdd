package unnamed;

/**
 * Asks for the fullscreen mode to be shown or left.
 */
public class FullscreenRequestEvent {
    public final boolean visible;

    public FullscreenRequestEvent(boolean visible) {
        this.visible = visible;
    }
}
