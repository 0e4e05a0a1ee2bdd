package unnamed;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A news list as the pull controller's content. The page controller overrides isEnabled; the
 * pull moves the list whatever it answers.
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
