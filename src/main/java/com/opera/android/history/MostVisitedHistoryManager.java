/*
 * Keeps a singleton list of up to six history ids, ranked by visit count and then by timestamp
 * with the newest first among equals. A 0 marks an empty slot, and the filled slots sit before the
 * empty ones. putId2 places an id at its rank, shifting the others and dropping the last one when
 * the list is full; removeId2 closes the gap and refills it from history through
 * findEvictionIndex. Visit counts, timestamps and titles are read from the Bream VM on every
 * comparison. Clearing history, through the registered handler or clear(), zeroes the list and
 * posts MostVisitedHistoryChangedEvent.
 */
package com.opera.android.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.opera.android.EventDispatcher;
import com.opera.android.bream.Bream;
import com.opera.android.browser.WebPageFaviconManager;
import com.opera.android.leftscreen.PushedTopSitesManager;
import com.opera.android.utilities.ArrayUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import unnamed.HistoryClearedEvent;
import unnamed.UrlHistory;

public class MostVisitedHistoryManager {
	class EventHandler {
		public void onHistoryCleared(final HistoryClearedEvent event) {
			manager.clearIds();
		}

		EventHandler(final MostVisitedHistoryManager manager) {
			this.manager = manager;
		}

		final MostVisitedHistoryManager manager;
	}

	/**
	 * Created eagerly with capacity 6; the constructor registers the handler on the Main
	 * dispatcher group.
	 */
	private static MostVisitedHistoryManager instance = new MostVisitedHistoryManager(
	        6);
	private final int[] ids;
	private final MostVisitedHistoryManager.EventHandler eventHandler;

	private MostVisitedHistoryManager(final int capacity) {
		this.eventHandler = new MostVisitedHistoryManager.EventHandler(
		        this);
		this.ids = new int[capacity];
		EventDispatcher.register(this.eventHandler, EventDispatcher.Group.Main);
	}

	// Returns the most visited, most recent history id not yet kept, or -1.
	private int findEvictionIndex(boolean force) {
		int index;
		int[] idsAll = UrlHistory.getInstance().getIds();
		// With capacity 6, no refill happens when force is false and history has 6 or fewer ids,
		// or when force is true and history has fewer than 6.
		if (!force && idsAll.length <= ids.length) {
			index = -1;
		} else if (force && idsAll.length < ids.length) {
			index = -1;
		} else {
			int index2 = -1;
			// Starting the best at 1 visit and timestamp 1 means ids with no visits are never
			// picked. A candidate wins with more visits, or with equal visits and a timestamp at
			// least as late. Example: among P (2 visits, t=50), Q (2, t=80) and R (1, t=90), Q is
			// returned.
			int visitedCount = 1;
			long timestamp = 1;
			for (int id : idsAll) {
				if (indexOfId(id) != -1) {
					continue;
				}

				int visitedCnt = getVisitedCount(id);
				long ts        = getTimestamp(id);
				if (visitedCnt > visitedCount)
					;
				else if (visitedCnt != visitedCount || ts < timestamp) {
					continue;
				}
				index2 = id;
				timestamp     = ts;
				visitedCount  = visitedCnt;
			}
			index = index2;
		}
		return index;
	}

	public static MostVisitedHistoryManager getInstance() {
		return MostVisitedHistoryManager.instance;
	}

	private void log(final String msg) {
	}

	final void clearIds() {
		// Zeroes the slots without touching the VM's most-visited data; clear() resets that data
		// as well.
		for (int i = 0; i < this.ids.length; ++i) {
			this.ids[i] = 0;
		}
		this.notifyChanged();
	}

	private void logIds() {
		for (final int id : this.ids) {
			if (id != 0) {
				this.log("id = " + id + ", title = " + this.getTitle(id)
				        + ", visitedCount = " + this.getVisitedCount(id)
				        + ", timestamp = " + this.getTimestamp(id));
			} else {
				this.log("id = " + id);
			}
		}
	}

	private void notifyChanged() {
		final MostVisitedHistoryChangedEvent event = new MostVisitedHistoryChangedEvent();
		EventDispatcher.post(event);
	}

	private boolean shouldPutId(final int id) {
		boolean rt = true;
		// An empty last slot means there is room, so the id is accepted. Otherwise the id must
		// have more visits than the last entry, or equal visits and a timestamp no earlier than
		// its timestamp.
		final int lastInTop6 = this.ids[this.ids.length - 1];
		if (lastInTop6 != 0) {
			final int visitedCount = this.getVisitedCount(id);
			final long timestamp = this.getTimestamp(id);
			final int lastVisitedCount = this.getVisitedCount(lastInTop6);
			final long lastTimestamp = this.getTimestamp(lastInTop6);
			if (visitedCount > lastVisitedCount)
				;
			else if (visitedCount != lastVisitedCount
			        || timestamp < lastTimestamp) {
				rt = false;
			}
		}
		return rt;
	}

	int getVisitedCount(int id) {
		return Bream.instance.vmInvokes.getHistoryVisitCount(id);
	}

	public Drawable getFavicon(String url) {
		// Falls back to the default left-screen icon when no scaled favicon is available for the
		// url.
		Bitmap srcIcon = WebPageFaviconManager.getInstance()
		        .getScaledFavicon(url, PushedTopSitesManager.iconSize,
		            PushedTopSitesManager.iconSize);

		Context context = SystemUtil.getApplicationContext();
		Drawable result;

		if (srcIcon == null) {
			result = context.getResources().getDrawable(
			    R.drawable.leftscreen_default_icon);
		} else {
			result = new BitmapDrawable(context.getResources(), srcIcon);
		}

		return result;
	}

	public void removeId2(int id, boolean alsoFromHistory) {
		this.log("removeId() called! id = " + id);
		int index = this.indexOfId(id);
		this.log("index = " + index);
		// When alsoFromHistory is false, the item is removed from the history here.
		if (!alsoFromHistory) {
			assert (index != -1);
			UrlHistory.getInstance().removeNative(id);
		}
		// Shifts later ids left over the removed slot and zeroes the last slot, then asks for a
		// replacement. putId2 ignores the -1 returned when no id qualifies.
		if (index != -1) {
			int lastIndex = this.ids.length - 1;
			for (int i = index; i < lastIndex; ++i) {
				this.ids[i] = this.ids[i + 1];
			}
			this.ids[lastIndex] = 0;
			int evictionIndex = this.findEvictionIndex(alsoFromHistory);
			this.putId2(evictionIndex);
			this.notifyChanged();
		}
	}

	long getTimestamp(int id) {
		return Bream.instance.vmInvokes.getHistoryTimestamp(id);
	}

	public int[] getIds() {
		return this.ids;
	}

	String getTitle(int id) {
		return Bream.instance.vmInvokes.getHistoryTitle(id);
	}

	public void clear() {
		Bream.instance.vmInvokes.resetMostVisited();
		this.clearIds();
	}

	public int getCount() {
		int count = 0;
		int[] idsAll = this.ids;
		int toPutIndex = idsAll.length;
		for (int i = 0; i < toPutIndex; ++i) {
			int id = idsAll[i];
			if (id != 0) {
				++count;
			}
		}
		return count;
	}

	int findInsertIndex(final int id) {
		final int visitedCount = this.getVisitedCount(id);
		final long timestamp = this.getTimestamp(id);
		int insertIndex;
		// Stops at the first empty slot or at the first occupant the id ties or beats. Example: [A
		// 5 visits, B 4, C 3 at t=100, 0, 0, 0] with a new id of 3 visits at t=150 gives index 2.
		for (insertIndex = 0; insertIndex < this.ids.length; ++insertIndex) {
			final int oldId = this.ids[insertIndex];
			if (oldId == 0) {
				break;
			}
			final int oldVisitedCount = this.getVisitedCount(oldId);
			if (visitedCount > oldVisitedCount
			        || visitedCount == oldVisitedCount
			        && timestamp >= this.getTimestamp(oldId)) {
				break;
			}
		}
		return insertIndex;
	}

	int indexOfId(final int id) {
		return ArrayUtils.indexOf(this.ids, id);
	}

	public void putId2(final int id) {
		this.log("putId() called, id = " + id);
		// Ignores ids of 0 or below, including -1 from findEvictionIndex, ids with no visits, and
		// ids that would not beat the last kept entry. No change event is posted here.
		if (id <= 0) {
			this.log("ignore id <= 0!!!");
		} else if (this.getVisitedCount(id) == 0) {
			this.log("ignore visited count == 0 id!!!");
		} else if (!this.shouldPutId(id)) {
			this.log("no need to put id");
		} else {
			this.log("before put, mIds...");
			this.logIds();
			final int topCount = this.ids.length;
			final int insertIndex = this.findInsertIndex(id);
			this.log("insertIndex = " + insertIndex);
			assert insertIndex >= 0 && insertIndex < topCount;
			final int oldId = this.ids[insertIndex];
			this.log("oldId = " + oldId);
			if (oldId == 0) {
				this.log("empty, just replace 0 with new id!");
				this.ids[insertIndex] = id;
			} else if (oldId == id) {
				this.log("oldId == id, nothing need to do!");
			} else {
				this.log("need to do some more thing...");
				// An id already present moves by shifting only the ids between its old slot and
				// its new one. A new id shifts the tail right and drops the last: [A,B,C,D,E,F]
				// with X at index 2 becomes [A,B,X,C,D,E].
				int oldIndex = this.indexOfId(id);
				this.log("oldIndex = " + oldIndex);
				if (oldIndex != -1) {
					if (oldIndex < insertIndex) {
						for (int i = oldIndex + 1; i <= insertIndex; ++i) {
							this.ids[i - 1] = this.ids[i];
						}
						this.ids[insertIndex] = id;
					} else if (oldIndex > insertIndex) {
						for (int i = oldIndex; i > insertIndex; --i) {
							this.ids[i] = this.ids[i - 1];
						}
						this.ids[insertIndex] = id;
					}
				} else {
					for (int i = topCount - 1; i > insertIndex; --i) {
						this.ids[i] = this.ids[i - 1];
					}
					this.ids[insertIndex] = id;
				}
			}
			this.log("after put, mIds...");
			this.logIds();
		}
	}

	static class Unused {
	}
}
