/*
 * Keeps the 20 most recent search queries, newest first, with no duplicates, and stores them
 * through DiskStore under "search". Each change notifies the listeners and schedules a save three
 * seconds later, so bursts lead to one write. Stored data is read only when a listener is added,
 * after any pending save is written out. Queries get integer ids on demand, and an id stays tied
 * to its string until clear.
 */
package unnamed;

import android.os.Handler;
import android.util.SparseArray;

import com.opera.android.utilities.IOUtils;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchHistory {
    private static SearchHistory instance;
    /**
     * Newest first, at most 20; save writes the count as one byte.
     */
    private final List<String> queries = new ArrayList();
    private final List<RecordFacade.CompletionListener> listeners = new ArrayList();
    /**
     * Ids are added by getOrAssignId and removed only by clear, so they outlive queries that fall
     * off the list.
     */
    private final SparseArray<String> queryById = new SparseArray();
    private final Map<String, Integer> idByQuery = new HashMap();
    private Handler handler = new Handler();
    private Runnable pendingSave;
    private int lastId = 0;

    public static SearchHistory getInstance() {
        if (instance == null) {
            instance = new SearchHistory();
        }
        return instance;
    }

    private void registerListener(RecordFacade.CompletionListener listener) {
        this.listeners.add(listener);
    }

    private void notifyChanged() {
        for (RecordFacade.CompletionListener listener : this.listeners) {
            listener.onComplete();
        }
    }

    private List<String> getQueries() {
        return this.queries;
    }

    public void addQuery(String query) {
        recordQuery(query);
    }

    /**
     * Removing an equal string first moves a repeated query to the front: adding b to [a, b, c]
     * gives [b, a, c]. Past 20 entries the oldest is dropped.
     */
    private void recordQuery(String query) {
        this.queries.remove(query);
        this.queries.add(0, query);
        if (this.queries.size() > 20) {
            this.queries.remove(this.queries.size() - 1);
        }
        notifyChanged();
        scheduleSave();
    }

    private void scheduleSave() {
        if (this.pendingSave == null) {
            this.pendingSave = new Runnable() {
                public void run() {
                    SearchHistory.this.save();
                }
            };
            this.handler.postDelayed(this.pendingSave, 3000);
        }
    }

    /**
     * Format 1: a version byte, a one-byte count, then each query as UTF.
     */
    private void save() {
        DataOutputStream dataOutputStream = DiskStore.openOutput(4, "search");
        try {
            dataOutputStream.writeByte(1);
            dataOutputStream.writeByte((byte) this.queries.size());
            for (String query : this.queries) {
                dataOutputStream.writeUTF(query);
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
     * Runs a pending save at once; it does nothing when no save is pending.
     */
    public void flush() {
        if (this.pendingSave != null) {
            this.handler.removeCallbacks(this.pendingSave);
            save();
        }
    }

    /**
     * Only format 1 is read; any other version leaves the list unchanged. A read error leaves it
     * empty.
     */
    private void load() {
        DataInputStream dataInputStream = DiskStore.openInput(4, "search");
        if (dataInputStream != null) {
            try {
                if (dataInputStream.readByte() == 1) {
                    int size = dataInputStream.readByte();
                    this.queries.clear();
                    for (int i = 0; i < size; i++) {
                        this.queries.add(dataInputStream.readUTF());
                    }
                    notifyChanged();
                }
            } catch (Throwable th) {
                this.queries.clear();
            } finally {
                IOUtils.closeAllQuietly(new Closeable[]{dataInputStream});
            }
        }
    }

    /**
     * Writes the empty list immediately instead of scheduling a save.
     */
    private void clearAll() {
        this.queries.clear();
        save();
        notifyChanged();
    }

    public void addListener(RecordFacade.CompletionListener listener) {
        loadAndRegister(listener);
    }

    /**
     * Writing pending changes first means load, which replaces the list, reads them back instead
     * of losing them. The listener is added after load, so load's own notification does not reach
     * it.
     */
    private void loadAndRegister(RecordFacade.CompletionListener listener) {
        flush();
        load();
        registerListener(listener);
    }

    /**
     * Ids start at 1, wrap back to 1 on overflow, and skip ids still in use.
     */
    private int nextId() {
        do {
            this.lastId++;
            if (this.lastId <= 0) {
                this.lastId = 1;
            }
        } while (this.queryById.get(this.lastId) != null);
        return this.lastId;
    }

    /**
     * Ids follow list order, newest query first.
     */
    public int[] getQueryIds() {
        List<Integer> ids = new ArrayList();
        for (String query : getQueries()) {
            ids.add(Integer.valueOf(getOrAssignId(query)));
        }
        return toIntArray(ids);
    }

    private int[] toIntArray(List<Integer> list) {
        int[] result = new int[list.size()];
        int count = 0;
        for (Integer id : list) {
            result[count] = id.intValue();
            count++;
        }
        return result;
    }

    public String getQuery(int id) {
        return this.queryById.get(id);
    }

    /**
     * The id maps are emptied after listeners are notified, so a listener that looks up ids during
     * that call still finds the old ones.
     */
    public void clear() {
        clearAll();
        this.queryById.clear();
        this.idByQuery.clear();
    }

    private int getOrAssignId(String query) {
        Integer id = this.idByQuery.get(query);
        if (id == null) {
            int i = nextId();
            this.queryById.put(i, query);
            this.idByQuery.put(query, Integer.valueOf(i));
            return i;
        }
        return id.intValue();
    }
}
