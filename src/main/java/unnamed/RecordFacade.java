/*
 * A single access point that forwards each call to one of three singletons: FavoriteStore for
 * items, folders, marks and reloads, HistoryManager for visited entries, and SearchHistory for
 * queries. Every forwarding method passes its arguments through unchanged and returns the target's
 * result as is, with no state, caching or checks of its own. The facade's method names often
 * differ from the calls they forward, so trace behaviour through the call in each body.
 */
package unnamed;

import java.util.List;

public class RecordFacade
{
	/**
	 * Created when the class initialises and never reassigned here, so getInstance never returns
	 * null.
	 */
	private static RecordFacade INSTANCE = new RecordFacade();

	private RecordFacade()
	{
	}

	public static RecordFacade getInstance()
	{
		return INSTANCE;
	}

	/**
	 * From addRecord through touch, calls go to FavoriteStore and a result means what the target
	 * returns. E.g. countKey yields findIdByTitle's result for the name, and count yields
	 * getSavedPageId's.
	 */
	public int addRecord(int type, int parentId, String query, String timestamp)
	{
		return FavoriteStore.getInstance().addItem(type, parentId, query, timestamp);
	}

	public List<Integer> getRecordIds(int id)
	{
		return FavoriteStore.getInstance().getChildren(id);
	}

	/**
	 * The RecordEventListener given here goes to FavoriteStore.setListener; its callbacks are
	 * declared at the end of this class.
	 */
	public void setCallback(RecordEventListener callback)
	{
		FavoriteStore.getInstance().setListener(callback);
	}

	public String getRecordName(int id)
	{
		return FavoriteStore.getInstance().getUuid(id);
	}

	public void setRecordName(int id, String name)
	{
		FavoriteStore.getInstance().setTitle(id, name);
	}

	public int countKey(String name)
	{
		return FavoriteStore.getInstance().findIdByTitle(name);
	}

	public int count()
	{
		return FavoriteStore.getInstance().getSavedPageId();
	}

	public int findRecord(int id, String date)
	{
		return FavoriteStore.getInstance().addFolder(id, date);
	}

	public int insertBlob(
			int order, int seq, int acc, String drive,
			String path, String pathHash, byte[] content
	)
	{
		return FavoriteStore.getInstance().addItemInFolder(order, seq, acc, drive, path, pathHash, content);
	}

	public int updateBlob(
			int order, int seq, int acc, String drive,
			String path, String pathHash, byte[] content
	)
	{
		return FavoriteStore.getInstance().addItemWithData(order, seq, acc, drive, path, pathHash, content);
	}

	public int putValue(int id, int value, String date)
	{
		return FavoriteStore.getInstance().addFolderWithCount(id, value, date);
	}

	/**
	 * Forwards to onItemAccessed; removing an item goes through removeById, which calls
	 * removeItem.
	 */
	public void deleteRecord(int id)
	{
		FavoriteStore.getInstance().onItemAccessed(id);
	}

	public String getText(int id)
	{
		return FavoriteStore.getInstance().getStatusText(id);
	}

	public int getFlags(int id)
	{
		return FavoriteStore.getInstance().getFirstMarkedChild(id);
	}

	public String getLabel(int id)
	{
		return FavoriteStore.getInstance().getPreviewPath(id);
	}

	public int getIntField(int id)
	{
		return FavoriteStore.getInstance().getLastChild(id);
	}

	public int getCounter(int id)
	{
		return FavoriteStore.getInstance().getLastMarkedChild(id);
	}

	public int getSize(int id)
	{
		return FavoriteStore.getInstance().getNextSibling(id);
	}

	public int getStatus(int id)
	{
		return FavoriteStore.getInstance().getParentId(id);
	}

	public int getKind(int id)
	{
		return FavoriteStore.getInstance().getItemOrder(id);
	}

	public int getTypeCode(int id)
	{
		return FavoriteStore.getInstance().getMarkState(id);
	}

	public String getTitle(int id)
	{
		return FavoriteStore.getInstance().getUrl(id);
	}

	public String getUrl(int id)
	{
		return FavoriteStore.getInstance().getImageFile(id);
	}

	public String getHost(int id)
	{
		return FavoriteStore.getInstance().getKey(id);
	}

	public String getPath(int id)
	{
		return FavoriteStore.getInstance().getItemTitle(id);
	}

	public boolean isLocked(int id)
	{
		return FavoriteStore.getInstance().isFolder(id);
	}

	public boolean isHidden(int id)
	{
		return FavoriteStore.getInstance().isSelected(id);
	}

	public void setTriple(int id, int value, int flags)
	{
		FavoriteStore.getInstance().moveItem(id, value, flags);
	}

	public void clear()
	{
		FavoriteStore.getInstance().normalizeSelection();
	}

	public void removeById(int id)
	{
		FavoriteStore.getInstance().removeItem(id);
	}

	public void setPair(int id, String title, String desc)
	{
		FavoriteStore.getInstance().setItemNames(id, title, desc);
	}

	public void setBlobPair(int id, String title, String url, byte[] image)
	{
		FavoriteStore.getInstance().updateItemData(id, title, url, image);
	}

	/**
	 * flush and release map to prepareReload and finishReload, and onReset calls them in that
	 * order.
	 */
	public void flush()
	{
		FavoriteStore.getInstance().prepareReload();
	}

	public void release()
	{
		FavoriteStore.getInstance().finishReload();
	}

	public void touch(int id)
	{
		FavoriteStore.getInstance().addPendingId(id);
	}

	/**
	 * From here to setTriplet, every method with a body, except onReset, goes to HistoryManager.
	 * Listeners added here are taken off again through removeChangeListener.
	 */
	public void setChangeListener(ChangeListener callback)
	{
		HistoryManager.getInstance().addListener(callback);
	}

	/**
	 * The screen density for the favorites' images. FavoriteStore renders icons at the size that
	 * FavoriteManager gives, so nothing is kept here.
	 */
	public void setChangeListener(float density)
	{
	}

	/**
	 * The favicon and thumbnail sizes; FavoriteStore reads them from FavoriteManager.
	 */
	public void onPairChanged(int faviconSize, int thumbnailSize)
	{
	}

	/**
	 * Reloads the favorites store: a flush followed by a release.
	 */
	public void onReset()
	{
		flush();
		release();
	}

	public void resetChangeListener()
	{
		HistoryManager.getInstance().clear();
	}

	public String getByName(String key)
	{
		return HistoryManager.getInstance().getHost(key);
	}

	public int[] getAllIds()
	{
		return HistoryManager.getInstance().getSortedIds();
	}

	public int[] getIdsSorted()
	{
		return HistoryManager.getInstance().getIds();
	}

	public long getTimestamp(int id)
	{
		return HistoryManager.getInstance().getTime(id);
	}

	public String getMimeType(int id)
	{
		return HistoryManager.getInstance().getTitle(id);
	}

	public String getOwner(int id)
	{
		return HistoryManager.getInstance().getUrl(id);
	}

	public int getRank(int id)
	{
		return HistoryManager.getInstance().getVisits(id);
	}

	public void markRead(int id)
	{
		HistoryManager.getInstance().remove(id);
	}

	public void removeChangeListener(ChangeListener callback)
	{
		HistoryManager.getInstance().removeListener(callback);
	}

	public void removeEntry(int id)
	{
		HistoryManager.getInstance().resetVisitsById(id);
	}

	public void setProperty(String url, String title)
	{
		// Forwards to setTitle.
		HistoryManager.getInstance().setTitle(url, title);
	}

	public void setTriplet(String title, String value,  String url)
	{
		HistoryManager.getInstance().addVisit(title, value, url);
	}

	/**
	 * dispose through register go to SearchHistory; dispose clears it.
	 */
	public void dispose()
	{
		SearchHistory.getInstance().clear();
	}

	public void setCompletionListener(CompletionListener callback)
	{
		SearchHistory.getInstance().addListener(callback);
	}

	public int[] getPendingIds()
	{
		return SearchHistory.getInstance().getQueryIds();
	}

	public String getPendingName(int id)
	{
		return SearchHistory.getInstance().getQuery(id);
	}

	public void register(String query)
	{
		SearchHistory.getInstance().addQuery(query);
	}

	/**
	 * Called once after an upgrade; the favorites store keeps the new version.
	 */
	public void recordVersion(int oldVersion, int newVersion)
	{
		FavoriteStore.getInstance().setVersion(newVersion);
	}

	public String getExtraValue(int id, String key)
	{
		return "";
	}

	public void markItem(int id)
	{
	}

	public void markItems(int id, int count)
	{
	}

	public void resetMarks()
	{
	}

	public void unmarkItems(int id, int count)
	{
	}

	public String getKeyHex()
	{
		return "REPLACE_WITH_KEY";
	}

	/**
	 * Handed to SearchHistory.addListener through setCompletionListener.
	 */
	public abstract static class CompletionListener
	{
		public abstract void onComplete();
	}

	/**
	 * Added to HistoryManager through setChangeListener and removed through removeChangeListener.
	 */
	public abstract static class ChangeListener
	{
		public abstract void onChanged(int id);

		public abstract void onChangedWith(int oldId, String oldHost, boolean oldStarred);

		public abstract void onFlagChanged(int id, boolean starred);
	}

	/**
	 * Handed to FavoriteStore through setCallback.
	 */
	public abstract static class RecordEventListener
	{
		public abstract void onLoaded();

		public abstract void onRecordUpdated(int id);

		public abstract void onRecordAdded(int id, int parentId, int prevId);

		public abstract void onRecordMoved(int id, int fromFolderId, int prevId, int toFolderId, int position);

		public abstract void onRecordRemoved(int id, int parentId, int prevId, int position, boolean modified, String packageName);

		public abstract void onRecordChanged(int id, boolean titleChanged, boolean urlChanged, boolean iconChanged,
									 boolean touchIconChanged);

		public abstract void onReady(String title, int id);
	}
}
