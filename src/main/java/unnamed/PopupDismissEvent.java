/*
 * Carries the popup view that removeFromParent has just detached.
 */
package unnamed;

public class PopupDismissEvent {
    public final android.view.View popup;

    public PopupDismissEvent(android.view.View popup) { this.popup = popup; }
}
