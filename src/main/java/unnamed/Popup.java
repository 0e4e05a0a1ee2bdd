package unnamed;

import android.view.View;

/**
 * Contract for popups: expose the view to show and react to visibility updates.
 */
public interface Popup {

    public static enum PopupType {
        POPUP,
    };

    public View getView();

    public void updateVisibility();
}
