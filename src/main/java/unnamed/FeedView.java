/*
 * Exposes a channel's list UI on top of ItemFeed: its RecyclerView, the controller feeding it,
 * visibility, the refresh indicator and saved state.
 */
package unnamed;

import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;

/**
 * 频道列表样式管理器
 * */
public interface FeedView extends ItemFeed {

    RecyclerView getRecyclerView();

    FeedController getController();

    void show();

    void hide();

    void restoreState(Parcelable state);

    Parcelable saveState();

    boolean hasContent();

    void setRefreshing(boolean originMode);

}
