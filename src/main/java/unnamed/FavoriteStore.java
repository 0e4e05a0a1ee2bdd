/*
 * Keeps a persistent tree of favorites in a sparse array keyed by id, with the root folder at -1.
 * Each node links to its parent, its previous sibling and its next sibling, and each folder links
 * to its first child. Folders are created only under the root, and the file format reads a folder
 * only at root level. getInstance builds the root and loads the tree from a versioned binary
 * record opened through DiskStore. Most mutations relink nodes, report to a single bound
 * RecordEventListener and call scheduleSave, which folds them into one save three seconds later on
 * the handler's thread. Between prepareReload and finishReload the store is suspended: removed
 * pinned items, their image paths and removed folders' flags are parked, so items re-added with
 * the same title and folders with the same name get them back.
 */
package unnamed;

import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;

import com.opera.android.utilities.BitmapUtils;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.DrarinoUrlUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FavoriteStore
{
  /**
   * getInstance creates it without synchronization.
   */
  private static FavoriteStore sInstance;
  /**
   * Resolved once when the class loads; relative image names such as favorite_IMG_42 are joined to
   * it by resolvePath and saveImage.
   */
  private static final String filesDir = SystemUtil.getContext().getFilesDir().getAbsolutePath();
  /**
   * Set once load finishes, whether or not a file was read; scheduleSave and flushSave refuse to
   * act until then, so an empty tree is not written over the stored one before it is read.
   */
  private boolean loaded;
  /**
   * Only the first listener passed to setListener is kept; every callback is skipped while it is
   * null.
   */
  private RecordFacade.RecordEventListener listener;
  /**
   * Read from the second byte of files in format 2 and later.
   */
  private int version;
  /**
   * Highest id handed out by nextId; it is persisted, so new ids keep counting up across restarts.
   */
  private int lastId;
  /**
   * True between prepareReload and finishReload; while set, deleteItemFiles parks removed items'
   * data and tryRestore does nothing.
   */
  private boolean suspended;
  /**
   * Non-null while a delayed save is posted; cleared in saveToFile's finally block so the next
   * change can post a new one.
   */
  private Runnable saveTask;
  /**
   * Id recorded through setSavedPageId, or -1 when none; persisted, and reset when the folder with
   * that id is removed.
   */
  private int savedPageId;
  /**
   * Every node keyed by id, including the root at -1; sibling order is not held here but in each
   * node's prev/next links.
   */
  private final SparseArray<FavoriteNode> nodes;
  /**
   * Maps the extra string of type-0 typed items to their id; filled while reading the file and
   * emptied entry by entry as such items are removed.
   */
  private final HashMap<String, Integer> urlIndex;
  /**
   * Same for type-1 typed items, whose extra string is parsed as an int key; a non-numeric value
   * makes Integer.parseInt throw, which aborts loading.
   */
  private final HashMap<Integer, Integer> numericIndex;
  /**
   * Status values of pinned items that were removed; saved with a one-byte count, so at most 255
   * entries can be written back.
   */
  private ArrayList<Integer> removedIds;
  /**
   * Image paths detached from removed unpinned items during a reload, keyed by title;
   * favoriteFiles holds the same for pinned ones.
   */
  private FileIndex imageFiles;
  private FileIndex favoriteFiles;
  /**
   * Snapshots of pinned items removed while suspended, replayed by applyPendingRemovals.
   */
  private List<PendingRemoval> pendingRemovals;
  /**
   * Ids registered through addPendingId; an item matched to a pending removal regains its active,
   * status and count values only if its id is listed here.
   */
  private List<Integer> pendingIds;
  /**
   * Folder name to flag for removed folders whose flag was nonzero; reapplied to a folder of the
   * same name when a reload finishes.
   */
  private Map<String, Integer> pendingCounts;
  /**
   * Created on the constructing thread, so that thread needs a Looper, and the delayed save runs
   * on it.
   */
  private final Handler handler;
  private final String defaultTitle;
  private final int defaultType;

  /**
   * Leaves the tree without a root; getInstance calls createRoot before load because readNodes and
   * putNode look the root up at -1.
   */
  public FavoriteStore() {
    this.savedPageId = -1;
    this.nodes = new SparseArray<FavoriteNode>();
    this.urlIndex = new HashMap<String, Integer>();
    this.numericIndex = new HashMap<Integer, Integer>();
    this.removedIds = new ArrayList<Integer>();
    this.imageFiles = new FileIndex();
    this.favoriteFiles = new FileIndex();
    this.pendingRemovals = new ArrayList<PendingRemoval>();
    this.pendingIds = new ArrayList<Integer>();
    this.pendingCounts = new HashMap<String, Integer>();
    this.handler = new Handler();
    this.defaultTitle = "";
    this.defaultType = 0;
  }

  /**
   * Creates the singleton on the first call and loads it synchronously, so the first caller pays
   * for the file read.
   */
  public static FavoriteStore getInstance()
  {
    if (sInstance == null) {
      sInstance = new FavoriteStore();
      sInstance.createRoot();
      sInstance.load();
    }

    return sInstance;
  }

  /**
   * Starts a reload: drops data parked by any earlier reload and sets suspended, so removals from
   * here on park their data instead of losing it. Call finishReload afterwards; until then
   * tryRestore attaches no images.
   */
  public void prepareReload()
  {
    this.pendingRemovals.clear();
    clearPending();
    this.suspended = true;
    this.pendingIds.clear();
    this.pendingCounts.clear();
  }

  /**
   * Clears suspended first so that tryRestore, reached through flushPending, can act.
   * applyPendingRemovals runs before flushPending so the restored pinned state decides which file
   * index an item takes its image from.
   */
  public void finishReload() {
    this.suspended = false;
    applyPendingRemovals();
    flushPending();
  }

  /**
   * Marks an id whose pinned state should be fully restored; the list lasts only until the next
   * finishReload or prepareReload.
   */
  public void addPendingId(int id) {
    this.pendingIds.add(Integer.valueOf(id));
  }

  private void clearPending() {
    this.favoriteFiles.clear();
    this.imageFiles.clear();
  }

  /**
   * Offers each item a parked image; tryRestore skips items that already have one, and the indexes
   * are emptied afterwards so stale paths are not reused.
   */
  private void flushPending() {
    for (FavoriteItem item : collectItems()) {
      tryRestore(item);
    }
    clearPending();
  }

  /**
   * Returns every item node in ascending id order, leaving out folders and the root.
   */
  private List<FavoriteItem> collectItems() {
    List<FavoriteItem> result = new ArrayList<FavoriteItem>();
    for (int i = 0; i < this.nodes.size(); i++) {
      FavoriteNode current = this.nodes.valueAt(i);
      if ((current instanceof FavoriteItem)) {
        result.add((FavoriteItem)current);
      }
    }
    return result;
  }

  /**
   * Matches each parked removal to a current item by title, but only while its status is still
   * listed in removedIds. Each match removes that status once, and the matched item normally
   * becomes pinned, so findItemByPath does not pick it again.
   */
  private void applyPendingRemovals() {
    for (PendingRemoval removal : this.pendingRemovals) {
      if (this.removedIds.contains(Integer.valueOf(removal.status))) {
        FavoriteItem it = findItemByPath(removal.key);
        if (it != null) {
          boolean hasData = this.pendingIds.contains(Integer.valueOf(it.getId()));
          this.removedIds.remove(Integer.valueOf(removal.status));
          // Example: removal {title a, active 100, status 7, position 3, count 2} matched to item
          // 12 gives update(100,7,3,2,url) if 12 is in pendingIds, else update(0,0,3,0,url),
          // keeping only the position and url.
          it.update(hasData ? removal.active : 0, hasData ? removal.status : 0, removal.position, hasData ? removal.count : 0, removal.url);
        }
      }
    }
    this.pendingRemovals.clear();
    this.pendingIds.clear();
    // Folder flags are then restored by folder name; names with no current folder are dropped when
    // the map is cleared.
    for (Map.Entry<String, Integer> folderEntry : this.pendingCounts.entrySet()) {
      FavoriteFolder f = findFolderByKey(folderEntry.getKey());
      if (f != null)
      {
        f.setFlag(folderEntry.getValue().intValue());
      }
    }
    this.pendingCounts.clear();
  }

  /**
   * Linear scan for the first unpinned item with this title that is not a type-1 typed item.
   */
  private FavoriteItem findItemByPath(String path) {
    for (int i = 0; i < this.nodes.size(); i++) {
      FavoriteNode it = this.nodes.valueAt(i);
      if ((it instanceof FavoriteItem)) {
        FavoriteItem fi = (FavoriteItem)it;
        if ((!fi.isPinned()) && (!isDeleted(fi)) && (fi.getTitle().equals(path))) {
          return fi;
        }
      }
    }
    return null;
  }

  /**
   * True only for typed items of type 1, the kind indexed in numericIndex.
   */
  private static boolean isDeleted(FavoriteItem item) {
    return ((item instanceof TypedFavoriteItem)) && (((TypedFavoriteItem)item).getType() == 1);
  }

  /**
   * Returns the first folder, in ascending id order, whose name equals the key, or null.
   */
  private FavoriteFolder findFolderByKey(String key) {
    for (int i = 0; i < this.nodes.size(); i++) {
      FavoriteNode it = this.nodes.valueAt(i);
      if ((it.isFolder()) && (it.getName().equals(key))) {
        return (FavoriteFolder)it;
      }
    }
    return null;
  }

  /**
   * Falls back to a fresh root when no file exists or it can't be parsed, then marks the store
   * loaded and replays the tree to any listener bound earlier.
   */
  private void load() {
    Check.assertTrue(!this.loaded);
    if (!this.loaded) {
      if (!loadFromFile()) {
        initRoot();
      }

      this.loaded = true;
      notifyLoaded();
    }
  }

  /**
   * Reports the node count without the root, then every node depth-first; listener exceptions are
   * printed and swallowed so one failing callback does not stop the replay.
   */
  private void notifyLoaded() {
    if (this.listener != null) {
      try {
        this.listener.onReady("", this.nodes.size() - 1);
      } catch (Throwable e) {
        e.printStackTrace();
      }
      notifyTree(-1);
    }
  }

  /**
   * Walks a folder's children along the next links, passing each child's previous-sibling id as
   * its position. It recurses into folders and offers parked images to items.
   */
  private void notifyTree(int parent) {
    FavoriteFolder parentFolder = (FavoriteFolder)this.nodes.get(parent);
    for (int cur = parentFolder.getFirstChild(); cur != -1; ) {
      FavoriteNode item = this.nodes.get(cur);
      try {
        this.listener.onRecordAdded(cur, parent, item.getOrder());
      } catch (Throwable e) {
        e.printStackTrace();
      }
      if (item.isFolder())
        notifyTree(cur);
      else {
        tryRestore((FavoriteItem)item);
      }
      cur = item.getNext();
    }
  }

  /**
   * Only items without an image path are restored, and only outside a reload; plain items and
   * type-1 typed items qualify, other typed items never do.
   */
  private void tryRestore(FavoriteItem item) {
    if ((item.getImagePath() != null) || (this.suspended)) return;
    if ((!item.isExtended()) || (((TypedFavoriteItem)item).getType() == 1))
      restoreFromFiles(item);
  }

  /**
   * Pinned items look in favoriteFiles first and fall back to imageFiles, taking the latest path
   * parked under their title. A match sets the image path and reports an image change, which
   * schedules a save.
   */
  private void restoreFromFiles(FavoriteItem item) {
    String key = item.getTitle();
    String path = null;
    if (item.isPinned()) {
      path = this.favoriteFiles.getLast(key);
    }
    if (path == null) {
      path = this.imageFiles.getLast(key);
    }
    if (path != null) {
      item.setImagePath(path);
      notifyUpdate(item.getId(), false, false, false, true);
    }
  }

  private void initRoot() {
    createRoot();
  }

  private void createRoot() {
    this.nodes.put(-1, new RootFolder());
  }

  /**
   * Reads format versions 1 to 5; each field added in a later version is guarded by that version.
   * A missing stream or any exception, including a bad node type, returns false, and the stream is
   * closed in every case.
   */
  private boolean loadFromFile() {
    DataInputStream in = DiskStore.openInput(17, "all");
    if (in == null) {
      return false;
    }
    try
    {
      // readByte is signed, so a stored byte above 127 reads as negative and is rejected here,
      // along with 0 and anything above 5.
      int version = in.readByte();
      if ((version <= 0) || (version > 5)) {
        OpLog.log("favorite", "Invalid favorite datastore version");
        return false;
      }
      // Format 2 added the app version byte.
      if (version >= 2) {
        this.version = in.readByte();
      }
      readNodes(in, -1, version);
      this.lastId = in.readInt();
      // Formats before 5 stored one more int here, which is read and discarded.
      if (version < 5)
      {
        in.readInt();
      }
      this.savedPageId = in.readInt();
      // Format 1 also had a byte-counted list of ints, which is skipped.
      if (version == 1) {
        int count = in.readByte();
        for (int i = 0; i < count; i++) {
          in.readInt();
        }
      }
      // The unsigned read matches saveToFile writing the size as one byte, so counts from 128 to
      // 255 come back intact.
      int removedCount = in.readUnsignedByte();
      ArrayList<Integer> readRemovedIds = new ArrayList<Integer>();
      for (int i = 0; i < removedCount; i++) {
        readRemovedIds.add(Integer.valueOf(in.readInt()));
      }
      this.removedIds = readRemovedIds;
    } catch (Throwable e) {
      return false;
    } finally {
      IOUtils.closeQuietly(in);
    }
    return true;
  }

  /**
   * Reads count nodes and appends them to the parent's child list in file order, so the parent
   * must start empty. prev trails cur by one, giving each node its previous sibling, and the
   * previous node's next link (or the parent's first child) is set once the node is stored.
   */
  private void readNodes(DataInputStream in, int parent, int version)
    throws Throwable
  {
    FavoriteFolder nodeParent = (FavoriteFolder)this.nodes.get(parent);
    Check.assertTrue(nodeParent.getFirstChild() == -1);
    int count = in.readInt();
    int prev = nodeParent.getFirstChild();
    int cur = prev;
    while (count-- > 0) {
      prev = cur;
      cur = in.readInt();
      String uuid = null;
      // Format 3 added uuids; older files get a fresh random uuid for each node.
      if (version >= 3)
        uuid = readOptionalString(in);
      else {
        uuid = newUuid();
      }
      String name = readOptionalString(in);
      int type = in.readByte();
      // Type 0 is a folder, allowed only directly under the root; its children follow it at once
      // in the stream.
      if (type == 0) {
        if (parent != -1) throw new Throwable("Invalid favorite data");
        int flag = in.readInt();
        FavoriteFolder folder = FavoriteNode.createFolder(prev, cur, name);
        folder.setFlag(flag);
        this.nodes.put(cur, folder);

        readNodes(in, cur, version);
      } else {
        FavoriteItem item = null;
        // Type 1 is a plain item: its title comes next, then a thumbnail URL. Format 1 had one
        // more string after the title, which is skipped.
        if (type == 1) {
          String url = readOptionalString(in);
          if (version == 1) readOptionalString(in);
          item = FavoriteNode.createItem(parent, prev, cur, name, url);
          item.setThumbUrl(readOptionalString(in));
        } else if (type == 2) {
          int iType = in.readByte();
          String sValue = in.readUTF();
          switch (iType) {
          case 0:
            this.urlIndex.put(sValue, Integer.valueOf(cur));
            break;
          case 1:
            this.numericIndex.put(Integer.valueOf(Integer.parseInt(sValue)), Integer.valueOf(cur));
            break;
          default:
            throw new Throwable("Invalid favorite data");
          }
          String url = readOptionalString(in);
          if (version == 1) readOptionalString(in);
          item = FavoriteNode.createTypedItem(parent, prev, iType, cur, sValue, name, url);
        } else {
          throw new Throwable("Invalid favorite data");
        }
        // Both paths, then the four ints in the order count, active, status, position, must match
        // writeNodes exactly; the trailing url exists from format 4 on.
        item.setThumbPath(readItemString(in, item, true));
        item.setImagePath(readItemString(in, item, false));
        int count_ = in.readInt();
        int active_ = in.readInt();
        int status_ = in.readInt();
        int position_ = in.readInt();
        String url_ = null;
        if (version >= 4)
          url_ = readOptionalString(in);
        item.update(active_, status_, position_, count_, url_);
        this.nodes.put(cur, item);
      }
      this.nodes.get(cur).setUuid(uuid);
      if (prev == -1) {
        nodeParent.setFirstChild(cur);
      }
      else {
        this.nodes.get(prev).setNext(cur);
      }
    }
  }

  private String newUuid() {
    return UUID.randomUUID().toString();
  }

  private String readItemString(DataInputStream in, FavoriteItem item, boolean thumb)
    throws IOException
  {
    return readOptionalString(in);
  }

  /**
   * A flag byte, where nonzero means a UTF string follows; pairs with writeOptionalString, which
   * writes 1 or 0.
   */
  private String readOptionalString(DataInputStream in) throws IOException {
    boolean hasString = in.readByte() != 0;
    return hasString ? in.readUTF() : null;
  }

  /**
   * Folds changes together: the first call posts one save three seconds later, and calls made
   * before it runs are absorbed, since saveTask stays set until saveToFile ends. Ignored before
   * loading finishes.
   */
  public void scheduleSave()
  {
    if ((!this.loaded) || (this.saveTask != null)) return;

    this.saveTask = new Runnable()
    {
      @Override
      public void run() {
        FavoriteStore.this.saveToFile();
      }
    };
    this.handler.postDelayed(this.saveTask, 3000L);
  }

  /**
   * Runs a pending save now instead of waiting; with nothing pending, it writes nothing.
   */
  public void flushSave()
  {
    if (!this.loaded) return;
    if (this.saveTask != null) {
      this.handler.removeCallbacks(this.saveTask);
      saveToFile();
    }
  }

  /**
   * Always writes format 5, in the field order loadFromFile expects. Exceptions are swallowed, the
   * listener's onLoaded is called only after every field is written, and saveTask is cleared
   * either way.
   */
  private void saveToFile() {
    DataOutputStream out = DiskStore.openOutput(17, "all");
    try {
      out.writeByte(5);
      // Only the low byte of the app version is kept; for example, 300 is stored as 44.
      out.writeByte(this.version & 0xFF);
      writeNodes(out, -1);
      out.writeInt(this.lastId);
      out.writeInt(this.savedPageId);
      // The count is one byte, so the list must hold at most 255 ids for loadFromFile to read them
      // back.
      Check.assertTrue(this.removedIds.size() <= 255);
      out.writeByte((byte)this.removedIds.size());

      for (Integer id : this.removedIds)
        out.writeInt(id.intValue());
      if (this.listener != null)
        this.listener.onLoaded();
    }
    catch (Throwable e) {
    }
    finally {
      IOUtils.closeQuietly(out);
      this.saveTask = null;
    }
  }

  private void writeOptionalString(DataOutputStream out, String value) throws IOException {
    if (value != null) {
      out.writeByte(1);
      out.writeUTF(value);
    } else {
      out.writeByte(0);
    }
  }

  private void writeTextField(DataOutputStream out, String value) throws IOException {
    writeOptionalString(out, value);
  }

  /**
   * Counts the children first by following next links, because the reader needs the count before
   * the nodes. It then writes each node and recurses into folders. A node is written as a folder
   * only when it sits directly under the root; any other node is cast to an item.
   */
  private void writeNodes(DataOutputStream out, int parent) throws IOException {
    FavoriteFolder nodeParent = (FavoriteFolder)this.nodes.get(parent);
    int count = 0;
    int item = nodeParent.getFirstChild();
    while (item != -1) {
      count++;
      item = this.nodes.get(item).getNext();
    }

    out.writeInt(count);
    for (item = nodeParent.getFirstChild(); count-- > 0; ) {
      out.writeInt(item);
      writeOptionalString(out, this.nodes.get(item).getUuid());
      writeOptionalString(out, this.nodes.get(item).getName());
      if ((parent == -1) && (this.nodes.get(item).isFolder()))
      {
        out.writeByte(0);
        out.writeInt(((FavoriteFolder)this.nodes.get(item)).getFlag());
        writeNodes(out, item);
      } else {
        FavoriteItem fit = (FavoriteItem)this.nodes.get(item);
        // Typed items store their type and extra string in place of a thumbnail URL, so the
        // thumbnail URL below is written only for plain items.
        if (fit.isExtended()) {
          TypedFavoriteItem tfit = (TypedFavoriteItem)fit;
          out.writeByte(2);
          out.writeByte(tfit.getType());
          out.writeUTF(tfit.getExtra());
        } else {
          out.writeByte(1);
        }
        writeOptionalString(out, fit.getTitle());
        if (!fit.isExtended()) {
          writeOptionalString(out, fit.getThumbUrl());
        }
        writeTextField(out, fit.getThumbPath());
        writeTextField(out, fit.getImagePath());
        out.writeInt(fit.getCount());
        out.writeInt(fit.getActive());
        out.writeInt(fit.getStatus());
        out.writeInt(fit.getPosition());
        writeOptionalString(out, fit.getUrl());
      }
      item = this.nodes.get(item).getNext();
    }
  }

  /**
   * Keeps only the first listener; binding after loading replays the whole tree to it at once,
   * while a listener bound earlier gets the replay from load.
   */
  private void bindListener(RecordFacade.RecordEventListener recordEventListener) {
    Check.assertTrue(recordEventListener != null);
    if (this.listener != null) return;
    this.listener = recordEventListener;
    if ((this.loaded) && (this.listener != null))
      notifyLoaded();
  }

  /**
   * Saves buf as the image file before linking the node, so listeners see the item with its image
   * path already set; a failed write leaves the path null.
   */
  private int addItemWithThumbnail(int parent, int prev, String name, String title, byte[] buf, int active, int status, int position, String url)
  {
    FavoriteItem item = createItem(parent, prev, name, title);
    item.update(active, status, position, 0, url);
    item.setImagePath(item.saveImage(buf));
    putNode(item.getId(), item);
    return item.getId();
  }

  /**
   * Takes a fresh id; when prev names a sibling, the parent is that sibling's folder and the
   * parent argument is ignored (prev 12 in folder 5 puts the item in 5). The node is not stored or
   * linked here; putNode does that.
   */
  private FavoriteItem createItem(int parent, int prev, String name, String title)
  {
    int id = nextId();
    int newParent = prev >= 0 ? this.nodes.get(prev).getFolderId() : parent;
    FavoriteItem item = FavoriteNode.createItem(newParent, prev, id, name, title);
    return item;
  }

  /**
   * Links the item at once and returns its id, then fetches its icon in the background into
   * favorite_IMG_<id>; both the success and the failure path report through setItemFile.
   */
  private int addDownloadedItem(int parent, int after, String url, final String thumb)
  {
    final FavoriteItem item = createItem(parent, after, url, thumb);
    String cleanUrl = "";
    if (!TextUtils.isEmpty(cleanUrl)) {
      item.setThumbUrl(cleanUrl);
    }
    final int id = item.getId();
    putNode(id, item);

    // No icon is fetched when the item's status is listed in removedIds or isInternalUrl accepts
    // thumb; the item then keeps no image.
    if ((this.removedIds.contains(item.getStatus())) || (DrarinoUrlUtils.isInternalUrl(thumb)))
    {
      return id;
    }

    final String relativeName = buildFileName(false, id);
    final File targetFile = new File(resolvePath(relativeName));
    final int iconSize = FavoriteManager.getInstance().getThumbnailSize();
    // The callbacks capture item and id so that setItemFile can tell whether the node was removed
    // or replaced before the download ended.
    IconLoader.getInstance().fetchIconTo(iconSize, targetFile, thumb, new IconDownloader.DownloadCallback() {
      @Override
      public void onDownloadComplete(File icon) {
        FavoriteStore.this.setItemFile(id, item, relativeName);
      }

      @Override
      public void onDownloadFailed(int status) {
        // Fall back to a locally rendered icon when the download fails
        Bitmap bitmap = IconRenderer.renderLetterIcon(iconSize, iconSize, DrarinoUrlUtils.getOriginalUrl(thumb));
        // The rendered letter icon is written to the same target path; if writing the PNG throws,
        // the item keeps no image.
        if (bitmap != null) {
          try {
            BitmapUtils.savePng(bitmap, targetFile.getAbsolutePath());
            FavoriteStore.this.setItemFile(id, item, relativeName);
          }
          catch (IOException localIOException) {
          }
        }
      }
    });
    return id;
  }

  /**
   * Identity check against the live node: a callback that arrives after the item was removed, or
   * after nextId reused its id for another node, is dropped.
   */
  private void setItemFile(int id, FavoriteItem item, String path)
  {
    if (this.nodes.get(id) != item) return;
    item.setImagePath(path);
    notifyUpdate(id, false, false, false, true);
  }

  /**
   * Stores the node (giving it a uuid if it has none) and splices it into its parent's list right
   * after the node named by its order, or at the head when order is -1. A displaced successor gets
   * the new node as its previous sibling, and the listener hears the add, then the successor's
   * move.
   */
  private void putNode(int id, FavoriteNode item) {
    if (item.getUuid() == null) {
      item.setUuid(newUuid());
    }
    int parent = item.getFolderId();
    int prev = item.getOrder();
    this.nodes.put(id, item);

    // Example: with children 3→8, inserting 9 with order 3 gives 3→9→8, and node 8's order becomes
    // 9.
    int next = -1;
    if (prev != -1) {
      FavoriteNode prevItem = this.nodes.get(prev);
      next = prevItem.getNext();
      prevItem.setNext(id);
    } else {
      FavoriteFolder folder = (FavoriteFolder)this.nodes.get(parent);
      next = folder.getFirstChild();
      folder.setFirstChild(id);
    }

    if (next >= 0) {
      FavoriteNode nextItem = this.nodes.get(next);
      nextItem.setOrder(id);
      item.setNext(next);
      if (this.listener != null) {
        this.listener.onRecordAdded(id, parent, prev);
        // The move reports the same folder and next sibling as source and target, because only the
        // successor's previous sibling changed.
        this.listener.onRecordMoved(next, nextItem.getFolderId(), nextItem.getNext(), nextItem.getFolderId(), nextItem.getNext());
      }
    }
    else if (this.listener != null) {
      this.listener.onRecordAdded(id, parent, prev);
    }
    scheduleSave();
  }

  /**
   * Increments lastId and skips ids already in use. On overflow past Integer.MAX_VALUE the counter
   * restarts at 1, so ids stay positive and never collide with the root's -1.
   */
  private int nextId() {
    do {
      this.lastId += 1;
      if (this.lastId <= 0)
        this.lastId = 1;
    }
    while (this.nodes.get(this.lastId) != null);
    return this.lastId;
  }

  public int addItem(int parent, int after, String url, String thumbUrl)
  {
    return addDownloadedItem(parent, after, url, thumbUrl);
  }

  public void setListener(RecordFacade.RecordEventListener listener)
  {
    bindListener(listener);
  }

  /**
   * Folders take no parent argument; they land in the root's list after prev, or first when prev
   * is -1.
   */
  public int addFolder(int prev, String key)
  {
    int id = nextId();
    putNode(id, FavoriteNode.createFolder(prev, id, key));
    return id;
  }

  /**
   * Creates a pinned item with active and position fixed at 100 and count 0. The saved-pages id is
   * recorded before putNode, so it is already set when listeners hear of the add.
   */
  public int addItemWithData(int parent, int prev, int status, String name, String title, String url, byte[] buf)
  {
    FavoriteItem newItem = createItem(parent, prev, name, title);
    newItem.update(100, status, 100, 0, url);
    newItem.setImagePath(newItem.saveImage(buf));
    int newId = newItem.getId();
    if ("action://savedpages".equals(title))
      getInstance().setSavedPageId(newId);
    putNode(newId, newItem);
    return newId;
  }

  /**
   * Uses the same fixed values as addItemWithData but never records a saved-pages id.
   */
  public int addItemInFolder(int parent, int prev, int status, String name, String title, String url, byte[] buf)
  {
    return addItemWithThumbnail(parent, prev, name, title, buf, 100, status, 100, url);
  }

  /**
   * The flag is set before linking, so listeners and the next save see it.
   */
  public int addFolderWithCount(int prev, int flag, String key)
  {
    int id = nextId();
    FavoriteFolder folder = FavoriteNode.createFolder(prev, id, key);
    folder.setFlag(flag);
    putNode(id, folder);
    return id;
  }

  /**
   * Counts an access only for pinned items, and caps the count at 255; folders, unknown ids and
   * capped counts cause no save.
   */
  public void onItemAccessed(int favoriteId)
  {
    FavoriteNode item = this.nodes.get(favoriteId);
    if ((item != null) && (!item.isFolder()) && (((FavoriteItem)item).bumpCount()))
      scheduleSave();
  }

  /**
   * Returns the first child whose mark state is nonzero (a folder's flag or an item's status), or
   * -1 when there is no match or the id is not a folder.
   */
  public int getFirstMarkedChild(int parent)
  {
    FavoriteNode folder = this.nodes.get(parent);
    if ((folder != null) && (folder.isFolder())) {
      return findFirstMarked((FavoriteFolder)folder);
    }
    return -1;
  }

  private int findFirstMarked(FavoriteFolder folder)
  {
    for (int id = folder.getFirstChild(); id != -1; id = this.nodes.get(id).getNext()) {
      if (getMarkState(id) != 0) {
        return id;
      }
    }
    return -1;
  }

  public int getLastMarkedChild(int parent)
  {
    FavoriteNode folder = this.nodes.get(parent);
    if ((folder != null) && (folder.isFolder())) {
      return findLastMarked((FavoriteFolder)folder);
    }
    return -1;
  }

  /**
   * Walks the whole list and keeps the last match; marks on children 4 and 9 of 4→7→9 give 9.
   */
  private int findLastMarked(FavoriteFolder folder) {
    int result = -1;
    for (int id = folder.getFirstChild(); id != -1; ) {
      if (getMarkState(id) != 0)
      {
        result = id;
      }
      id = this.nodes.get(id).getNext();
    }

    return result;
  }

  /**
   * Returns the stored thumbnail path, which, unlike the image path, is used as-is rather than
   * joined to the files directory.
   */
  public String getPreviewPath(int favoriteId)
  {
    FavoriteNode item = this.nodes.get(favoriteId);
    return item.isFolder() ? null : ((FavoriteItem)item).getThumbPath();
  }

  public int getLastChild(int folderId)
  {
    FavoriteNode folder = this.nodes.get(folderId);
    return !folder.isFolder() ? -1 : findLastChild((FavoriteFolder)folder);
  }

  /**
   * Follows next links to the tail; an empty folder gives -1.
   */
  private int findLastChild(FavoriteFolder folder) {
    int result = folder.getFirstChild();
    if (result == -1) return -1;
    while (true) {
      int next = this.nodes.get(result).getNext();
      if (next == -1) break;
      result = next;
    }
    return result;
  }

  public int getNextSibling(int favoriteId)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    return node.getNext();
  }

  public int getParentId(int id)
  {
    FavoriteNode node = this.nodes.get(id);
    return node.getFolderId();
  }

  public List<Integer> getChildren(int parentId)
  {
    FavoriteNode folder = this.nodes.get(parentId);
    return folder.isFolder() ? listChildren((FavoriteFolder)folder) : null;
  }

  /**
   * Returns the previous sibling's id, or -1 for the first child, not a numeric index.
   */
  public int getItemOrder(int favoriteId)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    return node.getOrder();
  }

  /**
   * Folders report their flag, items their status; an unknown id gives 0, since null fails both
   * instanceof checks.
   */
  public int getMarkState(int favoriteId)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    if ((node instanceof FavoriteFolder))
      return ((FavoriteFolder)node).getFlag();
    if ((node instanceof FavoriteItem)) {
      return ((FavoriteItem)node).getStatus();
    }
    return 0;
  }

  public String getUuid(int favoriteId)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    return node.getUuid();
  }

  /**
   * Stores the string as the node's uuid, the value that getUuid and findIdByTitle read; no
   * listener call or save follows.
   */
  public void setTitle(int favoriteId, String title)
  {
    this.nodes.get(favoriteId).setUuid(title);
  }

  /**
   * Linear scan comparing each node's uuid with key; a null or empty key returns -1 without
   * scanning.
   */
  public int findIdByTitle(String key)
  {
    if (TextUtils.isEmpty(key)) return -1;
    for (int i = 0; i < this.nodes.size(); i++) {
      FavoriteNode node = this.nodes.valueAt(i);
      if (key.equals(node.getUuid())) {
        return node.getId();
      }
    }
    return -1;
  }

  public String getUrl(int favoriteId)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    Check.assertTrue(node instanceof FavoriteItem);
    return ((FavoriteItem)node).getUrl();
  }

  /**
   * Joins the item's relative image name to the files directory; folders give null.
   */
  String getImageFile(int favoriteId) {
    FavoriteNode node = this.nodes.get(favoriteId);
    if (!node.isFolder()) {
      return resolvePath(((FavoriteItem)node).getImagePath());
    }
    return null;
  }

  /**
   * Example: favorite_IMG_42 becomes the files directory, a separator, then favorite_IMG_42.
   */
  String resolvePath(String path) {
    return filesDir + File.separator + path;
  }

  public String getKey(int favoriteId)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    return node == null ? null : node.getName();
  }

  public boolean isFolder(int favoriteId)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    return node.isFolder();
  }

  public void setSavedPageId(int id)
  {
    this.savedPageId = id;
  }

  /**
   * Records the app version that the store was last used with; the file keeps its low byte.
   */
  public void setVersion(int version) {
    this.version = version;
    scheduleSave();
  }

  public int getSavedPageId() {
    return this.savedPageId;
  }

  /**
   * A folder counts as selected when its flag is nonzero, an item when its active value is
   * nonzero.
   */
  public boolean isSelected(int favoriteId)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    return node.isPinned();
  }

  public String getItemTitle(int favoriteId)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    if ((node != null) && (!node.isFolder())) {
      return ((FavoriteItem)node).getTitle();
    }
    return null;
  }

  /**
   * Unpins an item by zeroing active, status and count while keeping its position and url; folders
   * and unpinned items are ignored.
   */
  public void clearSelection(int id)
  {
    FavoriteNode node = this.nodes.get(id);
    if ((!(node instanceof FavoriteItem)) || (!node.isPinned()))
      return;
    FavoriteItem item = (FavoriteItem)node;
    item.update(0, 0, item.getPosition(), 0, item.getUrl());
    notifyChanged(id);
  }

  private void notifyChanged(int id)
  {
    if (this.listener != null) {
      this.listener.onRecordUpdated(id);
    }
    scheduleSave();
  }

  /**
   * Negative ids are ignored, which also keeps the root from being moved.
   */
  public void moveItem(int favoriteId, int targetFolder, int targetPosition)
  {
    if (favoriteId < 0) return;
    moveItemInternal(favoriteId, targetFolder, targetPosition);
  }

  /**
   * Places the node right after targetPosition, or first in targetFolder when targetPosition is
   * -1; with a target position, the folder is taken from that node and targetFolder is
   * overwritten.
   */
  private void moveItemInternal(int favoriteId, int targetFolder, int targetPosition)
  {
    FavoriteNode node = this.nodes.get(favoriteId);
    if (node == null) return;

    Check.assertTrue(favoriteId != targetFolder);
    Check.assertTrue(favoriteId != targetPosition);
    Check.assertTrue((targetFolder == -1) && (targetPosition == -1) || (targetFolder != targetPosition));

    boolean valid = true;

    int srcParentId = node.getFolderId();
    int srcPrevId = node.getOrder();
    int srcNextId = node.getNext();

    // A move that would leave the node where it is returns early without notifying: node 7 already
    // after node 4 moved after 4, or a node already first in folder 5 moved to the head of 5.
    if (((targetPosition != -1) && (srcPrevId == targetPosition)) || ((srcParentId == targetFolder) && (srcPrevId == targetPosition)))
    {
      valid = false;
    }

    if (!valid) return;

    // Unlink from the old position
    if (srcPrevId == -1) {
      ((FavoriteFolder)this.nodes.get(srcParentId)).setFirstChild(srcNextId);
    } else {
      this.nodes.get(srcPrevId).setNext(srcNextId);
    }
    if (srcNextId >= 0) {
      this.nodes.get(srcNextId).setOrder(srcPrevId);
    }

    // Link in after targetPosition, or as the first child of targetFolder
    int dstNextId = -1;
    if (targetPosition != -1) {
      FavoriteNode nextNode = this.nodes.get(targetPosition);
      targetFolder = nextNode.getFolderId();
      dstNextId = nextNode.getNext();
      nextNode.setNext(favoriteId);
    } else {
      FavoriteFolder folder = (FavoriteFolder)this.nodes.get(targetFolder);
      dstNextId = folder.getFirstChild();
      folder.setFirstChild(favoriteId);
    }

    if (dstNextId >= 0) {
      this.nodes.get(dstNextId).setOrder(favoriteId);
    }

    // Order is the previous sibling, so targetPosition (or -1 for the head) is exactly the new
    // order value.
    node.setLinks(targetFolder, targetPosition, dstNextId);

    if (this.listener != null) {
      this.listener.onRecordMoved(favoriteId, srcParentId, srcNextId, targetFolder, dstNextId);
    }
    // A pinned item leaving a folder may have been its last pinned child, so the old folder's flag
    // is checked again.
    if ((!node.isFolder()) && (((FavoriteItem)node).isPinned()) && (srcParentId != targetFolder))
    {
      updateFolderFlag(srcParentId);
    }
    scheduleSave();
  }

  /**
   * Clears a folder's flag once none of its direct children is a pinned item; a missing id, an
   * item id or a folder whose flag is already 0 is left alone.
   */
  private void updateFolderFlag(int parentId) {
    FavoriteNode node = this.nodes.get(parentId);
    if ((node == null) || (!node.isFolder()))
      return;
    FavoriteFolder fFolder = (FavoriteFolder)node;
    if (fFolder.getFlag() == 0) return;
    for (Integer id : listChildren(fFolder)) {
      FavoriteNode child = this.nodes.get(id.intValue());
      if ((!child.isFolder()) && (((FavoriteItem)child).isPinned())) {
        return;
      }
    }
    fFolder.setFlag(0);
  }

  /**
   * First removes every item with a nonzero status, then tidies each folder found in the first
   * pass: an empty folder is removed, a folder with one child is replaced by that child, and any
   * other folder has its flag cleared. Ids are collected before any removal, so the sparse array
   * is not changed while it is walked.
   */
  public void normalizeSelection()
  {
    ArrayList<Integer> markedIds = new ArrayList<Integer>();
    ArrayList<Integer> folderIds = new ArrayList<Integer>();
    for (int i = 0; i < this.nodes.size(); i++) {
      int id = this.nodes.keyAt(i);
      FavoriteNode item = this.nodes.get(id);
      if ((getMarkState(id) != 0) && ((item instanceof FavoriteItem))) {
        markedIds.add(Integer.valueOf(id));
      }
      if (item.isFolder()) {
        folderIds.add(Integer.valueOf(id));
      }
    }
    for (Integer markedId : markedIds) {
      removeItem(markedId);
    }
    for (Integer folderIdValue : folderIds) {
      int folderId = folderIdValue;
      FavoriteFolder folder = (FavoriteFolder)this.nodes.get(folderId);
      Check.assertTrue(folder != null);
      List<Integer> children = listChildren(folder);
      int size = children.size();

      if (size == 0) {
        removeItem(folderId);
      } else if (size == 1)
      {
        // A folder with a single child is dissolved into its place
        int itemId = children.get(0).intValue();
        // Example: root 2→5→6 with folder 5 holding only 11; moving 11 after 2 and removing 5
        // leaves 2→11→6. If the folder was first, its order -1 sends the child to the head of the
        // root.
        moveItem(itemId, -1, folder.getOrder());
        removeItem(folderId);
      }
      else
        folder.setFlag(0);
    }
  }

  /**
   * Copies the child ids in order, so callers may change links while iterating the result.
   */
  private List<Integer> listChildren(FavoriteFolder folder)
  {
    List<Integer> children = new ArrayList<Integer>();
    for (int id = folder.getFirstChild(); id != -1; ) {
      children.add(Integer.valueOf(id));
      id = this.nodes.get(id).getNext();
    }
    return children;
  }

  /**
   * Negative ids, including the root, are ignored.
   */
  public void removeItem(int favoriteId)
  {
    if (favoriteId < 0) return;
    removeItemInternal(favoriteId);
  }

  /**
   * Unlinks the node and joins its neighbours; a folder takes all its children with it, and each
   * child is reported with the folder as parent and the cascade flag set.
   */
  private void removeItemInternal(int favoriteId)
  {
    FavoriteNode item = this.nodes.get(favoriteId);
    // The node leaves the array before the null check, so an unknown id does nothing.
    this.nodes.remove(favoriteId);

    if (item == null) return;

    int parentId = item.getFolderId();
    int prev = item.getOrder();
    int next = item.getNext();

    boolean trashChanged = false;
    if (prev == -1) {
      FavoriteFolder folder = (FavoriteFolder)this.nodes.get(parentId);
      Check.assertTrue(folder.getFirstChild() == favoriteId);
      folder.setFirstChild(next);
    } else {
      this.nodes.get(prev).setNext(next);
    }
    if (next >= 0) {
      FavoriteNode nItem = this.nodes.get(next);
      nItem.setLinks(parentId, prev, nItem.getNext());
    }

    if (item.isFolder()) {
      FavoriteFolder folder = (FavoriteFolder)item;
      int folderFlag = folder.getFlag();
      if (folderFlag != 0) {
        // A flagged folder's flag is parked by name, so a reload that re-creates the folder can
        // restore it.
        this.pendingCounts.put(item.getName(), Integer.valueOf(folderFlag));
      }
      int childNext;
      for (int childId = folder.getFirstChild(); childId != -1; childId = childNext) {
        FavoriteNode child = this.nodes.get(childId);
        this.nodes.remove(childId);
        childNext = child.getNext();
        Check.assertTrue(!child.isFolder());
        // Children skip the parent flag update because their folder is being removed.
        deleteItemFiles((FavoriteItem)child, false);
        if (this.listener != null) {
          this.listener.onRecordRemoved(childId, favoriteId, -1, childNext, true, child.getUuid());
        }
      }
      if (favoriteId == this.savedPageId)
        this.savedPageId = -1;
    }
    else {
      trashChanged = deleteItemFiles((FavoriteItem)item, true);
    }

    // Only a type-1 typed item returns true; if the saved-pages entry is then an empty folder, the
    // item is reported as a cascaded removal and the folder is removed recursively, which
    // schedules the save and ends this call.
    if ((trashChanged) && (this.savedPageId != -1) && (this.nodes.get(this.savedPageId) instanceof FavoriteFolder)) {
      FavoriteFolder savedFolder = (FavoriteFolder)this.nodes.get(this.savedPageId);
      if (savedFolder.getFirstChild() == -1) {
        if (this.listener != null) {
          this.listener.onRecordRemoved(favoriteId, parentId, prev, next, true, item.getUuid());
        }
        removeItemInternal(this.savedPageId);
        return;
      }
    }

    if (this.listener != null) {
      this.listener.onRecordRemoved(favoriteId, parentId, prev, next, false, item.getUuid());
    }

    scheduleSave();
  }

  /**
   * Deletes the thumbnail file (path used as-is) and the image file (path joined to the files
   * directory) and drops the typed-index entry. For a pinned item it records the status in
   * removedIds and, when asked, checks the parent's flag again. Returns true only for type-1 typed
   * items.
   */
  private boolean deleteItemFiles(FavoriteItem item, boolean saveRemovedId)
  {
    // While suspended, the image path is moved into a file index and nulled before the deletes
    // below, so the image file stays for restoreFromFiles; the thumbnail is still deleted.
    if (this.suspended) {
      recordPendingRemoval(item);
      recordPendingFile(item);
    }

    boolean trashChanged = false;
    if (item.isExtended()) {
      trashChanged = cleanupTrashedEntry((TypedFavoriteItem)item);
    }
    String path = item.getThumbPath();
    if (!TextUtils.isEmpty(path)) {
      new File(path).delete();
    }
    path = item.getImagePath();
    if (!TextUtils.isEmpty(path)) {
      new File(resolvePath(path)).delete();
    }
    if (item.isPinned()) {
      this.removedIds.add(Integer.valueOf(item.getStatus()));
      Check.assertTrue(this.removedIds.size() <= 255);
      if (saveRemovedId) {
        updateFolderFlag(item.getFolderId());
      }
    }
    return trashChanged;
  }

  /**
   * Only pinned items are parked, keyed by title, with every field applyPendingRemovals needs to
   * restore them.
   */
  private void recordPendingRemoval(FavoriteItem item) {
    if (item.isPinned()) {
      PendingRemoval pr = new PendingRemoval(item.getTitle(), item.getActive(), item.getStatus(), item.getPosition(), item.getCount(), item.getUrl());

      this.pendingRemovals.add(pr);
    }
  }

  /**
   * Parks the image path under the item's title in the index that matches its pinned state; a
   * pinned item titled a with favorite_IMG_42 goes into favoriteFiles.
   */
  private void recordPendingFile(FavoriteItem item) {
    if (item.getImagePath() != null) {
      FileIndex fi = item.isPinned() ? this.favoriteFiles : this.imageFiles;
      fi.add(item.getTitle(), item.getImagePath());
      item.setImagePath(null);
    }
  }

  /**
   * Removes the typed item's index entry; type 1 parses its extra string as an int, so a
   * non-numeric extra throws NumberFormatException.
   */
  private boolean cleanupTrashedEntry(TypedFavoriteItem item) {
    switch (item.getType()) {
    case 0:
      this.urlIndex.remove(item.getExtra());
      return false;
    case 1:
      int num = Integer.parseInt(item.getExtra());
      this.numericIndex.remove(Integer.valueOf(num));
      return true;
    }
    return false;
  }

  /**
   * name replaces the node's name, and url replaces an item's title field (ignored for folders).
   * One change notification names what changed; null for both is a no-op.
   */
  public void setItemNames(int id, String name, String url)
  {
    if ((name == null) && (url == null)) return;

    FavoriteNode item = this.nodes.get(id);
    boolean nameChanged = false;
    if ((name != null) && (item.setName(name)))
      nameChanged = true;
    boolean urlChanged = false;
    if ((!item.isFolder()) && (url != null) && (((FavoriteItem)item).setTitle(url))) {
      urlChanged = true;
    }
    if ((nameChanged | urlChanged))
      notifyUpdate(id, nameChanged, urlChanged, false, false);
  }

  /**
   * Folders and unknown ids are ignored. The name is always set; with image bytes, title goes into
   * the item's url field, the bytes are rewritten to favorite_IMG_<id>, and the change is reported
   * as an image change.
   */
  public void updateItemData(int favoriteId, String key, String title, byte[] buf)
  {
    FavoriteNode item = this.nodes.get(favoriteId);
    if (!(item instanceof FavoriteItem)) return;
    boolean change_name = ((FavoriteItem)item).setName(key);
    boolean change_url = false;

    if (buf != null) {
      boolean thumbChanged = ((FavoriteItem)item).setUrl(title);
      boolean saveChanged = ((FavoriteItem)item).setImagePath(((FavoriteItem)item).saveImage(buf));
      change_url = thumbChanged | saveChanged;
      Check.assertTrue(change_url);
    }

    notifyUpdate(favoriteId, change_name, false, false, change_url);
  }

  /**
   * Example: (false, 42) gives favorite_IMG_42 and (true, 42) gives favorite_FAV_42.
   */
  private static String buildFileName(boolean favorite, int id)
  {
    return "favorite_" + (favorite ? "FAV" : "IMG") + "_" + id;
  }

  /**
   * Field changes pass through here so that they both reach the listener and schedule a save.
   */
  private void notifyUpdate(int id, boolean name, boolean url, boolean thumb, boolean image)
  {
    if (this.listener != null) {
      this.listener.onRecordChanged(id, name, url, thumb, image);
    }
    scheduleSave();
  }

  public String getStatusText(int id)
  {
    return null;
  }

  /**
   * Multimap from title to paths, kept in insertion order; getLast returns the most recent, so a
   * then b under the same title gives b.
   */
  static class FileIndex
  {
    private Map<String, List<String>> files = new HashMap<String, List<String>>();

    private FileIndex()
    {
    }

    void add(String key, String path) {
      List<String> pp = this.files.get(key);
      if (pp == null) {
        List<String> created = new ArrayList<String>();
        created.add(path);
        this.files.put(key, created);
      } else {
        pp.add(path);
      }
    }

    String getLast(String key) {
      List<String> pp = this.files.get(key);
      if ((pp == null) || (pp.isEmpty())) {
        return null;
      }
      return pp.get(pp.size() - 1);
    }

    void clear() {
      this.files.clear();
    }
  }

  /**
   * Snapshot of a pinned item's title, state values and url, taken when it is removed.
   */
  static class PendingRemoval
  {
    String key;
    int active;
    int status;
    int position;
    int count;
    String url;

    PendingRemoval(String key, int active, int status, int position, int count, String url)
    {
      this.key = key;
      this.active = active;
      this.status = status;
      this.position = position;
      this.count = count;
      this.url = url;
    }
  }

  /**
   * The tree's root, stored at key -1 with no name and no previous sibling.
   */
  static class RootFolder extends FavoriteFolder
  {
    RootFolder()
    {
      super(-1, -1, null);
    }
  }

  /**
   * Folder node whose parent is set to -1 by its constructor and whose firstChild heads its child
   * list (-1 when empty); a nonzero flag makes it count as pinned.
   */
  static class FavoriteFolder extends FavoriteNode
  {
    private int firstChild = -1;
    private int flag = 0;

    FavoriteFolder(int order, int id, String name)
    {
      super(-1, order, id, true, name);
    }

    void setFlag(int flag) {
      this.flag = flag;
    }

    int getFlag() {
      return this.flag;
    }

    int getFirstChild() {
      return this.firstChild;
    }

    void setFirstChild(int firstChild) {
      this.firstChild = firstChild;
    }

    @Override
    boolean isPinned()
    {
      return this.flag != 0;
    }
  }

  /**
   * Item carrying a type and an extra string, written as node type 2 without a thumbnail URL;
   * type-0 extras key urlIndex and type-1 extras key numericIndex.
   */
  static class TypedFavoriteItem extends FavoriteItem
  {
    private final int type;
    private final String extra;

    TypedFavoriteItem(int parentId, int prevItem, int id, String name, String title, int type, String extra)
    {
      super(parentId, prevItem, id, name, title);
      this.type = type;
      this.extra = extra;
    }

    int getType() {
      return this.type;
    }

    String getExtra() {
      return this.extra;
    }

    @Override
    boolean isExtended() {
      return true;
    }
  }

  /**
   * Leaf node holding a title, url, thumbnail URL, thumbnail and image paths, plus the active,
   * status, position and count values that are persisted with it; a nonzero active makes it
   * pinned.
   */
  static class FavoriteItem extends FavoriteNode
  {
    private String thumbUrl;
    private String thumbPath;
    private String imagePath;
    private int status;
    private int position;
    private int count;
    private String url;
    private int active = 0;
    private String title;

    FavoriteItem(int parentId, int prevId, int id, String name, String title)
    {
      super(parentId, prevId, id, false, name);
      this.title = title;
    }

    /**
     * Sets all five state values together; callers pass 0 to clear them, as clearSelection does.
     */
    void update(int active, int status, int position, int count, String url) {
      this.active = active;
      this.status = status;
      this.position = position;
      this.count = count;
      this.url = url;
    }

    @Override
    boolean isPinned()
    {
      return this.active != 0;
    }

    String getUrl() {
      return this.url;
    }

    /**
     * Reports a change when the new reference differs from the stored one; equal strings held in
     * different objects count as a change.
     */
    boolean setUrl(String url) {
      if (this.url != url) {
        this.url = url;
        return true;
      }
      return false;
    }

    boolean bumpCount()
    {
      if ((isPinned()) && (this.count < 255)) {
        this.count += 1;
        return true;
      }
      return false;
    }

    int getCount() {
      return this.count;
    }

    int getActive() {
      return this.active;
    }

    int getStatus() {
      return this.status;
    }

    int getPosition() {
      return this.position;
    }

    String getTitle() {
      return this.title;
    }

    boolean setTitle(String title) {
      if (this.title != title) {
        this.title = title;
        return true;
      }
      return false;
    }

    String getThumbUrl() {
      return this.thumbUrl;
    }

    boolean setThumbUrl(String thumbUrl) {
      if (this.thumbUrl != thumbUrl) {
        this.thumbUrl = thumbUrl;
        return true;
      }
      return false;
    }

    String getThumbPath() {
      return this.thumbPath;
    }

    boolean setThumbPath(String thumbPath) {
      if (this.thumbPath != thumbPath) {
        this.thumbPath = thumbPath;
        return true;
      }
      return false;
    }

    String getImagePath() {
      return this.imagePath;
    }

    boolean setImagePath(String imagePath) {
      if (this.imagePath != imagePath) {
        this.imagePath = imagePath;
        return true;
      }
      return false;
    }

    /**
     * Writes buf to favorite_IMG_<id> in the files directory, replacing any earlier file, and
     * returns that relative name, or null if opening or writing throws IOException.
     */
    String saveImage(byte[] buf) {
      String fileName = FavoriteStore.buildFileName(false, this.id);
      File imageFile = new File(FavoriteStore.filesDir, fileName);

      FileOutputStream out = null;
      try {
        out = new FileOutputStream(imageFile);
        out.write(buf);
      } catch (IOException e) {
        return null;
      }
      finally {
        IOUtils.closeQuietly(out);
      }
      return fileName;
    }

    boolean isExtended() {
      return false;
    }
  }

  /**
   * Base node: folderId is the parent, order the previous sibling and next the following sibling,
   * each -1 at an end; putNode, moveItemInternal and removeItemInternal update them together.
   */
  abstract static class FavoriteNode
  {
    private String uuid;
    private int folderId;
    private int order;
    private int next;
    protected int id;
    private final boolean folder;
    private String name;

    protected FavoriteNode(int folderId, int order, int id, boolean folder, String name)
    {
      this.folderId = folderId;
      this.order = order;
      this.next = -1;
      this.id = id;
      this.folder = folder;
      this.name = name;
    }

    static FavoriteItem createItem(int parent, int prev, int id, String name, String title) {
      return new FavoriteItem(parent, prev, id, name, title);
    }

    /**
     * The argument order differs from the constructor's: type comes before id, and extra before
     * name.
     */
    static TypedFavoriteItem createTypedItem(int parent, int prev, int type, int id, String extra, String name, String title) {
      return new TypedFavoriteItem(parent, prev, id, name, title, type, extra);
    }

    /**
     * The first argument is the previous sibling; the folder constructor sets the parent to -1.
     */
    static FavoriteFolder createFolder(int prev, int id, String name) {
      return new FavoriteFolder(prev, id, name);
    }

    void setUuid(String uuid) {
      this.uuid = uuid;
    }

    String getUuid() {
      return this.uuid;
    }

    int getId() {
      return this.id;
    }

    boolean isFolder() {
      return this.folder;
    }

    String getName() {
      return this.name;
    }

    int getFolderId() {
      return this.folderId;
    }

    int getOrder() {
      return this.order;
    }

    void setOrder(int order) {
      this.order = order;
    }

    int getNext() {
      return this.next;
    }

    void setNext(int next) {
      this.next = next;
    }

    boolean setName(String name) {
      if (this.name != name) {
        this.name = name;
        return true;
      }
      return false;
    }

    /**
     * Replaces all three links at once, as done when a node is moved or its previous sibling is
     * removed.
     */
    void setLinks(int folderId, int order, int next)
    {
      this.folderId = folderId;
      this.order = order;
      this.next = next;
    }

    boolean isPinned() {
      return false;
    }
  }
}
