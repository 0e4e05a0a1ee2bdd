package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.favorites.FolderPreviewLayout;
import com.tencent.mtt.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a root folder or a subfolder of favorites.
 */
public abstract class FavoriteFolder extends BaseGridItem {
  /** List of favorites that belong to the folder. */
  private final List<BaseGridItem> children = new LinkedList<>();
  /** List of observers listening for changes in the folder. */
  private final List<FolderListener> listeners = new LinkedList<>();
  /** The number of locks held on this folder. */
  private int lockCount;

  @Override
  public FavoritesGridAdapter.ViewType getViewType() {
      return FavoritesGridAdapter.ViewType.FOLDER_VIEW_TYPE;
  }

  @Override
  public void bindView(Context context, View view) {
      FolderPreviewLayout folderGrid = (FolderPreviewLayout) view.findViewById(R.id.folder_grid);
      FolderAdapter adapter = new FolderAdapter(context, this);
      adapter.setViewFactory(new FolderPreviewAdapter());
      folderGrid.setFolderAdapter(adapter);
      ((TextView) view.findViewById(com.pw.R.id.title)).setText(getTitle());
  }

  @Override
  public void onViewRecycled(View view) {
      ((FolderPreviewLayout)view.findViewById(R.id.folder_grid)).setFolderAdapter(null);
  }

  @Override
  public void onActivate() {
      EventDispatcher.post(new FolderEvent(this));
  }

  /** Adds an observer that is notified of changes in the folder. */
  public void addObserver(FolderListener listener) {
      listeners.add(listener);
  }

  /** Removes an observer from the folder. */
  public void removeObserver(FolderListener listener) {
      listeners.remove(listener);
  }

  /** Adds an item to the end of the folder. */
  public void addChild(BaseGridItem item) {
      insertChild(-1, item);
  }

  /** Inserts an item into the folder at the given index. */
  public void insertChild(int index, BaseGridItem item) {
      insertChildAt(index, item);

      for (FolderListener listener : listeners) {
          listener.onItemAdded(item);
      }

      if (getParentNode() != null) {
          getParentNode().notifyObservers(this, ChangeType.FAVORITE_ADDED);
      }
  }

  /** Inserts the item at the given index, or at the end if the index is negative. */
  private void insertChildAt(int index, BaseGridItem item) {
      if (index >= 0) {
          children.add(index, item);
      } else {
          children.add(item);
      }
      item.setParentNode(this);
  }

  /** Removes an item from the folder. */
  public void removeChild(BaseGridItem item) {
      int index = children.indexOf(item);
      detachChild(item);

      List<FolderListener> listenersCopy = new ArrayList<>(listeners);
      for (FolderListener listener : listenersCopy) {
          listener.onItemRemoved(item, index);
      }

      if (getParentNode() != null) {
          getParentNode().notifyObservers(this, ChangeType.FAVORITE_REMOVED);
      }
  }

  private void detachChild(BaseGridItem item) {
      item.setParentNode(null);
      children.remove(item);
  }

  /** Moves a child item to the given index. */
  public void moveChild(BaseGridItem item, int index) {
      int origIndex = children.indexOf(item);
      if (origIndex == index) {
          return;
      }
      detachChild(item);
      // If we're moving forward we have to use index-1
      // since the item has been removed from the old index.
      insertChildAt(origIndex < index ? index - 1 : index, item);

      for (FolderListener listener : listeners) {
          listener.onItemMoved(item, origIndex);
      }

      if (getParentNode() != null) {
          getParentNode().notifyObservers(this, ChangeType.FAVORITE_MOVED);
      }
  }

  /** Returns the number of items in the folder. */
  public int isRecentlyClicked() {
      return children.size();
  }

  /** Returns the item at the given index. */
  public BaseGridItem getChild(int index) {
      return children.get(index);
  }

  /** Returns the index of the given item. */
  public int indexOfChild(BaseGridItem item) {
      return children.indexOf(item);
  }

  /** Searches child items with the given id and returns it, null if not found. */
  public BaseGridItem findChildById(long id) {
      for (BaseGridItem child : children) {
          if (child.getId() == id) {
              return child;
          }
      }
      return null;
  }

  /**
   * The folder is considered to be locked after this call until subsequent
   * calls of {@link #unlock()} release all locks.
   */
  public void lock() {
      lockCount++;
  }

  /** See {@link #lock()}. */
  public void unlock() {
      lockCount--;
  }

  /** Returns whether the folder holds at least one lock. */
  public boolean isLocked() {
      return lockCount > 0;
  }

  public FavoriteFolder findFolderByTitle(String title) {
      for (BaseGridItem child : children) {
          if (child.isPinned()) {
              String itemTitle = child.getTitle();
              if (itemTitle.equals(title)) {
                  return (FavoriteFolder)child;
              }
          }
      }
      return null;
  }

  @Override
  public boolean isPinned() {
      return true; // All folders are pinned items
  }

  public boolean canContainItems() {
      return true;
  }

  /**
   * An observer to be notified of changes in the folder.
   * onItemRemoved and onItemMoved indexes show the old position of the item.
   */
  public interface FolderListener {
      void onItemAdded(BaseGridItem item);
      void onItemMoved(BaseGridItem item, int index);
      void onItemRemoved(BaseGridItem item, int position);
  }

}
