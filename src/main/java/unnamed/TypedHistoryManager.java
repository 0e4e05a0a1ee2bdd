/*
 * Keeps an in-memory collection of URLs the user has typed, each a SyncItem under a positive
 * integer id, and serves them as autocomplete suggestions. entries maps ids to items, and idsByUrl
 * maps each item's name back to its id. addEntry and removeEntry update both maps together.
 * attach() loads the saved list from DiskStorage, then registers as UrlHistory's callback and as
 * an activity status listener, so every pause saves the list again. URLs arrive normalized through
 * accept() or recordTypedUrl(), and the listener hears of additions, removals and revision updates
 * once attached.
 */
package unnamed;

import com.opera.android.autocomplete.SuggestionProvider;
import com.opera.android.autocomplete.Suggestion;

import android.app.Activity;
import android.util.SparseArray;

import com.opera.android.DefaultActivityStatusListener;
import com.opera.android.OperaMainActivity;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.UrlUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TypedHistoryManager extends DefaultActivityStatusListener implements StringCallback {

  /**
   * Created eagerly; every caller shares this one instance.
   */
  private static TypedHistoryManager getInstance = new TypedHistoryManager();

  public static TypedHistoryManager getInstance() {
    return getInstance;
  }

  private final TypedSuggestionProvider suggestionProvider = new TypedSuggestionProvider();
  /**
   * Keyed by each item's getType(), which serves as its id.
   */
  private final SparseArray<SyncItem> entries = new SparseArray<SyncItem>();
  private final Map<String, Integer> idsByUrl = new HashMap<String, Integer>();

  private DownloadListener2 listener = null;

  /**
   * Stays false while attach() loads from disk, so restored entries fire no listener callbacks.
   */
  private boolean attached = false;

  /**
   * Last id handed out; it is saved and restored so ids are not reused after restart.
   */
  private int idCounter = 0;

  private TypedHistoryManager() {
  }

  public void attach(OperaMainActivity activity) {
    load();
    attached = true;
    UrlHistory.getInstance().setCallback(this);
    activity.addStatusListener(this);
  }

  public void setListener(DownloadListener2 listener) {
    this.listener = listener;
  }

  public SuggestionProvider getProvider() {
    return suggestionProvider;
  }

  @Override
  public void accept(String text) {
    // Registers an unknown URL with the current time. A URL already present is left untouched.
    getOrCreateId(normalizeUrl(text));
  }

  @Override
  public void onActivityPaused(Activity activity) {
    save();
  }

  /**
   * Scans every item linearly, stripping the host prefix from both sides before comparing. Only
   * dirty items match, and putEntry marks an item dirty only when recordTypedUrl creates it.
   */
  private List<SyncItem> findByPrefix(String prefix) {
    List<SyncItem> matches = new ArrayList<SyncItem>();
    String prefix_without = UrlUtils.stripHostPrefix(prefix);
    int len = entries.size();
    for (int i = 0; i < len; i++) {
      SyncItem item = entries.valueAt(i);
      if (item.isDirty() && UrlUtils.stripHostPrefix(item.getName()).startsWith(prefix_without)) {
        matches.add(item);
      }
    }
    return matches;
  }

  /**
   * An item with the same id replaces the old one. The listener receives the new id through
   * onErrorCode.
   */
  private void addEntry(SyncItem item) {
    entries.put(item.getType(), item);
    idsByUrl.put(item.getName(), item.getType());
    if (attached && listener != null) {
      listener.onErrorCode(item.getType());
    }
  }

  /**
   * Unknown ids are ignored; the listener receives the removed item's token through onMessage.
   */
  void removeEntry(int id) {
    SyncItem item = entries.get(id);
    if (item == null) {
      return;
    }
    entries.remove(id);
    idsByUrl.remove(item.getName());
    if (attached && listener != null) {
      listener.onMessage(item.getToken());
    }
  }

  /**
   * Ids come out in ascending order, since SparseArray keeps its keys sorted.
   */
  int[] getIds() {
    int len = entries.size();
    int[] ids = new int[len];
    for (int i = 0; i < len; i++) {
      ids[i] = entries.keyAt(i);
    }
    return ids;
  }

  String getTitle(int id) {
    SyncItem item = entries.get(id);
    return item != null ? item.getToken() : null;
  }


  /**
   * Returns the first id, in ascending order, whose token equals the title, or -1; title must be
   * non-null.
   */
  int getIdByTitle(String title) {
    int len = entries.size();
    for (int i = 0; i < len; i++) {
      if (title.equals(entries.valueAt(i).getToken())) {
        return entries.keyAt(i);
      }
    }
    return -1;
  }


  void setTitle(int id, String title) {
    SyncItem item = entries.get(id);
    if (item != null) {
      item.setToken(title);
    }
  }


  /**
   * For a new URL, createEntry assigns an id, the revision becomes time, the listener gets
   * onProgress(id, 2), and dirty is set only if overwrite. For a known URL, only the revision and
   * the notification happen; the dirty flag keeps its value even when overwrite is true.
   */
  private int putEntry(String url, int time, boolean overwrite) {
    boolean markDirty = overwrite;
    Integer id = idsByUrl.get(url);
    if (id == null) {
      id = createEntry(url);
    } else {
      markDirty = false;
    }
    SyncItem item = entries.get(id);
    item.setRevision(time);
    if (attached && listener != null) {
      listener.onProgress(id, 2);
    }

    if (markDirty) {
      item.setDirty(true);
    }
    return id;
  }

  private int getOrCreateId(String url) {
    Integer id = idsByUrl.get(url);
    if (id == null) {
      // Seconds since the epoch, narrowed to int.
      int time = (int) (System.currentTimeMillis() / 1000);
      return putEntry(url, time, false);
    }
    return id;
  }

  private int recordTypedUse(String url, int time) {
    return putEntry(url, time, true);
  }


  public int recordTypedUrl(String url, int time) {
    return recordTypedUse(normalizeUrl(url), time);
  }


  private int createEntry(String url) {
    SyncItem item = new SyncItem(nextId(), url);
    addEntry(item);
    return item.getType();
  }


  String getUrl(int id) {
    SyncItem item = entries.get(id);
    return item != null ? item.getName() : null;
  }

  /**
   * Returns the item's revision, which putEntry sets to a time value; an unknown id gives 0.
   */
  int getVisitCount(int id) {
    SyncItem item = entries.get(id);
    return item != null ? item.getRevision() : 0;
  }

  // Next free positive id; wraps back to 1 on overflow.
  private int nextId() {
    // Skips ids still in use: with idCounter 4 and id 5 taken, the loop returns 6.
    do {
      idCounter++;
      if (idCounter <= 0) {
        idCounter = 1;
      }
    } while (entries.get(idCounter) != null);
    return idCounter;
  }

  /**
   * Writes a format byte 1, idCounter, the item count, then each item in ascending id order,
   * matching what load() reads. The listener's onStart fires only after a full write. An
   * IOException is logged and not rethrown.
   */
  void save() {
    DataOutputStream os = null;
    try {
      try {
        os = new DataOutputStream(DiskStorage.getInstance().openOutputStream("TypedHistoryManager", "entries"));
        os.writeByte(1);
        os.writeInt(idCounter);
        os.writeInt(entries.size());
        int len = entries.size();
        for (int i = 0; i < len; i++) {
          SyncItem item = entries.valueAt(i);
          item.write(os);
        }
        if (listener != null) {
          listener.onStart();
        }
      } catch (IOException e) {
        OpLog.error("typedContents", "Save all typed contents failed");
      }
    } finally {
      IOUtils.closeQuietly(os);
    }
  }

  void load() {
    DataInputStream is = null;
    try {
      try {
        is = new DataInputStream(DiskStorage.getInstance().openInputStream("TypedHistoryManager", "entries"));
        // The format byte is read and ignored.
        is.readByte();
        idCounter = is.readInt();
        int cnt = is.readInt();
        // Cleared only after the header reads succeed, so a missing file leaves current entries in
        // place; a failure midway keeps the items read so far.
        entries.clear();
        for (int i = 0; i < cnt; i++) {
          SyncItem item = SyncItem.read(is);
          addEntry(item);
        }
      } catch (IOException e) {
        OpLog.error("typedContents", "Load all typed contents failed");
      }
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  static String normalizeUrl(String url) {
    url = UrlUtils.stripPrefix(url, new String[] { "http://" });
    if (!url.isEmpty() && url.indexOf('/') == url.length() - 1) {
      url = url.substring(0, url.length() - 1);
    }
    return url;
  }

  class TypedSuggestionProvider implements SuggestionProvider {

    private final Comparator<SyncItem> comparator = new Comparator<SyncItem>() {
      @Override
      public int compare(SyncItem lhs, SyncItem rhs) {
        return compareVisits(lhs, rhs);
      }

      public int compareVisits(SyncItem a, SyncItem b) {
        // Orders by revision, highest first.
        return b.getRevision() - a.getRevision();
      }
    };

    private TypedSuggestionProvider() {
    }

    /**
     * Rank 0 scores 1199, rank 10 scores 1189, and rank 299 or beyond scores 900, the floor.
     */
    private int rankScore(int rank) {
      int maxScore = 299;
      return Math.max(0, maxScore - rank) + 900;
    }


    @Override
    public boolean isEnabled() {
      return true;
    }

    @Override
    public List<Suggestion> getSuggestions(String s) {
      List<Suggestion> result = new LinkedList<Suggestion>();
      // Empty input yields no suggestions.
      if (s.length() > 0) {
        List<SyncItem> matches = findByPrefix(s);
        Collections.sort(matches, comparator);
        int rank = 0;
        for (SyncItem item : matches) {
          int score = rankScore(rank++);
          result.add(new TypedSuggestion(item, score));
        }
      }
      return result;
    }
  }

  /**
   * Shows the item's URL as both title and link; the rank field holds the score from rankScore.
   */
  static class TypedSuggestion extends Suggestion {

    private final SyncItem entry;
    private final int rank;

    public TypedSuggestion(SyncItem entry, int rank) {
      super(false);
      this.entry = entry;
      this.rank = rank;
    }

    @Override
    public Suggestion.Type getType() {
      return Suggestion.Type.TYPED;
    }

    @Override
    public String getTitle() {
      return "" + getUrl();
    }

    @Override
    public String getUrl() {
      return entry.getName();
    }

    @Override
    public int getScoreValue() {
      return rank;
    }

    @Override
    public boolean isDeletable() {
      return false;
    }
  }

}
