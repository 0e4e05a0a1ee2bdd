package unnamed;

import com.drarino.browser.R;

/**
 * Drawable states that the app's views add to the platform's.
 */
public final class DrawableStateSets {

    /** The state of a view drawn in night mode. */
    public static final int[] NIGHT_MODE_STATE = {R.attr.state_night_mode};

    private DrawableStateSets() {
    }
}
