/*
 * Keeps the browsing history as a list of web URLs, newest visit first, shared by every method,
 * and stores it through DiskStore. Visits and title changes find an entry by normalized URL,
 * update or move it, tell the registered listeners, and schedule a save three seconds later on the
 * Handler, so a burst of changes leads to one write. Callers refer to entries by integer ids. Ids
 * are handed out only when ids are listed or a new visit is reported, and two maps keep each id
 * and its entry in step until the entry is dropped. getInstance creates the manager and loads the
 * stored list on its first call.
 */
package unnamed;

import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryManager {
    private static HistoryManager instance;
    private final String historyKey = "history";
    /**
     * Newest first: addVisit inserts at index 0, and only addVisit trims the tail, to 500 entries.
     */
    private final List<HistoryEntry> entries = new LinkedList();
    private final List<RecordFacade.ChangeListener> listeners = new ArrayList();
    /**
     * The two maps index ids in both directions. assignId fills them, and forgetEntry and
     * clearIndex empty them, so an entry in the list may not have an id yet.
     */
    private final SparseArray<HistoryEntry> entriesById = new SparseArray();
    private final HashMap<HistoryEntry, Integer> idByEntry = new HashMap();
    private Handler handler;
    /**
     * Non-null while a delayed save is posted. save resets it to null on success and on failure,
     * so the next change can post again.
     */
    private Runnable pendingSave;
    private int lastId = 0;

    /**
     * Sorts by rank, where -1 sorts last, and then by time, newest first.
     */
    public static class HistoryEntry implements Comparable {
        String tag;
        int rank;
        String title;
        String url;
        private long timeMillis;
        /**
         * The whole seconds of timeMillis; this truncated value is what save writes.
         */
        private int timeSeconds;
        int visitCount;

        @Override
        public int compareTo(Object o) {
            return compareEntries((HistoryEntry) o);
        }

        /**
         * The last argument is not stored.
         */
        HistoryEntry(String tag, String url, String title, long timeMillis, int rank, Object extra) {
            assert (url != null);
            this.tag = tag;
            this.url = url;
            this.title = title;
            this.rank = rank;
            setTime(timeMillis);
        }

        /**
         * HistoryEntry keeps Object.equals, so lookups in idByEntry still match only the same
         * instance.
         */
        @Override
        public int hashCode() {
            return this.url.hashCode();
        }

        /**
         * Blends the age of the last visit in milliseconds with the current rank. An unranked
         * entry (-1) scores age + 2419200. Otherwise, with age 1000 and rank 5000, rank > age
         * gives (1000 + 20000) / 5 = 4200. With age 1000 and rank 500 it gives (1000 + 4500) / 10
         * = 550.
         */
        int getScore() {
            long age = System.currentTimeMillis() - this.timeMillis;
            if (this.rank == -1) {
                return Math.abs(((int) age) + 2419200);
            }
            if (((long) this.rank) > age) {
                return Math.abs((((int) age) + (this.rank * 4)) / 5);
            }
            return Math.abs((((int) age) + (this.rank * 9)) / 10);
        }

        private void setTime(long millis) {
            this.timeMillis = millis;
            this.timeSeconds = (int) (millis / 1000);
        }

        long getTime() {
            return this.timeMillis;
        }

        int getTimeSeconds() {
            return this.timeSeconds;
        }

        /**
         * Equal ranks fall back to time. Otherwise an entry of rank -1 goes after any ranked one,
         * and the lower rank goes first; for example, rank 3 sorts before rank 7, and rank 7 sorts
         * before -1.
         */
        public int compareEntries(HistoryEntry other) {
            if (this.rank == other.rank) {
                return compareTimes(this.timeMillis, other.timeMillis);
            }
            if (other.rank == -1 || (this.rank != -1 && this.rank <= other.rank)) {
                return -1;
            }
            return 1;
        }

        /**
         * Returns -1 when a is later, so the newer entry sorts first; compareTimes(100, 200) gives
         * 1.
         */
        static int compareTimes(long aMillis, long bMillis) {
            return aMillis < bMillis ? 1 : aMillis == bMillis ? 0 : -1;
        }
    }

    /**
     * The Handler is created in init, so the first caller's thread runs the delayed saves.
     */
    public static HistoryManager getInstance() {
        if (instance == null) {
            instance = new HistoryManager();
            instance.init();
        }
        return instance;
    }

    private HistoryManager() {
    }

    private void init() {
        this.handler = new Handler();
        load();
    }

    /**
     * Ignored only when both url and title are empty. Null parts become "" so that the private
     * overload and save, which writes all three strings, never get null.
     */
    public void addVisit(String tag, String url, String title) {
        if (!TextUtils.isEmpty(url) || !TextUtils.isEmpty(title)) {
            if (tag == null) {
                tag = "";
            }
            if (url == null) {
                url = "";
            }
            if (title == null) {
                title = "";
            }
            addVisit(tag, url, title, null);
        }
    }

    public void setTitle(String url, String title) {
        updateExistingTitle(url, title == null ? "" : title);
    }

    /**
     * A matching entry is refreshed and moved to the front. Otherwise a new unranked entry with
     * one visit is added, which may push the oldest entry out. URLs that are not web URLs,
     * including "", change nothing.
     */
    private void addVisit(String tag, String url, String title, Object favicon) {
        if (isWebUrl(url)) {
            HistoryEntry entry = null;
            String absoluteUrl = normalizeUrl(url);
            for (HistoryEntry existing : this.entries) {
                if (absoluteUrl.equals(normalizeUrl(existing.url))) {
                    entry = existing;
                    break;
                }
            }
            if (entry == null) {
                entry = new HistoryEntry(tag, url, title, System.currentTimeMillis(), -1, favicon);
                entry.visitCount = 1;
                this.entries.add(0, entry);
                // The evicted entry loses its id, and listeners hear of the removal before they
                // hear of the new visit.
                if (this.entries.size() > 500) {
                    forgetEntry(this.entries.remove(this.entries.size() - 1));
                }
                notifyVisited(entry);
            } else {
                entry.title = title;
                entry.setTime(System.currentTimeMillis());
                // setTime runs first, so the age is near 0 and a ranked entry keeps about four
                // fifths of its rank: rank 1000 becomes 800. An unranked entry gets 2419200.
                // Repeat visits therefore move an entry up in getSortedIds.
                entry.rank = entry.getScore();
                entry.visitCount++;
                // Removing and adding again moves the entry to index 0, so the list stays ordered
                // by last visit.
                this.entries.remove(entry);
                this.entries.add(0, entry);
                notifyUpdated(entry);
            }
            scheduleSave();
        }
    }

    // Adds "http://" when there is no http(s) scheme and a trailing slash when there is no path.
    private static String normalizeUrl(String url) {
        int prefix = 0;
        int head = url.indexOf("://");
        if (head != -1) {
            prefix = head + 3;
            String scheme = url.substring(0, prefix).toLowerCase(Locale.ROOT);
            if (scheme.startsWith("http://")) {
                prefix = "http://".length();
            } else if (scheme.startsWith("https://")) {
                prefix = "https://".length();
            } else {
                prefix = 0;
            }
        }
        if (prefix == 0) {
            url = "http://" + url;
            prefix = "http://".length();
        }
        // No slash after the scheme means there is no path, so a slash is added.
        if (url.lastIndexOf(47) < prefix) {
            return url + "/";
        }
        return url;
    }

    /**
     * Only the first matching entry is renamed. A save is scheduled for any web URL, even when
     * nothing matched.
     */
    private void updateExistingTitle(String url, String title) {
        if (isWebUrl(url)) {
            String absoluteUrl = normalizeUrl(url);
            for (HistoryEntry entry : this.entries) {
                if (absoluteUrl.equals(normalizeUrl(entry.url))) {
                    entry.title = title;
                    notifyUpdated(entry);
                    break;
                }
            }
            scheduleSave();
        }
    }

    /**
     * Accepts only http, https and ftp schemes, compared in lower case; a string without any colon
     * is rejected before lower-casing.
     */
    private boolean isWebUrl(String url) {
        int colon = url.indexOf(58);
        if (colon == -1) {
            return false;
        }
        String scheme = url.toLowerCase(Locale.US);
        if (scheme.startsWith("http://", 0) || scheme.startsWith("https://", 0) || scheme.startsWith("ftp://", 0)) {
            return true;
        }
        return false;
    }

    public void resetVisits(HistoryEntry entry) {
        entry.visitCount = 0;
        scheduleSave();
    }

    /**
     * Expects an id already handed out by getIds or getSortedIds.
     */
    public int getVisits(int id) {
        return this.entriesById.get(id).visitCount;
    }

    /**
     * Sorts a copy, so the visit order of entries is kept, and assigns ids to entries that have
     * none yet.
     */
    int[] getSortedIds() {
        List<HistoryEntry> sorted = new ArrayList(this.entries);
        Collections.sort(sorted);
        return toIds(sorted);
    }

    private int[] toIds(List<HistoryEntry> entries) {
        if (entries == null) {
            return null;
        }
        int[] ids = new int[entries.size()];
        int i = 0;
        for (HistoryEntry entry : entries) {
            ids[i] = getOrAssignId(entry);
            i++;
        }
        return ids;
    }

    int[] getIds() {
        return toIds(this.entries);
    }

    /**
     * Saves the empty list at once rather than scheduling, then tells listeners of every id being
     * dropped.
     */
    public void clear() {
        this.entries.clear();
        save();
        clearIndex();
    }

    /**
     * Writes the shortened list at once, then drops the id and tells the listeners.
     */
    private void removeEntry(HistoryEntry entry) {
        this.entries.remove(entry);
        save();
        forgetEntry(entry);
    }

    /**
     * Runs a pending save now instead of waiting for the delay; it does nothing when no save is
     * pending.
     */
    public void flushSave() {
        if (this.pendingSave != null) {
            this.handler.removeCallbacks(this.pendingSave);
            save();
        }
    }

    private void scheduleSave() {
        if (this.pendingSave == null) {
            this.pendingSave = new Runnable() {
                public void run() {
                    HistoryManager.this.save();
                }
            };
            this.handler.postDelayed(this.pendingSave, 3000);
        }
    }

    /**
     * Format 8: a version byte, a short count, then for each entry the tag, URL and title as UTF,
     * and four ints: time in seconds, rank, a zero, and the visit count.
     */
    private void save() {
        DataOutputStream dataOutputStream = DiskStore.openOutput(4, "all");
        try {
            dataOutputStream.writeByte(8);
            dataOutputStream.writeShort(this.entries.size());
            for (HistoryEntry e : this.entries) {
                dataOutputStream.writeUTF(e.tag);
                dataOutputStream.writeUTF(e.url);
                dataOutputStream.writeUTF(e.title);
                dataOutputStream.writeInt(e.getTimeSeconds());
                dataOutputStream.writeInt(e.rank);
                // A zero in the slot that load reads as an icon size, so load skips no bytes.
                dataOutputStream.writeInt(0);
                dataOutputStream.writeInt(e.visitCount);
            }
        } catch (Throwable th) {
            IOUtils.closeAllQuietly(new Closeable[]{dataOutputStream});
            this.pendingSave = null;
            return;
        }
        IOUtils.closeAllQuietly(new Closeable[]{dataOutputStream});
        this.pendingSave = null;
    }

    /**
     * Reads formats 5 to 8: version 5 stores its count in one byte, versions below 7 need their
     * times shifted, and only version 8 stores visit counts. Entries that were not loaded are left
     * with a visit count of 0.
     */
    private void load() {
        DataInputStream dataInputStream = DiskStore.openInput(4, "all");
        if (dataInputStream == null) {
            OpLog.log("history", "No history data was found in Data Store");
            return;
        }
        try {
            int version = dataInputStream.readByte();
            if (version == 8 || version == 7 || version == 6 || version == 5) {
                int size;
                if (version == 5) {
                    size = dataInputStream.readByte();
                } else {
                    size = dataInputStream.readShort();
                }
                OpLog.log("history", "Loading " + size + " records from Data Store");
                this.entries.clear();
                TimeZone timezone = TimeZone.getDefault();
                Calendar calendar = Calendar.getInstance(timezone);
                int dstOffset = timezone.getOffset(1, calendar.get(1), calendar.get(2), calendar.get(5), calendar.get(7), 0);
                for (int i = 0; i < size; i++) {
                    String tag = dataInputStream.readUTF();
                    String url = dataInputStream.readUTF();
                    String title = dataInputStream.readUTF();
                    long time = dataInputStream.readInt() * 1000L;
                    // Records older than version 7 are shifted by the time zone offset
                    if (version < 7) {
                        time -= (long) dstOffset;
                    }
                    int rank = dataInputStream.readInt();
                    int iconSize = dataInputStream.readInt();
                    // The stored icon bytes are skipped
                    if (iconSize != 0) {
                        // The icon bytes are read into a throwaway buffer only to move past them.
                        dataInputStream.readFully(new byte[iconSize], 0, iconSize);
                    }
                    HistoryEntry e = new HistoryEntry(tag, url, title, time, rank, null);
                    if (version >= 8) {
                        e.visitCount = dataInputStream.readInt();
                    }
                    this.entries.add(e);
                }
                // Loaded entries start without ids; ids are assigned on the next listing.
                clearIndex();
                // Older data is written back in format 8 after the usual delay.
                if (version < 7) {
                    scheduleSave();
                }
                return;
            }
            // An unknown version leaves the list as it was.
            OpLog.log("history", "Unexpected DataStore version, discarding! Got " + version + " expected 8");
        } catch (Throwable th) {
            // A read error part way through leaves an empty history rather than a partial one.
            this.entries.clear();
        } finally {
            IOUtils.closeAllQuietly(new Closeable[]{dataInputStream});
        }
    }

    public void resetVisitsById(int id) {
        resetVisits(this.entriesById.get(id));
    }

    public void remove(int id) {
        HistoryEntry entry = this.entriesById.get(id);
        if (entry != null) {
            removeEntry(entry);
        }
    }

    private int assignId(HistoryEntry e) {
        int id = nextId();
        this.entriesById.put(id, e);
        this.idByEntry.put(e, Integer.valueOf(id));
        return id;
    }

    /**
     * Ids start at 1 and skip 0 and negative values after int overflow, along with any id still in
     * use, so an id is never 0 and never shared.
     */
    private int nextId() {
        do {
            this.lastId++;
            if (this.lastId <= 0) {
                this.lastId = 1;
            }
        } while (this.entriesById.get(this.lastId) != null);
        return this.lastId;
    }

    /**
     * The same entry keeps its id across calls until forgetEntry or clearIndex drops it.
     */
    private int getOrAssignId(HistoryEntry e) {
        Integer id = this.idByEntry.get(e);
        if (id != null) {
            return id.intValue();
        }
        return assignId(e);
    }

    public String getTitle(int id) {
        HistoryEntry e = this.entriesById.get(id);
        return (e == null || e.title == null) ? "" : e.title;
    }

    public String getHost(String inputUrl) {
        int hostnameStart = 0;
        int schemeEnd = inputUrl.indexOf("://", 0);
        if (schemeEnd != -1) {
            hostnameStart = schemeEnd + "://".length();
        }
        int pathStart = inputUrl.indexOf(47, hostnameStart);
        int queryStart = inputUrl.indexOf(63, hostnameStart);
        if (queryStart != -1 && (pathStart == -1 || queryStart < pathStart)) {
            pathStart = queryStart;
        }
        int refersStart = inputUrl.indexOf(35, hostnameStart);
        if (refersStart != -1 && (pathStart == -1 || refersStart < pathStart)) {
            pathStart = refersStart;
        }
        if (pathStart == -1) {
            pathStart = inputUrl.length();
        }
        int authEnd = inputUrl.indexOf(64, hostnameStart);
        // Only a credentials mark before the host end counts, so one in the path or query is
        // ignored.
        if (authEnd >= hostnameStart && authEnd < pathStart) {
            hostnameStart = authEnd + 1;
        }
        if (inputUrl.startsWith("www.", hostnameStart)) {
            hostnameStart += "www.".length();
        }
        int portStart = inputUrl.indexOf(58, hostnameStart);
        // A port mark is used only if it falls inside the host part.
        if (portStart < hostnameStart || portStart >= pathStart) {
            portStart = pathStart;
        }
        String host = inputUrl.substring(hostnameStart, portStart);
        return host;
    }

    public String getUrl(int id) {
        HistoryEntry e = this.entriesById.get(id);
        return (e == null || e.url == null) ? "" : e.url;
    }

    public long getTime(int id) {
        HistoryEntry e = this.entriesById.get(id);
        return e != null ? e.getTime() : 0;
    }

    public void addListener(RecordFacade.ChangeListener listener) {
        this.listeners.add(listener);
    }

    public void removeListener(RecordFacade.ChangeListener listener) {
        this.listeners.remove(listener);
    }

    private void notifyVisited(HistoryEntry e) {
        notifyVisited(getOrAssignId(e));
    }

    /**
     * Entries that never got an id are dropped silently. Those with an id are reported to
     * listeners as removed, with completed set to true.
     */
    private void forgetEntry(HistoryEntry e) {
        Integer id = this.idByEntry.remove(e);
        if (id != null && id.intValue() != 0) {
            this.entriesById.remove(id.intValue());
            notifyRemoved(id.intValue(), e.url, true);
        }
    }

    /**
     * Entries without an id have never been listed, so no listener is told.
     */
    private void notifyUpdated(HistoryEntry e) {
        Integer id = this.idByEntry.get(e);
        if (id != null) {
            notifyUpdated(id.intValue(), true);
        }
    }

    private void notifyVisited(int id) {
        for (RecordFacade.ChangeListener listener : this.listeners) {
            listener.onChanged(id);
        }
    }

    private void notifyUpdated(int id, boolean meaningfulChange) {
        for (RecordFacade.ChangeListener listener : this.listeners) {
            listener.onFlagChanged(id, meaningfulChange);
        }
    }

    private void notifyRemoved(int id, String url, boolean completed) {
        for (RecordFacade.ChangeListener listener : this.listeners) {
            listener.onChangedWith(id, url, completed);
        }
    }

    /**
     * Only entries that have ids are reported. The completed flag is true only on the last call,
     * so listeners can tell when the batch ends; for three ids the flags run false, false, true.
     */
    private void clearIndex() {
        if (!this.listeners.isEmpty()) {
            int unnotifiedCount = this.entriesById.size();
            for (int i = 0; i < this.entriesById.size(); i++) {
                int id = this.entriesById.keyAt(i);
                notifyRemoved(id, this.entriesById.get(id).url, --unnotifiedCount == 0);
            }
        }
        this.idByEntry.clear();
        this.entriesById.clear();
    }
}
