package unnamed;

import android.support.v4.app.Fragment;

/**
 * Container request for the given fragment, added over the main container.
 */
public class FragmentSuggestionView extends AddContainerRequest {
    public FragmentSuggestionView(Fragment fragmentIn) {
        super(fragmentIn, EventType.Add);
    }
}
