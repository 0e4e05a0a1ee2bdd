package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A news list as the pull controller's content. isEnabled tells whether the list's items take
 * part in the pull; the content itself is always moved.
 */
public class AdapterHost implements ScrollableWidget {
    private final RecyclerView list;

    public AdapterHost(RecyclerView list) {
        this.list = list;
    }

    @Override
    public View getView() {
        return list;
    }

    @Override
    public boolean isAtStart() {
        return !list.canScrollVertically(-1);
    }

    public boolean isEnabled() {
        return true;
    }
}
