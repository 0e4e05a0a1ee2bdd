/*
 * Something a context menu can open for: it supplies its tab controller and an anchor rectangle
 * relative to its view.
 */
package unnamed;

import android.graphics.Rect;

public interface ContextMenuTarget {
    TabController getController();

    Rect getAnchorRect();
}
