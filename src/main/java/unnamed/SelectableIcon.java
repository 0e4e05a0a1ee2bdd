/*
 * Pairs a drawable with a selected flag, both public and freely reassignable.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public class SelectableIcon {
    public boolean selected;
    public Drawable icon;

    public SelectableIcon(boolean selected, Drawable icon) {
        this.selected = selected;
        this.icon = icon;
    }
}
