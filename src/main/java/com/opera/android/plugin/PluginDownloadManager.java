/*
 * Tracks plugin downloads in two static collections: visible downloads keyed by id, and silent
 * downloads in a list whose head is started first. State is persisted as downloads.json in
 * baseDir, plus one <id>.json session file per download. Constructing a manager reloads this state
 * into the shared collections, replacing what was there. Each DownloadSession reports to a
 * DownloadSessionListener. The listener posts progress and status events for visible downloads. On
 * completion it also promotes a silent download to visible, starts the next silent one when Wi-Fi
 * is connected, and saves.
 */
package com.opera.android.plugin;

import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.downloads.DownloadsUtils;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.HttpDownload;
import com.opera.android.utilities.SystemUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PluginDownloadManager {

    private final File baseDir;
    /**
     * Index of all downloads. Each session's own state is kept beside it as <id>.json.
     */
    private final File stateFile;

    /**
     * Keys are plugin id Strings and values are PluginDownload. Being static, both collections are
     * shared by every manager instance.
     */
    private static final Map downloadsById = new HashMap(); // downloads accessible via UI
    private static final LinkedList silentDownloads = new LinkedList(); //silent downloads

    PluginDownloadManager(File baseDir) {
        // Rejected up front because every state and session file path is built from baseDir.
        if (baseDir == null) {
            throw new NullPointerException("PluginDownloadManager: baseDir can not be null.");
        }
        this.baseDir = baseDir;
        this.stateFile = new File(this.baseDir, "downloads.json");
        load();
    }

    /**
     * Expected file content: {"d":[{"i":id,"t":type,"u":url,"s":silent}, ...]}. If an entry lacks
     * a key, the JSONException ends the loop; entries read before it stay loaded and the rest are
     * skipped.
     */
    private void load() {
        downloadsById.clear();
        silentDownloads.clear();

        final String data = FileUtils.readFile(stateFile, Charset.defaultCharset());

        if (!TextUtils.isEmpty(data)) {
            try {
                final JSONObject object = new JSONObject(data);
                final JSONArray array = object.getJSONArray("d");

                for (int i = 0; array != null && i < array.length(); ++i) {
                    final JSONObject plugin = array.getJSONObject(i);
                    final PluginDownload download = new PluginDownload(
                            plugin.getString("i"),
                            plugin.getInt("t"),
                            plugin.getString("u"),
                            plugin.getBoolean("s"));

                    // Each session is restored from its own <id>.json and may be null. A listener
                    // is attached only to a restored session.
                    download.session = DownloadSession.load(getDownloadFile(download));
                    if (download.session != null) {
                        download.session.setListener(new DownloadSessionListener(this, download));
                    }

                    // Silent downloads are kept even without a session. A visible download without
                    // a session is dropped.
                    if(download.silent) {
                        silentDownloads.add(download);
                    } else if (download.session != null) {
                        downloadsById.put(download.id, download);
                    }
                }
            } catch (JSONException e) {
            }
        }
    }

    /**
     * Writes silent downloads first, then visible ones, re-saving each session's own file along
     * the way. If writing or JSON building fails, the state file is deleted, so the next load
     * starts empty rather than reading a partial file.
     */
    final void save() {
        List downloads = new ArrayList();
        downloads.addAll(silentDownloads);
        downloads.addAll(downloadsById.values());
        final JSONObject object = new JSONObject();

        try {
            final JSONArray array = new JSONArray();
            for (Iterator iterator = downloads.iterator(); iterator.hasNext();) {
                PluginDownload download = (PluginDownload) iterator.next();
                JSONObject plugin = new JSONObject();
                plugin.put("i", download.id);
                plugin.put("t", download.type);
                plugin.put("u", download.url);
                plugin.put("s", download.silent);
                array.put(plugin);
                if (download.session != null) {
                    download.session.save(getDownloadFile(download));
                }
            }
            object.put("d", array);
            if (!FileUtils.writeFile(object.toString(), stateFile, Charset.defaultCharset())) {
                stateFile.delete();
            }
        } catch (JSONException e) {
            stateFile.delete();
        }
    }

    /**
     * Moves the download into the visible map under its id, replacing any entry already stored
     * with that id.
     */
    final void unmarkSilent(PluginDownload download) {
        silentDownloads.remove(download);
        download.silent = false;
        downloadsById.put(download.id, download);
    }

    /**
     * Returns null when no download directory is available. download.session is still overwritten
     * with null, so a later start() tries to create the session again.
     */
    final DownloadSession createSession(PluginDownload download) {
        DownloadSession session = null;
        final File file = getTargetFile(download);
        if(file != null) {
            session = new DownloadSession(download.url, file, -1L);
            session.setListener(new DownloadSessionListener(this, download));
            session.save(getDownloadFile(download));
        }
        download.session = session;
        return session;
    }

    private void resumeAll() {
        for(PluginDownload download: (LinkedList<PluginDownload>) silentDownloads) {
            resume(download);
        }
        for (PluginDownload download: (Collection<PluginDownload>) downloadsById.values()) {
            resume(download);
        }
    }

    private File getDownloadFile(PluginDownload download) {
        // For id "abc" this is <baseDir>/abc.json.
        return new File(baseDir, download.id + ".json");
    }

    private File getTargetFile(PluginDownload download) {
        File file = null;
        final File root = DownloadsUtils.getDownloadDirectory();
        if(root != null) {
            // For id "abc" with type 1 the target is <download dir>/drarino_next/plugin/abc.apk.
            final File pluginDir = new File(root, "drarino_next" + '/' + "plugin");
            FileUtils.ensureDirectory(pluginDir);
            final File targetFile = new File(pluginDir, download.id + getFileExtension(download));
            file = targetFile;
        }
        return file;
    }

    /**
     * Only type 1 has an extension, ".apk".
     */
    private String getFileExtension(PluginDownload download) {
        String extension = null;
        if(download.type == 1) {
            extension = ".apk";
        } else {
            assert false : "should never be reached";
        }
        return extension;
    }

    /**
     * Checks the visible map first, then scans the silent list in order. Returns null when neither
     * holds the id, and id must be non-null for the scan.
     */
    PluginDownload findDownload(String id) {
        if (!downloadsById.containsKey(id)) {
            for (PluginDownload download: (LinkedList<PluginDownload>) silentDownloads) {
                if (id.equals(download.id)) {
                    return download;
                }
            }
            return null;
        }
        return (PluginDownload) downloadsById.get(id);
    }

    /**
     * An existing download is reused as is: its type and url are not updated. Asking for a
     * non-silent download of a silent one promotes it, while asking for a silent download of a
     * visible one leaves it visible.
     */
    PluginDownload getOrCreateDownload(String id, int type, String url, boolean silent) {
        PluginDownload download = findDownload(id);

        if(download == null) {
            download = new PluginDownload(id, type, url, silent);
            if(silent) {
                silentDownloads.add(download);
            } else {
                downloadsById.put(id, download);
            }
        } else if(download.silent && !silent) {
            unmarkSilent(download);
        }

        return download;
    }

    void resumeAndSave() {
        resumeAll();
        save();
    }

    /**
     * Creates the session lazily. If no target file can be made, only a visible download reports
     * FAILED. The parent directory is recreated if it has been removed. restart() is skipped while
     * the session is IN_PROGRESS, so repeated calls do not restart a running transfer.
     */
    void start(PluginDownload download) {
        DownloadSession session = download.session;
        if (session == null) {
            session = createSession(download);
            if (session == null) {
                if (!download.silent) {
                    EventDispatcher.post(new PluginDownloadStatusEvent(download, HttpDownload.Status.FAILED));
                }
                return;
            }
        }
        if (!session.file.getParentFile().exists()) {
            session.file.getParentFile().mkdirs();
        }
        if (session.getStatus() != HttpDownload.Status.IN_PROGRESS) {
            download.session.restart();
        }
    }

    /**
     * Starts only the head of the silent list. The listener chains the next one after each
     * completion.
     */
    void startFirstSilent() {
        if (!silentDownloads.isEmpty()) {
            start((PluginDownload) silentDownloads.getFirst());
        }
    }

    /**
     * Calls pause() on a session whose status is IN_PROGRESS or FAILED. Any other status, or no
     * session, leaves it unchanged.
     */
    void resume(PluginDownload download) {
        final DownloadSession session = download.session;
        if (session != null) {
            if (session.getStatus() == HttpDownload.Status.IN_PROGRESS || session.getStatus() == HttpDownload.Status.FAILED) {
                session.pause();
            }
        }
    }

    /**
     * Removes the session data and its <id>.json, then drops the download from both collections.
     * downloads.json is not rewritten here.
     */
    void delete(PluginDownload download) {
        final DownloadSession session = download.session;
        if (session != null) {
            session.delete();
            getDownloadFile(download).delete();
        }

        silentDownloads.remove(download);
        downloadsById.remove(download.id);
    }

    static class DownloadSessionListener implements DownloadSession.Listener {

        final PluginDownloadManager manager;
        private final PluginDownload download;

        public DownloadSessionListener(PluginDownloadManager manager,
                PluginDownload download) {
            this.manager = manager;
            this.download = download;
        }

        @Override
        public void onProgress(int progress, long loaded, long total) {
            // Progress of silent downloads is never posted, so no view sees it.
            if(!download.silent)
                EventDispatcher.post(new PluginDownloadProgressEvent(download, progress, loaded, total));
        }

        @Override
        public void onStatusChanged(HttpDownload.Status status, Exception e) {
            // FAILED is passed to resume() first. It then falls through to the non-silent branch
            // below and is posted only for a visible download.
            if (status == HttpDownload.Status.FAILED) {
                manager.resume(download);
            }
            if (status == HttpDownload.Status.COMPLETED) {
                // COMPLETED is posted even for a silent download, before it is promoted to
                // visible. The next silent download starts only on Wi-Fi, and state is saved after
                // the promotion so the new flag is stored.
                EventDispatcher.post(new PluginDownloadStatusEvent(download, status));
                if (download.silent) {
                    manager.unmarkSilent(download);
                    if(DeviceInfoUtils.isWifiConnected(SystemUtil.getContext())) {
                        manager.startFirstSilent();
                    }
                }
                manager.save();
            } else if (!download.silent) {
                EventDispatcher.post(new PluginDownloadStatusEvent(download, status));
            }
        }

        @Override
        public void onFatalError() {
            assert download.session != null;
            // Drop the unusable session, set up a fresh one and report the failure.
            download.session.delete();
            manager.createSession(download);
            onStatusChanged(HttpDownload.Status.FAILED, null);
        }
    }

    /**
     * Mutable holder: silent flips through unmarkSilent, and session is replaced by createSession.
     */
    static class PluginDownload {

        String id;
        int type;
        String url;
        DownloadSession session;
        boolean silent;

        PluginDownload(String id, int type, String url, boolean silent) {
            this.id = id;
            this.type = type;
            this.url = url;
            this.silent = silent;
        }

        boolean isSilent() {
            return silent;
        }

        /**
         * Pending means a session exists but the download is not completed. Since completion also
         * needs the file on disk, a COMPLETED session whose file has been removed counts as
         * pending.
         */
        boolean isPending() {
            return session != null && !isCompleted();
        }

        boolean isCompleted() {
            return session != null && session.getStatus() == HttpDownload.Status.COMPLETED && session.file.exists();
        }

        File getFile() {
            return session != null ? session.file : null;
        }

        /**
         * For example, loaded 512 of total 2048 gives 100*512/2048 = 25. The value is capped at
         * 100, and it stays 0 when the total is 0 or there is no session.
         */
        PluginDownloadProgressEvent getProgressEvent() {
            long loaded = 0;
            long total = 0;
            int progress = 0;
            if (session != null) {
                loaded = session.getDownloadedSize();
                total = session.getTotalSize();
                if (total > 0) {
                    progress = (int) (100 * loaded / total);
                    if (progress >= 100)
                        progress = 100;
                }
            }
            return new PluginDownloadProgressEvent(this, progress, loaded, total);
        }

        HttpDownload.Status getStatus() {
            // A download without a session reports DELETED.
            return session != null ? session.getStatus(): HttpDownload.Status.DELETED;
        }
    }
}
