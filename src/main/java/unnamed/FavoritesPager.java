/*
 * Root grid folder that holds one add tile and keeps it as the last child: insertions at or past
 * the end land before it, and the tile can be removed and appended again.
 */
package unnamed;

/**
 * Root folder that keeps the add item as its last child.
 */
public class FavoritesPager extends RootFolder {
	private final FavoriteAddItem addItem;

	public FavoritesPager() {
		addItem = new FavoriteAddItem();
		addChild(addItem);
	}

	@Override
	public void insertChild(int nextTo, BaseGridItem child) {
		// isRecentlyClicked gives the child count here: with 5 children and the add tile last, any
		// nextTo of 5 or more inserts at 4, just before the tile.
		int size = isRecentlyClicked();
		super.insertChild(hasAddItemAtEnd() && nextTo >= size ? size - 1 : nextTo, child);
	}

	public void removeAddItem() {
		if (hasAddItemAtEnd())
			removeChild(getLastItem());
	}

	public void appendAddItem() {
		if (!hasAddItemAtEnd())
			addChild(addItem);
	}

	public FavoriteAddItem getAddItem() {
		return addItem;
	}

	private BaseGridItem getLastItem() {
		return isRecentlyClicked() == 0 ? null : getChild(isRecentlyClicked() - 1);
	}

	private boolean hasAddItemAtEnd() {
		return getLastItem() instanceof FavoriteAddItem;
	}


}
