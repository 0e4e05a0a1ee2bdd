package unnamed;

/**
 * Posted by removeFromParent when an attached popup is removed.
 */
public class PopupDismissEvent {
    public final AnchoredPopup popup;

    public PopupDismissEvent(AnchoredPopup popup) { this.popup = popup; }
}
