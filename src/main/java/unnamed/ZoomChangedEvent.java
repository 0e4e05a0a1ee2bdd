/*
 * Event from the zoom buttons: enabled is true for zoom in, and textView shows the size.
 */
package unnamed;

import android.widget.TextView;

public class ZoomChangedEvent {
    public final boolean enabled;

    public final TextView textView;

    public ZoomChangedEvent(boolean enabled, TextView textView) {

        this.enabled = enabled;

        this.textView = textView;
    }
}
