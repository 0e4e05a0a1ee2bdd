package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Follows a news list's scrolling: tells whether the list is at its top after each scroll, and
 * when the last card has come into view.
 */
public abstract class FeedScrollListener extends RecyclerView.OnScrollListener {

    public abstract void onTopStateChanged(boolean atTop);

    public abstract void onReachEnd(View v);

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
        onTopStateChanged(!recyclerView.canScrollVertically(-1));
        int itemCount = lm.getItemCount();
        if (dy > 0 && itemCount > 0 && lm.findLastVisibleItemPosition() == itemCount - 1) {
            onReachEnd(recyclerView);
        }
    }
}
