package unnamed;

import android.support.v4.app.Fragment;

/**
 * Asks for a fragment to be shown over the main container (or as its type says).
 */
public class AddContainerRequest extends ActionEvent {

    public AddContainerRequest(Fragment fragment, EventType type) {
        super(fragment, type);
    }

    public AddContainerRequest(Fragment fragment, EventType type, int transition) {
        super(fragment, type, transition);
    }

    public AddContainerRequest(Fragment fragment, int transition) {
        super(fragment, EventType.Add, transition);
    }
}
