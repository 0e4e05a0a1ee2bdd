package unnamed;

import android.view.ViewTreeObserver;

import com.opera.android.custom_views.Popup;

/**
 * Re-reads a popup's anchor rect on every global layout while it has a spawner; once the popup is
 * detached (no spawner) the listener removes itself.
 */
public class PopupLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final Popup popup;

    public PopupLayoutListener(Popup popup) {
        this.popup = popup;
    }

    @Override
    public void onGlobalLayout() {
        if (popup.anchorProvider == null) {
            popup.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            return;
        }
        Popup.refreshAnchorRect(popup);
    }
}
