package unnamed;

import android.view.View;

import com.opera.android.custom_views.Popup;

/**
 * Clicks on a popup's own area outside its content cancel the popup: it is dismissed and its
 * listener told of the cancel.
 */
public class PopupClickListener implements View.OnClickListener {
    private final Popup popup;

    public PopupClickListener(Popup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        Popup.dismissAndNotify(popup);
    }
}
