package unnamed;

import android.support.v4.app.Fragment;

/**
 * An ActionEvent for a popup fragment: the main activity shows it like any fragment operation and
 * dims the main frame under it.
 */
public class FragmentHolder extends ActionEvent {
    public FragmentHolder(Fragment fragment, EventType type) {
        super(fragment, type);
    }
}
