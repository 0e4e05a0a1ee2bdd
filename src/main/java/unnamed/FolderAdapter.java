package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.UrlUtils;

import java.util.LinkedList;
import java.util.List;

public class FolderAdapter extends BaseAdapter
                           implements BaseGridItem.ItemObserver,
                                      FavoriteFolder.FolderListener,
                                      FavoriteManager.SyncCallback {
    /** Notified when the folder content changes. */
    public interface FolderAdapterListener {
        void onDataChanged();
        void onInvalidated2();
        void onFolderChanged(FavoriteFolder folder, int index);
        void onFavoriteAdded(FavoriteFolder folder, BaseGridItem favorite, int index);
        void onFavoriteMoved(FavoriteFolder folder, BaseGridItem favorite, int index);
        void onFavoriteStateChanged(FavoriteFolder folder, BaseGridItem favorite,
                                    BaseGridItem.ChangeType reason);
    }

    private final List<FolderAdapterListener> listeners = new LinkedList<>();
    private final FavoriteFolder folder;
    private FavoritesGridAdapter viewFactory;

    public enum ScrollState {
        UNKNOWN,
        SCROLLED_OUT_OF_VIEW,
    }

    public FolderAdapter(Context context, BaseGridItem folder) {
        this.folder = (FavoriteFolder)folder;
    }

    public FolderAdapter(Context context) {
        this(context, FavoriteManager.getInstance().getRootFolder());
    }

    public void setViewFactory(FavoritesGridAdapter factory) {
        viewFactory = factory;
    }

    /** Registers a listener and start observers if it's the first listener. */
    public void addListener(FolderAdapterListener listener) {
        if (listeners.isEmpty()) {
            folder.addObserver((FavoriteFolder.FolderListener) this);
            if (folder == FavoriteManager.getInstance().getRootFolder()) {
                folder.addObserver((BaseGridItem.ItemObserver) this);
            }
            FavoriteManager.getInstance().addCallback(this);
        }
        listeners.add(listener);
    }

    /** Removes the listener and stop observers if it's the last listener. */
    public void removeListener(FolderAdapterListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            folder.removeObserver((FavoriteFolder.FolderListener) this);
            if (folder == FavoriteManager.getInstance().getRootFolder()) {
                folder.removeObserver((BaseGridItem.ItemObserver) this);
            }
            FavoriteManager.getInstance().removeCallback(this);
        }
    }

    /**
     * Returns the position of the item if it comes from this folder, -1 otherwise.
     * It uses the view factory to get the data, don't use before calling
     * {@link #setViewFactory(FavoritesGridAdapter)}.
     */
    public int getPositionOf(View view) {
        BaseGridItem item = viewFactory.getItem(view);
        return folder.indexOfChild(item);
    }

    public boolean isSameFolder(FavoriteFolder folder) {
        return folder != null && folder.getId() == this.folder.getId();
    }

    /** Moves a favorite relative to the given target item. */
    public void moveFavoriteBefore(BaseGridItem favorite, BaseGridItem target) {
        FavoriteManager.getInstance().moveFavorite(favorite, target);
    }

    /** Removes the given folder if it is empty. */
    public void dropOnFolder(FavoriteFolder dst) {
        FavoriteManager.getInstance().removeEmptyFolder(dst);
    }

    /** Moves a favorite to dst, or to the current folder if dst is null. */
    public void moveFavoriteTo(BaseGridItem favorite, FavoriteFolder dst) {
        FavoriteManager.getInstance().moveIntoFolder(favorite, dst == null ? folder : dst);
    }

    /** Moves a favorite from src position to targetIndex. */
    public void moveItem(int src, int targetIndex) {
        if (src != targetIndex) {
            // No need to call the provider if the new target location is the old location.
            if (targetIndex - 1 != src || targetIndex != this.getCount()) {
                int adjustedTargetIndex = adjustTargetIndex(src, targetIndex);
                moveFavoriteAfter(
                    (BaseGridItem)getItem(src),
                    (adjustedTargetIndex >= 0 ? (BaseGridItem) getItem(adjustedTargetIndex) : null));
            }
        }
    }

    /** Moves an item to the given target position, inserting it if it is not in this folder. */
    public void moveItemTo(BaseGridItem item, int targetIndex) {
        int src = folder.indexOfChild(item);
        if (src >= 0) {
            moveItem(src, targetIndex);
        } else {
            int adjustedTargetIndex = adjustTargetIndex(-1, targetIndex - 1);
            moveFavoriteAfter(
                item,
                (adjustedTargetIndex >= 0 ? (BaseGridItem) getItem(adjustedTargetIndex) : null));
        }
    }

    private int adjustTargetIndex(int srcIndex, int targetIndex) {
        if (srcIndex > targetIndex) {
            return targetIndex - 1;
        }
        if (targetIndex >= getCount()) {
            return targetIndex - 1;
        }
        return targetIndex;
    }

    /** Inserts a favorite into this folder at the given target. */
    private void moveFavoriteAfter(BaseGridItem item, BaseGridItem target) {
        FavoriteManager.getInstance().insertFavorite(item, folder, target);
    }

    @Override
    public int getCount() {
        return folder.isRecentlyClicked();
    }

    @Override
    public Object getItem(int position) {
        return folder.getChild(position);
    }

    @Override
    public long getItemId(int position) {
        return ((BaseGridItem)getItem(position)).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        return viewFactory.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return ((BaseGridItem)getItem(position)).getViewType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup container) {
        return viewFactory.getView((BaseGridItem)getItem(position), convertView, container);
    }

    public void onScrolledOut(View view, ScrollState scrollState) {
        viewFactory.onScrolledOut(view, scrollState);
    }

    @Override
    public void onItemAdded(BaseGridItem item) {
        if (!UrlUtils.isSpeedDialFarmUrl(item.getUrl())) {
            DrarinoStatsReporter.logEvent(new SpeedDialEvent(item.getTitle(),
                    item.getUrl(), SpeedDialEvent.SpeedDialAction.ACTION_ADD));
        }

        for (FolderAdapterListener listener : listeners) {
            listener.onFolderChanged(folder, folder.indexOfChild(item));
        }
    }

    @Override
    public void onItemRemoved(BaseGridItem item, int index) {
        for (FolderAdapterListener listener : listeners) {
            listener.onFavoriteAdded(folder, item, index);
        }
    }

    @Override
    public void onItemChanged(BaseGridItem item, BaseGridItem.ChangeType reason) {
        for (FolderAdapterListener listener : listeners) {
            listener.onFavoriteStateChanged(folder, item, reason);
        }
    }

    @Override
    public void onItemMoved(BaseGridItem item, int index) {
        for (FolderAdapterListener listener : listeners) {
            listener.onFavoriteMoved(folder, item, index);
        }
        DrarinoStatsReporter.logEvent(new SpeedDialEvent(item.getTitle(),
                item.getUrl(), SpeedDialEvent.SpeedDialAction.ACTION_MOVE));
    }

    @Override
    public void onBatchStarted() {
        for (FolderAdapterListener listener : listeners) {
            listener.onDataChanged();
        }
    }

    @Override
    public void onBatchFinished() {
        for (FolderAdapterListener listener : listeners) {
            listener.onInvalidated2();
        }
    }
}
