package unnamed;

import android.view.View;

/**
 * Contract for popups: expose the view to show, react to visibility updates and close.
 */
public interface Popup {

    public static enum PopupType {
        POPUP,
    };

    public View getView();

    public void updateVisibility();

    public void dismiss();
}
