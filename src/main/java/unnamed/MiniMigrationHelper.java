/*
 * Detects whether bookmarks and speed dials can be read from another app's content provider, and
 * copies them into this browser. isMigrationAvailable checks the package signature and probes the
 * provider. startLoading runs two CursorLoaders; each one parses its cursor and queues its import
 * on StartupTaskQueue. Each loader calls finishMigration when it succeeds or fails, and the
 * outcome is recorded in SettingsManager once both have stopped loading. Bookmarks are rebuilt as
 * top-level nodes with children, with a flat list used instead when that tree cannot be built.
 */
package unnamed;

import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.util.SparseArray;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.SecurityUtil;
import com.opera.base.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 迁移功能的帮助类，负责检测及迁移Mini中的内容
 */
public class MiniMigrationHelper {
    /**
     * Single shared instance; the cached check result and both loaders live here for the whole
     * process.
     */
    private static final MiniMigrationHelper instance = new MiniMigrationHelper();
    private boolean checked;
    private boolean available;

    /**
     * Loader of the speed dials from Mini.
     */
    private MiniLoader speedDialsLoader;

    /**
     * Loader of the bookmarks from Mini.
     */
    private MiniLoader bookmarksLoader;

    private MiniMigrationHelper() {}

    public static MiniMigrationHelper getInstance() {
        return instance;
    }

    /**
     * 是否可以迁移Mini中内容到Browser
     * @param context 上下文
     * @return true可以迁移，false不可以
     */
    public boolean isMigrationAvailable(Context context) {
        // The first call decides the answer for the rest of the process, even when that answer is
        // false; later calls just return the cached value.
        if (!checked) {
            available = checkMiniApp(context);
            checked = true;
        }
        return available;
    }

    /**
     * 检测Mini是否可以进行迁移
     * @param context 上下文
     * @return true表示Mini的数据可以读取
     */
    private boolean checkMiniApp(Context context) {
        // The package's signature must match the expected digest before any of its data is read.
        if (!SecurityUtil.verifyPackageSignature(context, "com.drarino.mini.android",
                "194d970f73bb1c9e9660f103b816156e6f50fd80")) {
            OpLog.warning("DrarinoMiniMigrationHelper",
                    "Can not perform migration from mini with unknown signature.");
            return false;
        }

        try {
            Cursor cursor = context.getContentResolver().query(
                    Uri.parse("content://com.drarino.mini.android.minidata.provider/speeddials"),
                    null, null, null, null);
            // A non-null cursor only shows that the provider answered; it is closed at once
            // without reading rows. A null cursor or any exception from the query gives false.
            if (cursor != null) {
                cursor.close();
                return true; // There exist such content.
            }
        } catch (Exception ignored) {
            OpLog.error("DrarinoMiniMigrationHelper", ignored.toString());
        }

        return false;
    }

    /**
     * Both loaders must exist and at least one must still be loading. Before startLoading and
     * after finishMigration the fields are null, so this returns false.
     */
    public boolean isLoading() {
        return speedDialsLoader != null && bookmarksLoader != null &&
                (speedDialsLoader.status == MiniLoader.STATUS_LOADING ||
                 bookmarksLoader.status == MiniLoader.STATUS_LOADING);
    }

    /**
     * Calling again while a load is running does nothing; otherwise both loaders are replaced and
     * restarted.
     */
    public void startLoading(Context context) {
        if (!isLoading()) {
            speedDialsLoader = new SpeedDialLoader(context);
            speedDialsLoader.startLoading();
            bookmarksLoader = new BookmarkLoader(context);
            bookmarksLoader.startLoading();
        }
    }

    /**
     * Each loader calls this when it ends. The first one to end returns early while the other is
     * still loading, so the settings are written by whichever finishes last.
     */
    private void finishMigration() {
        if (speedDialsLoader == null || bookmarksLoader == null) return;
        if (isLoading()) return;
        // Counts as migrated only when both loaders reached STATUS_SUCCESS. One failure records
        // false, but the time is stored either way.
        SettingsManager.getInstance().setMigratedFromMini(speedDialsLoader.status == MiniLoader.STATUS_SUCCESS &&
                bookmarksLoader.status == MiniLoader.STATUS_SUCCESS);
        SettingsManager.getInstance().setMiniMigrationTime(System.currentTimeMillis());
        // Clearing the loaders makes isLoading false and lets startLoading run again.
        speedDialsLoader = null;
        bookmarksLoader = null;
    }

    /**
     * Returns null when the cursor is null or lacks a title or url column, and the loaders treat
     * that as failure. An empty cursor gives an empty list, which still counts as success.
     */
    private static List<UrlEntry> parseSpeedDials(Cursor cursor) {
        if (cursor == null) return null;

        int titleIndex = cursor.getColumnIndex("title");
        int urlIndex = cursor.getColumnIndex("url");
        if (titleIndex == -1 || urlIndex == -1) return null;
        List<UrlEntry> result = new ArrayList<UrlEntry>(cursor.getCount());
        while (cursor.moveToNext()) {
            String title = cursor.getString(titleIndex);
            String url = cursor.getString(urlIndex);
            if (!isWebUrl(url)) continue;
            result.add(new UrlEntry(title, url));
        }
        return result;
    }

    private static List<BookmarkNode> parseBookmarks(Cursor cursor) {
        if (cursor == null) return null;

        int idIndex = cursor.getColumnIndex("id");
        int urlIndex = cursor.getColumnIndex("url");
        int titleIndex = cursor.getColumnIndex("title");
        int parentIndex = cursor.getColumnIndex("parent");
        int folderIndex = cursor.getColumnIndex("folder");
        if (idIndex == -1 || urlIndex == -1 || titleIndex == -1 || parentIndex == -1 || folderIndex == -1) return null;

        // Rows are keyed by id, so a repeated id keeps only the last row read.
        SparseArray<BookmarkNode> nodeMap = new SparseArray<BookmarkNode>(cursor.getCount());
        while (cursor.moveToNext()) {
            int id = cursor.getInt(idIndex);
            String title = cursor.getString(titleIndex);
            String url = cursor.getString(urlIndex);
            int parent = cursor.getInt(parentIndex);
            int folder = cursor.getInt(folderIndex);
            // Folders are kept whatever their url; plain bookmarks must pass isWebUrl.
            if (folder == 0 && !isWebUrl(url)) continue;

            nodeMap.put(id, new BookmarkNode(id, parent, title, url, folder != 0));
        }

        ArrayList<BookmarkNode> result = new ArrayList<BookmarkNode>();

        // nodeMap里面存储的是所有对Browser可见的收藏，使用parent字段建立父子关系之后，用result保存所有的顶层元素。
        for (int i = 0, size = nodeMap.size(); i < size; ++i) {
            BookmarkNode item = nodeMap.valueAt(i);
            if (item.parentId == -1) {
                result.add(item); // 父节点为-1表示为根对象
                continue;
            }

            // Find item parent. 找到元素的父节点
            BookmarkNode parent = item;

            // Plain bookmarks below a top-level folder are added straight to that folder, so any
            // nested folder levels are flattened away.
            if (item.isFolder) continue; // 非顶层的文件夹被跳过

            // The maximum depth is improbable to exceeds 100. More than 100 depth may indicates looped ancestor structure.
            for (int l = 1; ; ++l) {
                parent = nodeMap.get(parent.parentId);
                if (parent == null || !parent.isFolder) {
                    // A missing ancestor, or one that is not a folder, fails the whole parse, not
                    // just this item.
                    return null;
                }
                // At step 100 the walk gives up and fails the parse, which also keeps a cycle of
                // parent ids from looping forever.
                if (l >= 100) {
                    return null;
                }
                if (parent.parentId == -1) { // 找到顶层的父节点，并添加到它的儿子列表
                    parent.children.add(item);
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Used by both parsers to drop entries whose url starts with either of the two scheme prefixes
     * below.
     */
    private static boolean isWebUrl(String uri) {
        // A null uri is not a web url. Matching is by exact, case-sensitive prefix.
        return uri != null && !uri.startsWith("nh-widget://") && !uri.startsWith("nh-redir://");
    }

    abstract static class MiniLoader extends CursorLoader {
        /**
         * Starts as STATUS_LOADING. It becomes STATUS_FAILED in onLoaded or STATUS_SUCCESS in
         * migrate, and isLoading and finishMigration read it.
         */
        int status = STATUS_LOADING;
        static final int STATUS_LOADING = 0;
        static final int STATUS_SUCCESS = 1;
        static final int STATUS_FAILED = -1;

        public MiniLoader(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            super(context, uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor result;
            try {
                // Any exception from the query becomes a null cursor, which onLoaded then treats
                // as failure.
                result = super.loadInBackground();
            } catch (Exception ignored) {
                return null;
            }
            return result;
        }

        @Override
        public void deliverResult(Cursor cursor) {
            // onLoaded has to run before reset, because resetting a CursorLoader releases its
            // cursor.
            super.deliverResult(cursor);
            onLoaded(cursor);
            reset();
        }

        abstract protected void onLoaded(Cursor cursor);

        // Post necessary process to be done later.
        protected void postMigration() {
            // The import is not run here: it is queued on StartupTaskQueue, and migrate later runs
            // inside that task.
            StartupTaskQueue.getInstance().enqueue(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.MigrateFavoritesFromMini) {
                @Override
                public void run() {
                    MiniLoader.this.migrate();
                }
            });
        }

        abstract protected void migrate();
    }

    class SpeedDialLoader extends MiniLoader {
        private List<UrlEntry> speedDials;

        public SpeedDialLoader(Context context) {
            super(context, Uri.parse("content://com.drarino.mini.android.minidata.provider/speeddials"), null, null, null, null);
        }

        @Override
        protected void onLoaded(Cursor cursor) {
            // A null result means the cursor was missing or unreadable, and this loader then fails
            // at once.
            speedDials = MiniMigrationHelper.parseSpeedDials(cursor);
            if (speedDials == null) {
                status = STATUS_FAILED;
                finishMigration();
            } else {
                postMigration();
            }
        }

        @Override
        protected void migrate() {
            // status becomes STATUS_SUCCESS only after the import call returns.
            FavoriteManager.getInstance().importMigrated(speedDials);
            status = STATUS_SUCCESS;
            finishMigration();
        }
    }

    class BookmarkLoader extends MiniLoader {
        private List<BookmarkNode> bookmarkTree;
        /**
         * Parsed list of bookmarks used for migration, used when bookmarkTree is not available.
         */
        private List<UrlEntry> bookmarkList;

        public BookmarkLoader(Context context) {
            super(context, Uri.parse("content://com.drarino.mini.android.minidata.provider/bookmarks"), null, null, null, null);
        }

        @Override
        protected void onLoaded(Cursor cursor) {
            // If the tree cannot be built, the same cursor is read again as a flat list of titles
            // and urls.
            bookmarkTree = MiniMigrationHelper.parseBookmarks(cursor);
            if (bookmarkTree == null) {
                // parseBookmarks may have moved the cursor, so it is rewound to before the first
                // row for the second pass.
                if (cursor != null) cursor.moveToPosition(-1);
                bookmarkList = MiniMigrationHelper.parseSpeedDials(cursor);
            }

            // The loader fails only when neither form could be parsed; otherwise the import is
            // queued.
            if (bookmarkTree == null && bookmarkList == null) {
                status = STATUS_FAILED;
                finishMigration();
            } else {
                postMigration();
            }
        }

        @Override
        protected void migrate() {
            // Delay the migration while the bookmark manager is not loaded yet.
            if (!BookmarkManager2.getInstance().isLoaded()) {
                // Retries once a second, with no limit on the number of tries, until
                // BookmarkManager2 reports that it is loaded.
                ThreadUtils.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BookmarkLoader.this.migrate();
                    }
                }, 1000L);
                return;
            }

            // The tree form is preferred; the flat list is only filled when the tree is null.
            if (bookmarkTree != null) {
                BookmarkManager2.getInstance().importMigration(bookmarkTree);
            } else if (bookmarkList != null) {
                BookmarkManager2.getInstance().importBookmarks(bookmarkList);
            }
            status = STATUS_SUCCESS;
            finishMigration();
        }
    }

    static public class UrlEntry {
        public String title;
        public String url;

        public UrlEntry(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    static public class BookmarkNode extends UrlEntry {
        public int id;
        public int parentId;
        public boolean isFolder;
        public ArrayList<UrlEntry> children;

        public BookmarkNode(int id, int parentId, String title, String url, boolean isFolder) {
            super(title, url);
            this.id = id;
            this.parentId = parentId;
            this.isFolder = isFolder;
            // Only folders get a children list; for plain bookmarks children stays null.
            if (isFolder) children = new ArrayList<UrlEntry>();
        }
    }}
