package unnamed;

import android.app.Fragment;

/**
 * Container request for the given fragment; adds nothing beyond the inherited constructor.
 */
public class FragmentSuggestionView extends AddContainerRequest {
    public FragmentSuggestionView(Fragment fragmentIn) {
        super(fragmentIn);
    }
}
