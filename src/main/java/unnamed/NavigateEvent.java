package unnamed;

/**
 * Asks the main screen to show one of its pages.
 */
public class NavigateEvent {
    public enum NavigateTarget {
        START_PAGE, USERCENTER_PAGE
    }

    public final NavigateTarget target;

    public NavigateEvent(NavigateTarget target) {
        this.target = target;
    }
}
