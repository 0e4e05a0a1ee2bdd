package unnamed;

import android.graphics.Rect;
import android.view.View;

import com.opera.android.custom_views.Popup;

/**
 * Spawner that anchors a popup to the screen bounds of a view.
 */
public class PopupAttachTask implements Popup.Spawner {
    private final Popup popup;
    private final View view;

    public PopupAttachTask(Popup popup, View view) {
        this.popup = popup;
        this.view = view;
    }

    @Override
    public Rect getSpawnRect() {
        return Popup.getViewBounds(view);
    }
}
