/*
 * Keeps the typed URL history as a process-wide singleton, indexed both by integer key and by URL,
 * and persists it through DataStore. start loads the saved entries, then enables listener
 * notifications and subscribes to typed URLs and to activity pauses; each pause saves everything.
 * Locally typed URLs and entries added through sync both pass through addOrUpdate, which creates
 * or refreshes an entry, while the link handler reads and edits entries by key.
 */
package com.opera.android.oupengsync;

import android.app.Activity;
import android.util.SparseArray;

import com.opera.android.DefaultActivityStatusListener;
import com.opera.android.OperaMainActivity;
import com.opera.android.autocomplete.SuggestionProvider;
import com.opera.android.history.HistoryManager;
import com.opera.android.history.TypedHistoryListener;
import com.opera.android.link.LinkLocalDataListener;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.UrlUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TypedHistoryManager extends DefaultActivityStatusListener implements TypedHistoryListener {
    private static TypedHistoryManager instance = new TypedHistoryManager();
    /**
     * Maps key to TypedContent; keysByUrl must stay its exact inverse, so putContent and remove
     * always update both maps together.
     */
    private final SparseArray contents = new SparseArray();
    private final Map keysByUrl = new HashMap();
    private final TypedHistoryManager$RemoteTypedHistorySuggestionProvider suggestionProvider = new TypedHistoryManager$RemoteTypedHistorySuggestionProvider(this);
    private LinkLocalDataListener listener = null;
    /**
     * False until start has finished loading, so the puts done by load send no listener
     * notifications.
     */
    private boolean active = false;
    /**
     * Last key handed out; it is saved and restored with the entries so key assignment resumes
     * where it left off.
     */
    private int lastKey = 0;

    private TypedHistoryManager() {
    }

    private int addOrUpdate(String url, int date, boolean updateAutocomplete) {
        // only newly created entries may be marked for autocomplete
        boolean markAutocomplete;
        Integer temp = (Integer) this.keysByUrl.get(url);
        int key;
        if (temp == null) {
            key = createEntry(url);
            markAutocomplete = updateAutocomplete;
        } else {
            key = temp.intValue();
            markAutocomplete = false;
        }
        TypedContent content = (TypedContent) this.contents.get(key);
        assert content != null;
        // New and existing entries both take the given time, overwriting any later time already
        // stored.
        content.setLastVisitTime(date);
        if (this.active && this.listener != null) {
            this.listener.onSyncProgress(key, 2);
        }
        if (markAutocomplete) {
            content.setAutocomplete(true);
        }
        return key;
    }

    public static TypedHistoryManager getInstance() {
        return instance;
    }

    private void putContent(TypedContent content) {
        this.contents.put(content.getKey(), content);
        this.keysByUrl.put(content.getUrl(), Integer.valueOf(content.getKey()));
        if (this.active && this.listener != null) {
            this.listener.onItemRemoved(content.getKey());
        }
    }

    private int addNormalizedEntry(String url, int date) {
        return addOrUpdate(url, date, true);
    }

    static String normalizeUrl(String url) {
        String result = UrlUtils.stripPrefix(url, new String[] { "http://" });
        // Drops the final character only when the first occurrence of character code 47 is at the
        // end. A string ending in it once loses it, while a string that also contains it earlier
        // keeps its ending unchanged.
        if (result.length() > 0 && result.indexOf(47) == result.length() - 1) {
            return result.substring(0, result.length() - 1);
        }
        return result;
    }

    List findMatches(String prefix) {
        List result = new ArrayList();
        // Both sides go through UrlUtils.normalize, and only entries flagged for autocomplete
        // qualify; the scan is linear in the number of entries.
        String normalizedPrefix = UrlUtils.normalize(prefix);
        int length = this.contents.size();
        for (int i = 0; i < length; i++) {
            TypedContent content = (TypedContent) this.contents.valueAt(i);
            if (content.isAutocomplete() && UrlUtils.normalize(content.getUrl()).startsWith(normalizedPrefix)) {
                result.add(content);
            }
        }
        return result;
    }

    private int getOrAddKey(String url) {
        Integer key = (Integer) this.keysByUrl.get(url);
        if (key == null) {
            // A URL seen for the first time gets the current time in seconds and is not marked for
            // autocomplete. A known URL just returns its key, leaving its visit time unchanged.
            return addOrUpdate(url, (int) (System.currentTimeMillis() / 1000), false);
        }
        return key.intValue();
    }

    // wraps around to 1 on overflow and skips keys already in use
    private int nextFreeKey() {
        do {
            this.lastKey++;
            // Example: lastKey at Integer.MAX_VALUE increments to a negative value and is reset to
            // 1; if key 1 is taken, the loop moves on to 2. Keys of 0 or below are never issued
            // here.
            if (this.lastKey <= 0) {
                this.lastKey = 1;
            }
        } while (this.contents.get(this.lastKey) != null);
        return this.lastKey;
    }

    private int createEntry(String url) {
        TypedContent content = new TypedContent(nextFreeKey(), url);
        putContent(content);
        return content.getKey();
    }

    /**
     * Sync entry point: a URL new to the manager is created with the autocomplete flag set, while
     * a known URL keeps its key and flag and only takes the new date.
     */
    public int addEntry(String url, int date) {
        return addNormalizedEntry(normalizeUrl(url), date);
    }

    /**
     * A missing key is ignored; otherwise the entry leaves both maps and, once active, the
     * listener is given its UUID.
     */
    void remove(int index) {
        TypedContent content = (TypedContent) this.contents.get(index);
        if (content != null) {
            this.contents.remove(index);
            this.keysByUrl.remove(content.getUrl());
            if (this.active && this.listener != null) {
                this.listener.onSyncError(content.getUuid());
            }
        }
    }

    void setUuid(int index, String uuid) {
        TypedContent content = (TypedContent) this.contents.get(index);
        if (content != null) {
            content.setUuid(uuid);
        }
    }

    public void start(OperaMainActivity activity) {
        load();
        this.active = true;
        HistoryManager.getInstance().addTypedHistoryListener(this);
        activity.addStatusListener(this);
    }

    public void setListener(LinkLocalDataListener listener) {
        this.listener = listener;
    }

    @Override
    public void onUrlTyped(String url) {
        getOrAddKey(normalizeUrl(url));
    }

    int findKeyByUuid(String uuid) {
        // Linear scan returning the key of the first entry with this UUID, in ascending key order,
        // or -1 when none matches.
        assert uuid != null;
        int length = this.contents.size();
        for (int i = 0; i < length; i++) {
            if (uuid.equals(((TypedContent) this.contents.valueAt(i)).getUuid())) {
                return this.contents.keyAt(i);
            }
        }
        return -1;
    }

    public SuggestionProvider getSuggestionProvider() {
        return this.suggestionProvider;
    }

    /**
     * For an absent key this gives null, as getUrl does, and getLastVisitTime gives 0.
     */
    String getUuid(int index) {
        TypedContent content = (TypedContent) this.contents.get(index);
        return content != null ? content.getUuid() : null;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        save();
    }

    String getUrl(int index) {
        TypedContent content = (TypedContent) this.contents.get(index);
        return content != null ? content.getUrl() : null;
    }

    int[] getKeys() {
        int length = this.contents.size();
        int[] keys = new int[length];
        for (int i = 0; i < length; i++) {
            keys[i] = this.contents.keyAt(i);
        }
        return keys;
    }

    int getLastVisitTime(int index) {
        TypedContent content = (TypedContent) this.contents.get(index);
        return content != null ? content.getLastVisitTime() : 0;
    }

    void save() {
        DataOutputStream out = null;
        try {
            int i = 0;
            // File layout: format byte 1, lastKey, entry count, then each entry as
            // TypedContent.write emits it; load reads the same sequence and discards the format
            // byte.
            out = new DataOutputStream(DataStore.getInstance().openOutputStream("TypedHistoryManager", "entries"));
            out.writeByte(1);
            out.writeInt(this.lastKey);
            out.writeInt(this.contents.size());
            int count = this.contents.size();
            while (i < count) {
                ((TypedContent) this.contents.valueAt(i)).write(out);
                i++;
            }
            if (this.listener != null) {
                this.listener.onSyncComplete();
            }
        } catch (IOException e) {
            // A failed write is only logged. The stream is still closed in finally, and the
            // listener is not called because the exception skips that step.
            OpLog.error("typedContents", "Save all typed contents failed");
        } finally {
            IOUtils.closeAll(out);
        }
    }

    void load() {
        DataInputStream in = null;
        try {
            in = new DataInputStream(DataStore.getInstance().openInputStream("TypedHistoryManager", "entries"));
            in.readByte();
            this.lastKey = in.readInt();
            int count = in.readInt();
            // An IOException partway through leaves the entries read so far in place and is only
            // logged.
            this.contents.clear();
            while (count > 0) {
                count--;
                putContent(TypedContent.read(in));
            }
        } catch (IOException e) {
            OpLog.error("typedContents", "Load all typed contents failed");
        } finally {
            IOUtils.closeAll(in);
        }
    }
}
