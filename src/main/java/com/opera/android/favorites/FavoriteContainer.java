/*
 * Keeps an ordered list of child favorites, with each child's container link kept in step on every
 * add, move and remove. Every change is reported to this container's own ContainerListeners, then
 * to the parent container's listeners as an update of this folder. A lock counter lets callers
 * mark the container busy with nested lock and unlock pairs. When bound as a grid cell, the folder
 * shows a preview grid backed by a new adapter over its own children.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Abstract class encapsulating a list of {@link Favorite} items.
 *
 * Supports ways to traverse, add, remove and move favorites in the list.
 */
public abstract class FavoriteContainer extends Favorite {

    private final List children;
    private final List listeners2;
    /**
     * Number of outstanding lock calls; the container counts as locked while it is above zero.
     */
    private int lockCount;

    public boolean isLocked()
    {
        return lockCount > 0;
    }

    /**
     * A negative index appends. In every case the child's container link is pointed at this
     * container.
     */
    private void addToChildren(int index, Favorite favorite)
    {
        if(index >= 0)
            children.add(index, favorite);
        else
            children.add(favorite);
        favorite.setContainer(this);
    }

    private void detachFavorite(Favorite favorite)
    {
        favorite.setContainer((FavoriteContainer)null);
        children.remove(favorite);
    }

    public Favorite getFavorite(int position)
    {
        // notifyVisualStateChanged returns the child count, so the position must be a valid list
        // index.
        assert position >= 0 && position < notifyVisualStateChanged();
        return (Favorite)children.get(position);
    }

    /**
     * Searches direct children only, not nested containers, and returns null when no id matches.
     */
    public Favorite findFavoriteById(long id)
    {
        for (Iterator iterator = children.iterator(); iterator.hasNext();) {
            Favorite favorite = (Favorite)iterator.next();
            if (favorite.getId() == id)
                return favorite;
        }
        return null;
    }

    @Override
    public void activate()
    {
        EventDispatcher.post(new FavoriteContainerActivateOperation(this));
    }

    /**
     * Each bind builds a fresh adapter over this container for the preview grid; recycleView
     * clears it again.
     */
    @Override
    public void bindView(Context context, View v){
        FolderPreviewLayout folderGrid = (FolderPreviewLayout) v.findViewById(R.id.folder_grid);
        FavoritesAdapter adapter = new FavoritesAdapter(context, this);
        adapter.setAdapterUI(new FavoriteAdapterPreviewUI());
        folderGrid.setAdapter(adapter);

        TextView textView = (TextView)v.findViewById(R.id.title);
        textView.setText(getTitle());
    }

    @Override
    public void recycleView(View v){
        FolderPreviewLayout folderGrid = (FolderPreviewLayout) v.findViewById(R.id.folder_grid);
        folderGrid.setAdapter(null);
    }

    /**
     * Listeners are iterated directly here, so unlike removeFavorite they must not unregister
     * during onFavoriteAdded.
     */
    public void insertFavorite(int index, Favorite favorite)
    {
        addToChildren(index, favorite);
        Iterator iterator = listeners2.iterator();
        while(iterator.hasNext())
            ((ContainerListener)iterator.next()).onFavoriteAdded(favorite);

        // The parent is told this folder changed, so its view of the folder, such as a preview,
        // can refresh.
        if (getContainer() != null)
            getContainer().notifyListeners(this, UpdateReason.FAVORITE_ADDED);
    }

    public void addFavorite(Favorite favorite)
    {
        insertFavorite(-1, favorite);
    }

    /**
     * position is counted in the list before the item is removed. Moving down therefore drops one
     * to account for the shift. For [A,B,C,D], moving A to 3 removes it to give [B,C,D], inserts
     * at 2, and gives [B,C,A,D]. Listeners receive the old index. An equal position changes
     * nothing and notifies nobody.
     */
    public void moveFavorite(Favorite movee, int position)
    {
        int old_position = children.indexOf(movee);
        assert old_position >= 0 && old_position < notifyVisualStateChanged();
        if(old_position != position)
        {
            detachFavorite(movee);
            if(old_position < position)
                position--;
            addToChildren(position, movee);
            Iterator iterator = listeners2.iterator();
            while(iterator.hasNext())
                ((ContainerListener)iterator.next()).onFavoriteMoved(movee, old_position);

            if (getContainer() != null)
                getContainer().notifyListeners(this, UpdateReason.FAVORITE_MOVED);
        }
    }

    public void addContainerListener(ContainerListener listener)
    {
        assert !listeners2.contains(listener);
        listeners2.add(listener);
    }

    public void removeFavorite(Favorite favorite)
    {
        // The index is taken before detaching so listeners get the removed item's former slot; it
        // is -1 if the item was not a child.
        int position = children.indexOf(favorite);
        detachFavorite(favorite);
        // Iterate over a copy so listeners may unregister themselves.
        for(Iterator iterator = (new ArrayList(listeners2)).iterator(); iterator.hasNext();)
            ((ContainerListener)iterator.next()).onFavoriteRemoved(favorite, position);

        if (getContainer() != null)
            getContainer().notifyListeners(this, UpdateReason.FAVORITE_REMOVED);
    }

    public void removeContainerListener(ContainerListener listener)
    {
        assert listeners2.contains(listener);
        listeners2.remove(listener);
    }

    public int indexOfFavorite(Favorite favorite)
    {
        return children.indexOf(favorite);
    }

    @Override
    public FavoriteAdapterUI.Type getViewType() {
        return FavoriteAdapterUI.Type.FOLDER_VIEW_TYPE;
    }

    @Override
    public boolean isContainer()
    {
        return true;
    }

    public int notifyVisualStateChanged()
    {
        return children.size();
    }

    @Override
    public boolean isPinned()
    {
        return true;
    }

    public boolean isOpenable()
    {
        return true;
    }

    /**
     * Calls nest, so every lock needs a matching unlock before isLocked turns false.
     */
    public void lock()
    {
        lockCount++;
    }

    public void unlock()
    {
        assert lockCount > 0;
        lockCount--;
    }

    public FavoriteContainer()
    {
        children = new LinkedList();
        listeners2 = new LinkedList();
    }

    public interface ContainerListener {

        public void onFavoriteAdded(Favorite favorite);

        public void onFavoriteMoved(Favorite favorite, int oldPosition);

        public void onFavoriteRemoved(Favorite favorite, int index);
    }
}
