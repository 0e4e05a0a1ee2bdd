package unnamed;

/**
 * Posted when the main UI has drawn its first frame.
 */
public class StartupCompleteEvent {

    public StartupCompleteEvent() {
    }
}
