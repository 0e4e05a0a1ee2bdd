/*
 * Event that NewsPageController posts with the new expanded state on each pull change.
 */
package unnamed;

public class NewsVisibilityEvent {
    public boolean visible;

    public NewsVisibilityEvent(boolean visible) {
        this.visible = visible;
    }
}
