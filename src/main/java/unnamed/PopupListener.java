package unnamed;

/**
 * Told when a com.opera.android.custom_views.Popup is dismissed, and afterwards when the dismissal
 * was a cancel (a click outside the content).
 */
public interface PopupListener {
    void onDismissed();

    void onCancelled();
}
