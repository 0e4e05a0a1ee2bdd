package unnamed;

import android.view.View;

/**
 * The content that a pull controller moves: its view, and whether it is scrolled to its start,
 * where a downward pull belongs to the controller rather than to the content.
 */
public interface ScrollableWidget {
    View getView();

    boolean isAtStart();
}
