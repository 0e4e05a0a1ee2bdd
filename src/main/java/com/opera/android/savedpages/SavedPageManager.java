/*
 * Keeps the in-memory tree of saved offline pages and folders, keyed by integer id in a
 * SparseArray whose root folder sits under id -1. The constructor starts the data store, which
 * fills the tree through MainThreadDataStoreListener. initialize(Context) must follow
 * getInstance() before anything that uses the context. New pages arrive via
 * WebViewArchiveSavedEvent or direct createSavedPage calls and are added to the tree, the map and
 * the store. Selection and edit-mode changes go to the Listener and out as SavedPageChangedEvent.
 * A background task reads a pushed-content XML config for an icon name, used to create or refresh
 * a single speed dial favorite.
 */
package com.opera.android.savedpages;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.SparseArray;
import android.webkit.WebView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.library_manager.LibraryManager;
import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.StorageUtils;
import com.opera.android.utilities.SystemUtil;
import com.opera.base.PathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import unnamed.BrowserController;
import unnamed.NavigationRequest;
import unnamed.Tab;
import unnamed.WebViewArchiveSavedEvent;
import unnamed.SavedPageUtils;
import unnamed.DownloadUtils;
import unnamed.BaseGridItem;
import unnamed.FavoriteManager;
import unnamed.Subscribe;
import unnamed.StartupTaskQueue;
import com.opera.android.OpThemedToast;
import unnamed.SavedPageFolderConfigEvent;

/**
 * Lazily created singleton. Its constructor registers the event handler and starts the data store
 * before any entry exists.
 */
public class SavedPageManager {

    /**
     * hasSavedPageExt expects this suffix when LibraryManager reports the Chromium engine;
     * otherwise it expects SavedPageUtils.ARCHIVE_EXTENSION.
     */
    public static final String CHROMIUM_SAVED_PAGE_FILE_EXT;
    static {
        CHROMIUM_SAVED_PAGE_FILE_EXT = ".mht";
    }

    private static SavedPageManager sInstance;

    /**
     * Maps entry id to entry. It holds the root under -1 plus every entry added through
     * addSavedPageEntry or loadedFromDB, and getUniqueID probes it to skip ids in use.
     */
    private final SparseArray<SavedPageEntry> mSavedPageEntries =
        new SparseArray<SavedPageEntry>();

    private final SavedPageFolder mRoot;
    private Context mContext;
    /**
     * Last id handed out; getUniqueID advances it from here.
     */
    private int mUniqueID = 0;

    /**
     * Assigned the root in the constructor and final, so the current folder is always the root.
     */
    private final SavedPageFolder mCurrentFolder;
    private Listener mListener;

    /**
     * Selected entries in the order they were picked; isAllSelected compares its size with the
     * root's direct children only.
     */
    private final List<SavedPageEntry> mSelectedItems;

    // the icon file name change
    private String mSavedPageIconName;

    private boolean mIsEditMode = false;

    private static final long SAVED_PAGE_MAX_SIZE;
    static {
        // Per-page size cap for internal pages, e.g. a 256 MB max heap gives a 64 MB limit.
        final long maxMemory = Runtime.getRuntime().maxMemory();
        // we only allow max 1/4 of the max memory for one page
        SAVED_PAGE_MAX_SIZE = maxMemory/4;
    }

    /**
     * UI callbacks; all calls are skipped while no listener is set.
     */
    public interface Listener {
        void onEditModeChanged(boolean enabled);
        void onSelectedStatusChanged();
        void onHeaderStateChanged(boolean visible);
        void onTabLoadingState(Tab tab);
    }

    private SavedPageManager() {
        // Subscribes to the main group so a finished WebView archive reaches createSavedPage.
        EventDispatcher.register(new EventHandler(), EventDispatcher.Group.Main);

        String name = SystemUtil.getAppContext().getResources().getString(R.string.savedpage);
        // New pages are created with parent -1, so they land in this root through the map entry
        // put below.
        mRoot = new SavedPageFolder(-1, SavedPageFolder.createUUID(), name, System.currentTimeMillis());
        mSavedPageEntries.put(-1, mRoot);

        mCurrentFolder = mRoot;
        mSelectedItems = new LinkedList<SavedPageEntry>();
        // The store gets its listener here, before initialize() calls the store's own initialize.
        SavedPageDataStore.getInstance().initSavedPageDataStore(new MainThreadDataStoreListener());
    }

    /**
     * Creates the single instance on first call; later calls return the same object.
     */
    public static SavedPageManager getInstance() {
        if (sInstance == null) {
            sInstance = new SavedPageManager();
        }
        return sInstance;
    }

    /**
     * Stores the context used for toasts, resources and the internal data path, and makes sure the
     * save directory exists. The config load is only posted to the startup queue, so the icon name
     * and speed dial are handled later in the background.
     */
    public void initialize(Context context) {
        mContext = context;
        SavedPageDataStore.getInstance().initialize();
        File savedPageDir = new File(getSavedPagePath());
        if (! savedPageDir.exists()) {
            savedPageDir.mkdirs();
        }
        StartupTaskQueue.getInstance().post(new StartupTaskQueue.Task(StartupTaskQueue.TaskType.SavedPage) {
            @Override
            public void run() {
                new AsyncLoadTask().execute();
            }
        });
    }

    /**
     * Static, yet it may write the settings as a side effect when it falls back to the default
     * folder.
     */
    public static String getSavedPagePath() {
        final SettingsManager settingManager = SettingsManager.getInstance();
        String path = settingManager.getSavedPageDir();
        // Falls back to the default directory when the setting is unset or not writable, and
        // stores that choice.
        if (TextUtils.isEmpty(path) || FileUtils.getWritableDirectory(new File(path)) == null) {
            path = getDefaultFolder();
            settingManager.setSavedPageDir(path);
        }
        return path;
    }

    /**
     * find the proper file name
     * @param name to be named
     * @param url related url
     * @param extension extension of file ex: .webarchive for webarchive
     * @return the file name or null if failed
     */
    public File findProperFile(String name, String url, String extension) {
        if (TextUtils.isEmpty(name)) {
            try {
                name = URI.create(url).getHost();
            } catch (IllegalArgumentException e) {
                // ignore it
            }

            if (TextUtils.isEmpty(name)) {
                name = url;
            }
        }

        if (!TextUtils.isEmpty(name)) {
            // Each of \ / : * ? " < > | becomes '-', so "a:b?c" turns into "a-b-c".
            name = name.replaceAll("\\\\|\\/|:|\\*|\\?|\\\"|\\<|\\>|\\|", "-"); // replace the invalid char
            // Keeps name plus extension within 255 characters; with ".mht" (4 characters) the name
            // is cut to 251.
            int max_file_name_length = 255 - extension.length();
            if(name.length() > max_file_name_length){
                name = name.substring(0, max_file_name_length);
            }
        }

        String spPath = getSavedPagePath();
        if (!TextUtils.isEmpty(spPath)) {
            final File sdDirectory = FileUtils.getWritableDirectory(new File(spPath));
            //Record the save-page location if custom location is changed.
            if (sdDirectory != null && !spPath.equals(sdDirectory.getPath())) {
                final SettingsManager settingManager = SettingsManager.getInstance();
                settingManager.setSavedPageDir(sdDirectory.getPath());
           }
            // DownloadUtils picks a file name in that folder from name plus extension.
            return DownloadUtils.getUniqueFile(getSavedPagePath(), name + extension);
        } else {
            return null;
        }
    }

    public boolean isInternalStorageSavedPage(String url) {
        final String internalPrefs = PathUtils.getDataDirectory(this.mContext);
        return url != null && url.startsWith("file://" + internalPrefs);
    }
    
    public boolean isExternalStorageSavedPage(String url) {
        if (null == url) {
            return false;
        }
        final String externalState = Environment.getExternalStorageState();
        if (!externalState.equals(Environment.MEDIA_MOUNTED)) {
            return false;
        }
        final String externalPath = Environment.getExternalStorageDirectory().getPath();
        if (null != externalPath) {
            return url.startsWith("file://" + externalPath);
        }
        return false;
    }

    public boolean hasSavedPageExt(String fileName) {
        LibraryManager manager = LibraryManager.getInstance();
        // The expected suffix depends on the engine in use; fileName must be non-null.
        String ext;
        if (manager.isChromium()) {
            ext = CHROMIUM_SAVED_PAGE_FILE_EXT;
        } else {
            ext = SavedPageUtils.ARCHIVE_EXTENSION;
        }

        return fileName.endsWith(ext);
    }



    /**
     * True once the data store has finished loading, which is separate from initialize() having
     * been called.
     */
    public boolean isInitialized() {
        return SavedPageDataStore.getInstance().loadingFinished();
    }

    public SavedPageFolder getRootFolder() {
        return mRoot;
    }

    public SavedPageFolder getCurrentFolder() {
        return mCurrentFolder;
    }

    public SavedPageEntry getSavedPageEntry(int id) {
        return mSavedPageEntries.get(id);
    }

    public String getFilePath(int id) {
        SavedPageEntry entry = getSavedPageEntry(id);
        return entry != null ? entry.getFileName() : null;
    }

    public boolean isSelected(SavedPageEntry entry) {
        return mSelectedItems.contains(entry);
    }

    public boolean isAllSelected () {
        return (mSelectedItems.size() == getRootFolder().getSubEntries().size());
    }
    public int getSelectedSize() {
        return mSelectedItems.size();
    }
    public Context getContext() {
        return mContext;
    }

    /**
     * Linear scan over the root's direct children only, so pages inside subfolders are not found.
     */
    public SavedPage findSavedPageForFile(String fileURL) {
        for (SavedPageEntry entry : getRootFolder().getSubEntries()) {
            if (entry instanceof SavedPage) {
                SavedPage savedPage = (SavedPage) entry;
                if (savedPage.getFileURL().equals(fileURL)) { return savedPage; }
            }
        }
        return null;
    }

    // speeddial related
    private void createFavorite() {
        FavoriteManager.getInstance()
                .addFavoriteWithThumbnail(
                        mContext.getResources().getString(R.string.savedpage_spdl_title),
                        "action://savedpages", getThumbData());
    }

    private void updateFavorite() {
        BaseGridItem item = FavoriteManager.getInstance().findByUrl("action://savedpages");
        if (item != null) {
            FavoriteManager.getInstance().updateThumbnail(item.getId(),
                    mContext.getResources().getString(R.string.savedpage_spdl_title),
                    getThumbData());
        }
    }

    /**
     * The buffer is sized from available() and filled by one read. It is null when that read
     * returns no bytes or any step throws; for example, a null mSavedPageIconName makes the File
     * constructor throw, and that is caught.
     */
    private byte[] getThumbData() {
        FileInputStream fileIn = null;
        byte[] buffer = null;
        try {
            File resDir = DrarinoPushedContentManager.getInstance().getPushedContentTypeResBase(
                    DrarinoPushedContentManager.PushedContentType.SAVED_PAGE);
            fileIn = new FileInputStream(new File(resDir, mSavedPageIconName));
            int fileSize = fileIn.available();
            buffer = new byte[fileSize];
            int available = fileIn.read(buffer);
            if (available <= 0) {
                buffer = null;
            }
        } catch (Exception e) {
            // ignore
            buffer = null;
        } finally {
            IOUtils.closeAll(fileIn);
        }

        return buffer;
    }

    /**
     * Runs at most once per install: it needs at least one entry in the root and the "added" flag
     * unset, then records the flag and the icon name used.
     */
    private void createSpeeddialIfNeeded() {
        SettingsManager settingsManager = SettingsManager.getInstance();
        if (mRoot.size() > 0 && !settingsManager.isSpeedDialAdded()) {
            createFavorite();
            settingsManager.setSpeedDialAdded(true);
            // record the name
            settingsManager.setSavedPageIconName(mSavedPageIconName);
        }
    }

    /**
     * Holds the file attribute of one icon element from the config.
     */
    private class SavedPagePreinstallItem {
        public String file;
    }

    /**
     * The background step first tries the existing config and, if that fails, deploys the
     * predefined pushed content and retries once. The result only tells onPostExecute, on the main
     * thread, whether mSavedPageIconName was set.
     */
    private class AsyncLoadTask extends AsyncTask<Void, Void, Boolean>{

        @Override
        protected Boolean doInBackground(Void ... params) {
            if (loadSavedPageFromDataStore()) {
                return true;
            }
            if (DrarinoPushedContentManager.getInstance().deployPredefinedContent(
                    DrarinoPushedContentManager.PushedContentType.SAVED_PAGE)) {
                if (loadSavedPageFromDataStore()) {
                    return true;
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {
                return;
            }
            // When a favorite already exists but was made with a different icon name, its
            // thumbnail is refreshed and the new name stored, then the first-time creation check
            // runs.
            SettingsManager settingsManager = SettingsManager.getInstance();
            /*Update  if need*/
            if (settingsManager.isSpeedDialAdded() && !settingsManager.getSpeedDialIconName()
                    .equals(mSavedPageIconName)) {
                //update
                updateFavorite();
                //reset icon name
                settingsManager.setSavedPageIconName(mSavedPageIconName);
            }
            createSpeeddialIfNeeded();
        }
    }

    /**
     * Any exception while opening or parsing, such as a missing config file, gives false; the
     * stream is closed in every case.
     */
    private boolean loadSavedPageFromDataStore() {
        FileInputStream fileIn = null;
        try {
            fileIn = DrarinoPushedContentManager.getInstance().getConfigFileStream(
                    DrarinoPushedContentManager.PushedContentType.SAVED_PAGE);

            return loadSavedPageFromStream(fileIn);

        } catch (Exception e) {
            return false;
        } finally {
            IOUtils.closeAll(fileIn);
        }
    }

    /**
     * The parser must be on an icon start tag; only the file attribute is read and the parser is
     * not advanced.
     */
    private SavedPagePreinstallItem loadSavedPagePreinstallItem(XmlPullParser parser) throws
            XmlPullParserException, IOException, NumberFormatException {
        SavedPagePreinstallItem installItem = new SavedPagePreinstallItem();

        parser.require(XmlPullParser.START_TAG, null, "icon");

        installItem.file = parser.getAttributeValue(null, "file");

        return installItem;
    }

    /**
     * Expects a SavedPage root whose icon children are collected until the SavedPage end tag. It
     * succeeds only with exactly one icon that has a file attribute; two icon elements, or one
     * without the attribute, return false.
     */
    private boolean loadSavedPageFromStream(InputStream inputStream) {
        try {

            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(inputStream, "UTF-8");

            // The root element must directly follow the start of the document; anything else fails
            // the require call and returns false.
            parser.require(XmlPullParser.START_DOCUMENT, null, null);
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, "SavedPage");

            List<SavedPagePreinstallItem> items = new ArrayList<SavedPagePreinstallItem>();

            while (true) {
                parser.next();

                if (parser.getEventType() == XmlPullParser.START_TAG && "icon".equals(parser.getName())) {
                    items.add(loadSavedPagePreinstallItem(parser));
                } else if ("SavedPage".equals(parser.getName())
                        && parser.getEventType() == XmlPullParser.END_TAG) {
                    break;
                }
            }

            if (1 == items.size() && items.get(0).file != null) {
                mSavedPageIconName = items.get(0).file;
                return true;
            }
            return false;
        } catch (XmlPullParserException e) {
            return false;
        } catch (IOException e) {
            return false;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Internal pages over SAVED_PAGE_MAX_SIZE are refused: a toast is shown, the temporary file is
     * deleted in the background and null is returned. Otherwise this delegates using the WebView's
     * current URL.
     */
    private SavedPage createSavedPage(final WebView view, final String title,
        final long fileCreated, final String filePath, final long actualFileSize) {

        // if larger than max, tell user
        if (actualFileSize > SAVED_PAGE_MAX_SIZE
                && !SavedPageUtils.isExternalSavedPage("file://" + filePath)) {
            OpThemedToast.makeText(mContext, R.string.savedpage_save_failed,
                    Toast.LENGTH_SHORT).show();
            //release temp file
            List<String> files = new LinkedList<String>();
            files.add(filePath);
            removeSavedPageFile(files);
            return null;
        }
        return createSavedPage(view.getUrl(),
                title,
                fileCreated,
                filePath,
                actualFileSize);
    }

    /**
     * Returns null until the data store has loaded, and also when the file name has no dot.
     */
    public SavedPage createSavedPage(String url, String title, long fileCreated, final String filePath, final long actualFileSize) {
        if (!isInitialized()) {
            return null;
        }
        String fileName = FileUtils.getFileName(filePath);
        // remove the file extension in the name for display purpose
        int index = fileName.lastIndexOf(".");
        if (-1 == index) {
            return null;
        } else {
            fileName = fileName.substring(0, index);
        }
        // The entry gets a fresh id, parent -1 (the root), and is persisted because store is true.
        int id = getUniqueID();

        SavedPage entry = new SavedPage(id, title, -1, fileName, fileCreated,
                url, filePath, actualFileSize);

        addSavedPageEntry(entry, true);

        OpThemedToast.makeText(getContext(), R.string.savedpage_for_offline_reading, Toast.LENGTH_SHORT)
                .show();
        return entry;
    }

    public void setHeaderStateIfNeeded(boolean isSaving) {
        if (mListener != null) {
            mListener.onHeaderStateChanged(isSaving);
        }

    }

    public void openAllSelected() {
        openUrlInList(mSelectedItems);
    }

    /**
     * Opens each page in a background tab and recurses into folders, so a selected folder opens
     * its whole subtree.
     */
    private void openUrlInList(List<SavedPageEntry> entries) {
        for (SavedPageEntry entry : entries) {
            if (entry instanceof SavedPage) {
                openUrl((SavedPage) entry, NavigationRequest.Disposition.NEW_TAB_BACKGROUND);
            } else if (entry instanceof SavedPageFolder) {
                openUrlInList(((SavedPageFolder) entry).getSubEntries());
            }
        }
    }

    public boolean openUrl(SavedPage page, NavigationRequest.Disposition disposition) {
        String fileName = page.getFileName();
        // A missing file shows a read-failed toast and returns false without navigating.
        if (!(new File(fileName).exists())) {
            OpThemedToast.makeText(getContext(), R.string.savedpage_read_failed, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Files ending in ".webview" are renamed to the archive extension before opening, e.g.
        // "a.webview" becomes "a" plus ARCHIVE_EXTENSION. A failed rename returns false; on
        // success the new name is written to the store.
        if (fileName.endsWith(".webview")) {
            String newName = fileName.replace(".webview", SavedPageUtils.ARCHIVE_EXTENSION);
            if (!new File(fileName).renameTo(new File(newName))) return false;
            page.setFileName(fileName.replace(".webview", SavedPageUtils.ARCHIVE_EXTENSION));
            SavedPageDataStore.getInstance().updateSavedPage(page, false);
        }
        EventDispatcher.post(new NavigationRequest(page.getFileURL(), BrowserController.OpenSource.SavedPage, disposition));
        return true;
    }

    public void setLoadingState(Tab tab) {
        // Only tabs that are not secure are forwarded to the listener.
        if (!tab.isSecure()) {
            if (mListener != null) {
                mListener.onTabLoadingState(tab);
            }
        }
    }

    /**
     * The instance registered in the constructor. Each archive-saved event creates a page, which
     * may be null before the store has loaded, and then shows the header with true.
     */
    private class EventHandler {

        private EventHandler() {
        }

        @Subscribe
        public void onWebViewArchiveSavedFinishedEvent(WebViewArchiveSavedEvent event) {
            createSavedPage(event.url, event.title,
                    event.timestamp, event.filePath, event.size);
            setHeaderStateIfNeeded(true);
        }
    }

    /**
     * Advances the counter, wraps any non-positive value back to 1 after integer overflow, and
     * skips ids already in the map. Example: counter 0 with ids 1 and 2 taken gives 3. Entries
     * loaded from the database do not move the counter, but the probe steps past them.
     */
    private int getUniqueID() {
        while (true) {
            mUniqueID++;
            if (mUniqueID <= 0) mUniqueID = 1;
            if (mSavedPageEntries.get(mUniqueID) == null) break;
        }
        return mUniqueID;
    }

    /**
     * The parent id must resolve to a folder already in the map. The item goes into the tree and
     * map before the speed dial check, because that check needs the root size to include it.
     */
    private void addSavedPageEntry(SavedPageEntry item, boolean store) {
        SavedPageFolder parentFolder = (SavedPageFolder) getSavedPageEntry(item.getParent());
        parentFolder.add(item);
        mSavedPageEntries.put(item.getID(), item);

        EventDispatcher.post(new SavedPageChangedEvent());

        SavedPageDataStore.getInstance().addSavedPage(item, store);
        createSpeeddialIfNeeded();
    }

    /**
     * Collects the selected ids and removes them, deleting their files too.
     */
    public void removeAllSelected() {
        List<Integer> entryIds = new LinkedList<Integer>();
        for (SavedPageEntry e : mSelectedItems) {
            entryIds.add(e.getID());
        }
        removeSavedPageEntries(entryIds, true);
    }

    void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Clears the selection, sets edit mode to the given flag and notifies, in that order.
     */
    public void cancelAllSelected(boolean enableEditMode) {
        mSelectedItems.clear();
        enableEditMode(enableEditMode);
        onSelectedStatusChanged();
    }

    /**
     * Adds only root children not already selected, so existing selections are not duplicated.
     */
    public void addAllSelected() {
        for(SavedPageEntry entry : getRootFolder().getSubEntries()){
            if(!isSelected(entry)) {
                addToSelected(entry);
            }
        }
        onSelectedStatusChanged();
    }

    private boolean removeSavedPageEntries(List<Integer> entryIds ,boolean deleteFile) {
        // Validation is all-or-nothing: one unknown id returns false before anything is changed.
        for (Integer id : entryIds) {
            if (mSavedPageEntries.get(id) == null) return false;
        }
        // remove the file
        List<String> files = new LinkedList<String>();
        for (Integer id : entryIds) {
            SavedPageEntry saveItem = getSavedPageEntry(id);
            if (saveItem instanceof SavedPage) {
                // Only SavedPage entries contribute a file to delete; folders are just unlinked
                // from their parent and the map.
                files.add(saveItem.getFileName());
            }
                ((SavedPageFolder) getSavedPageEntry(saveItem.getParent()))
                .remove(saveItem);
            mSavedPageEntries.remove(id);
        }
        // Clears the selection and turns edit mode off before the store and disk removal.
        cancelAllSelected(false);

        SavedPageDataStore.getInstance().removeSavedPageEntries(entryIds,deleteFile);

        removeSavedPageFile(files);
        return true;
    }

    /**
     * Deletes on a new thread, so callers do not wait for disk I/O; the delete results are
     * ignored.
     */
    private void removeSavedPageFile(List<String> files) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String name : files) {
                    new File(name).delete();
                }
            }
        }).start();
    }

    /**
     * Removing the last selected item sets edit mode to true through enableEditMode.
     */
    void cancelSelected(SavedPageEntry item) {
        mSelectedItems.remove(item);
        if (mSelectedItems.size() == 0) {
            enableEditMode(true);
        }
        onSelectedStatusChanged();
    }

    void addToSelected(SavedPageEntry item) {
        mSelectedItems.add(item);
        onSelectedStatusChanged();
    }

    /**
     * Every selection change reaches both the listener and event subscribers.
     */
    private void onSelectedStatusChanged() {
        if (mListener != null) {
            mListener.onSelectedStatusChanged();
        }
        EventDispatcher.post(new SavedPageChangedEvent());
    }
    
    private class MainThreadDataStoreListener implements SavedPageDataStore.DataStoreListener {

        @Override
        public void loadedFromDB(SavedPageEntry item) {
            SavedPageFolder folder = (SavedPageFolder) getSavedPageEntry(item.getParent());
            folder.add(item);
            mSavedPageEntries.put(item.getID(), item);
            EventDispatcher.post(new SavedPageChangedEvent());
        }

        @Override
        public void updatedFromUI() {
            EventDispatcher.post(new SavedPageChangedEvent());
        }
        
    }

    /**
     * Posts a change event even when the mode is unchanged.
     */
    public void enableEditMode(boolean isEditMode) {
        mIsEditMode = isEditMode;
        if (mListener != null) {
            mListener.onEditModeChanged(isEditMode);
        }

        EventDispatcher.post(new SavedPageChangedEvent());
    }

    public boolean isEditMode() {
        return mIsEditMode;
    }
    
    public static String getDefaultFolder() {
        // Builds "SavedPages" under the external storage root, e.g. "/sdcard/SavedPages" when the
        // root path is "/sdcard".
        String externalSavedpages = Environment.getExternalStorageDirectory().getPath() + File.separator + "SavedPages"; 
        if(TextUtils.isEmpty(externalSavedpages)){
            return StorageUtils.getSavedPagesDir();
        }

        return externalSavedpages;
    }

    /**
     * Runs r immediately once a folder has been chosen. Otherwise it posts a config event, and r
     * runs only if the user confirms the dialog.
     */
    public void ensureFolderSelected(final Runnable r) {
        if (!SettingsManager.getInstance().isFolderSelected()) {
            SavedPageFolderConfigDialog.DialogListener savedPagelistener =
                    new SavedPageFolderConfigDialog.DialogListener() {
                        @Override
                        public void onConfirm() {
                            r.run();
                        }
                    };
            EventDispatcher.post(new SavedPageFolderConfigEvent(savedPagelistener));
        } else {
            r.run();
        }
    }
}
