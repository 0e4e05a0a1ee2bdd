/*
 * Shows the children of one favorites container in an Android adapter view, and turns drag
 * positions into moves done by the FavoriteManager singleton. Items, ids and view types are read
 * from the container by index. View creation and reset are handed to a FavoriteAdapterUI, which
 * must be set with setAdapterUI before getView, getViewTypeCount, getPositionForView or resetView
 * runs. Container, item and batch callbacks are subscribed only while at least one
 * FavoritesAdapterListener is registered, and each one is relayed to every registered listener
 * together with this adapter's container.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class FavoritesAdapter extends BaseAdapter
	implements Favorite.FavoriteListener, FavoriteContainer.ContainerListener, FavoriteManager$BatchProcessingListener
{
	/**
	 * The container whose children are shown; it is fixed at construction, and every index used by
	 * this adapter is a position inside it.
	 */
	private final FavoriteContainer container;

	private FavoriteAdapterUI adapterUi;
	/**
	 * When this list goes from empty to non-empty or back, addListener and removeListener
	 * subscribe this adapter to the container and manager or unsubscribe it.
	 */
	private final List listeners = new LinkedList();

	public FavoritesAdapter(Context context)
	{
		// Without an explicit container the adapter shows the manager's root.
		this(context, FavoriteManager.getInstance().getRoot());
	}

	public FavoritesAdapter(Context context, Favorite favorite)
	{
		// Only containers are accepted; with assertions off, a non-container fails at the cast
		// below with a ClassCastException.
		assert favorite instanceof FavoriteContainer;
		container = (FavoriteContainer)favorite;
	}

	// Converts a drop position into the index of the anchor item, or -1 if there is none.
	private int adjustTargetIndex(int fromIndex, int toIndex)
	{
		// The result is the index of the anchor item passed to moveToContainerBefore. When moving
		// up, the anchor is the item just before the drop slot; past the end, it is the last item;
		// otherwise toIndex is kept. Example with count 5: from 4 to 1 gives 0, from 1 to 5 gives
		// 4, from 1 to 3 gives 3.
		if (fromIndex > toIndex)
			toIndex--;
		else if (toIndex >= getCount())
		{
			// A slot past the end may only be the one just after the last item, which equals the
			// count.
			assert toIndex == getCount();
			toIndex--;
		}
		return toIndex;
	}

	private void moveFavorite(Favorite favorite, Favorite favorite1)
	{
		// The anchor is null when the adjusted index was negative.
		FavoriteManager.getInstance().moveToContainerBefore(favorite, container, favorite1);
	}

	@Override
	public void onBatchProcessingStarted()
	{
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext())
			((FavoritesAdapterListener)iterator.next()).onBatchStarted();
	}

	@Override
	public void onBatchProcessingEnded()
	{
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext())
			((FavoritesAdapterListener)iterator.next()).onBatchEnded();
	}

	public int getCount()
	{
		return container.notifyVisualStateChanged();
	}

	public Object getItem(int index)
	{
		return container.getFavorite(index);
	}

	public long getItemId(int index)
	{
		// Ids come from the favorites themselves, which hasStableIds relies on.
		return ((Favorite)getItem(index)).getId();
	}

	public int getItemViewType(int index)
	{
		// The view type is the ordinal of the favorite's view-type enum, so it must stay below the
		// count reported by the UI.
		return ((Favorite)getItem(index)).getViewType().ordinal();
	}

	public int getPositionForView(View view)
	{
		// Maps the view back to its favorite through the UI, then to that favorite's current index
		// in this container.
		Favorite favorite = adapterUi.getFavorite(view);
		return container.indexOfFavorite(favorite);
	}

	public View getView(int index, View view, ViewGroup viewgroup)
	{
		return adapterUi.getView((Favorite)getItem(index), view, viewgroup);
	}

	public int getViewTypeCount()
	{
		return adapterUi.getViewTypeCount();
	}

	public boolean hasStableIds()
	{
		return true;
	}

	public void moveFavorite(int fromIndex, int toInsert)
	{
		// Skips moves that change nothing: the same slot, or dropping the last item on the end
		// slot. Example with count 5: from 4 to 5 is ignored, while from 3 to 5 moves.
		if (fromIndex != toInsert && (toInsert - 1 != fromIndex || toInsert != getCount()))
		{
			int target = adjustTargetIndex(fromIndex, toInsert);
			// A negative anchor index becomes a null anchor.
			moveFavorite((Favorite)getItem(fromIndex), target >= 0 ? (Favorite)getItem(target): null);
		}
	}

	public void moveFavoriteAfter(Favorite favorite, Favorite favorite1)
	{
		FavoriteManager.getInstance().moveInto(favorite, favorite1);
	}

	public void moveFavoriteTo(Favorite favorite, FavoriteContainer favoritecontainer)
	{
		// A null target container falls back to this adapter's own container.
		FavoriteManager.getInstance().moveToContainer(favorite, favoritecontainer != null ? favoritecontainer : container);
	}

	public void moveFavoriteToPosition(Favorite favorite, int position)
	{
		// A favorite already in this container is moved by index. A favorite from elsewhere gets
		// its anchor from position - 1; position 0 gives a null anchor, and position 3 anchors at
		// index 2.
		int index = container.indexOfFavorite(favorite);
		if (index >= 0)
			moveFavorite(index, position);
		else
		{
			int target = adjustTargetIndex(-1, position - 1);
			moveFavorite(favorite, target >= 0 ? (Favorite)getItem(target): null);
		}
	}

	@Override
	public void onFavoriteAdded(Favorite favorite)
	{
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext())
			((FavoritesAdapterListener)iterator.next()).onFavoriteRemoved(container, container.indexOfFavorite(favorite));
	}

	@Override
	public void onFavoriteRemoved(Favorite favorite, int index)
	{
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext())
			((FavoritesAdapterListener)iterator.next()).onFavoriteAdded(container, favorite, index);
	}

	@Override
	public void onFavoriteMoved(Favorite favorite, int index)
	{
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext())
			((FavoritesAdapterListener)iterator.next()).onFavoriteDeleted(container, favorite, index);
	}

	@Override
	public void onFavoriteUpdated(Favorite favorite, Favorite.UpdateReason updatereason)
	{
		Iterator iterator = listeners.iterator();
		while (iterator.hasNext())
			((FavoritesAdapterListener)iterator.next()).onFavoriteUpdated(container, favorite, updatereason);
	}

	public void openContainer(FavoriteContainer favoritecontainer)
	{
		FavoriteManager.getInstance().removeEmptyContainer(favoritecontainer);
	}

	public void addListener(FavoritesAdapterListener favoritesadapterlistener)
	{
		// The first listener subscribes this adapter to container changes, to item changes only
		// for the root, and to manager batches; removeListener undoes the same three steps.
		if (listeners.isEmpty())
		{
			container.addContainerListener(this);
			if (container == FavoriteManager.getInstance().getRoot())
				container.addListener(this);
			FavoriteManager.getInstance().addBatchListener(this);
		}
		// A listener added twice is stored twice and gets each event twice; one remove call drops
		// only one copy.
		listeners.add(favoritesadapterlistener);
	}

	public void removeListener(FavoritesAdapterListener favoritesadapterlistener)
	{
		listeners.remove(favoritesadapterlistener);
		if (listeners.isEmpty())
		{
			container.removeContainerListener(this);
			if (container == FavoriteManager.getInstance().getRoot())
				container.removeListener(this);
			FavoriteManager.getInstance().removeBatchListener(this);
		}
	}

	public boolean isSameContainer(FavoriteContainer favoritecontainer)
	{
		// Compares by id, not by reference, so another instance of the same container matches;
		// null gives false.
		return favoritecontainer != null && favoritecontainer.getId() == container.getId();
	}

	public void setAdapterUI(FavoriteAdapterUI favoriteadapterui)
	{
		adapterUi = favoriteadapterui;
	}

	public void resetView(View view, ResetReason resetreason) {
		adapterUi.reset(view, resetreason);
	}

	/**
	 * Callbacks relayed by this adapter; each call carries the adapter's container.
	 */
	public interface FavoritesAdapterListener
	{

		void onBatchStarted();

		void onFavoriteRemoved(FavoriteContainer favoritecontainer, int index);

		void onFavoriteAdded(FavoriteContainer favoritecontainer, Favorite favorite, int index);

		void onFavoriteUpdated(FavoriteContainer favoritecontainer, Favorite favorite, Favorite.UpdateReason updatereason);

		void onBatchEnded();

		void onFavoriteDeleted(FavoriteContainer favoritecontainer, Favorite favorite, int index);

	}

	/**
	 * Passed through resetView to the UI's reset to give the reason a view is being reset.
	 */
	public enum ResetReason
	{
		UNKNOWN,
		SCROLLED_OUT_OF_VIEW
	}
}
