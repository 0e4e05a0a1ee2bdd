package com.opera.android.plugin;

import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.downloads.DownloadsUtils;
import com.opera.android.utilities.DownloadSession;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.HttpDownload;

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

/**
 * Tracks plugin downloads. The list is kept in downloads.json under baseDir and each session's
 * state in baseDir/<id>.json. Both collections are static, so every instance shares them, and
 * constructing a manager reloads them from disk.
 */
class PluginDownloadManager {

    private final File baseDir;
    private final File stateFile;

    /**
     * Silent downloads keep insertion order, so startFirstSilent always takes the earliest one
     * added.
     */
    private static final Map downloadsById = new HashMap(); // downloads accessible via UI
    private static final LinkedList silentDownloads = new LinkedList(); //silent downloads

    PluginDownloadManager(File baseDir) {
        if (baseDir == null) {
            throw new NullPointerException("PluginDownloadManager: baseDir can not be null.");
        }
        this.baseDir = baseDir;
        this.stateFile = new File(this.baseDir, "downloads.json");
        load();
    }

    /**
     * A JSON error stops loading at the bad entry. Entries read before it stay loaded, and an
     * empty or missing file leaves both collections empty.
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
                    final PluginDownloadManager$PluginDownload download = new PluginDownloadManager$PluginDownload(
                            plugin.getString("i"),
                            plugin.getInt("t"),
                            plugin.getString("u"),
                            plugin.getBoolean("s"));

                    download.session = DownloadSession.load(getDownloadFile(download));
                    if (download.session != null) {
                        // Restored sessions get the same priority and listener that createSession
                        // gives new ones.
                        download.session.setListener(new PluginDownloadManager$DownloadSessionListener(this, download));
                    }

                    // Silent downloads are kept even without a restored session, because start
                    // creates one later. Visible downloads without a session are dropped.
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
     * Silent downloads are written first and reloaded in the same order. Each session's own state
     * file is rewritten as well.
     */
    final void save() {
        List downloads = new ArrayList();
        downloads.addAll(silentDownloads);
        downloads.addAll(downloadsById.values());
        final JSONObject object = new JSONObject();

        try {
            final JSONArray array = new JSONArray();
            for (Iterator iterator = downloads.iterator(); iterator.hasNext();) {
                PluginDownloadManager$PluginDownload download = (PluginDownloadManager$PluginDownload) iterator.next();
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
                // On a failed write the list file is deleted, so the next load starts empty
                // instead of reading stale data.
                stateFile.delete();
            }
        } catch (JSONException e) {
            stateFile.delete();
        }
    }

    /**
     * Moves the download from the silent list into the visible map, so the UI starts showing it.
     */
    final void unmarkSilent(PluginDownloadManager$PluginDownload download) {
        silentDownloads.remove(download);
        download.silent = false;
        downloadsById.put(download.id, download);
    }

    /**
     * Returns null and leaves download.session null when there is no download directory. The state
     * file is written at once, so load can restore the session before the next save.
     */
    final DownloadSession createSession(PluginDownloadManager$PluginDownload download) {
        DownloadSession session = null;
        final File file = getTargetFile(download);
        if(file != null) {
            session = new DownloadSession(download.url, file, -1L);
            session.setListener(new PluginDownloadManager$DownloadSessionListener(this, download));
            session.save(getDownloadFile(download));
        }
        download.session = session;
        return session;
    }

    private void resumeAll() {
        for(PluginDownloadManager$PluginDownload download: (LinkedList<PluginDownloadManager$PluginDownload>) silentDownloads) {
            resume(download);
        }
        for (PluginDownloadManager$PluginDownload download: (Collection<PluginDownloadManager$PluginDownload>) downloadsById.values()) {
            resume(download);
        }
    }

    private File getDownloadFile(PluginDownloadManager$PluginDownload download) {
        return new File(baseDir, download.id + ".json");
    }

    private File getTargetFile(PluginDownloadManager$PluginDownload download) {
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

    private String getFileExtension(PluginDownloadManager$PluginDownload download) {
        String extension = null;
        // Only type 1 has an extension.
        if(download.type == 1) {
            extension = ".apk";
        } else {
            assert false : "should never be reached";
        }
        return extension;
    }

    /**
     * The visible map is checked first, then the silent list is searched in order. Returns null
     * when neither holds the id.
     */
    PluginDownloadManager$PluginDownload findDownload(String id) {
        if (!downloadsById.containsKey(id)) {
            for (PluginDownloadManager$PluginDownload download: (LinkedList<PluginDownloadManager$PluginDownload>) silentDownloads) {
                if (id.equals(download.id)) {
                    return download;
                }
            }
            return null;
        }
        return (PluginDownloadManager$PluginDownload) downloadsById.get(id);
    }

    /**
     * An existing download keeps its original type and url. Asking for a visible download promotes
     * a silent one, but a visible one never becomes silent again.
     */
    PluginDownloadManager$PluginDownload getOrCreateDownload(String id, int type, String url, boolean silent) {
        PluginDownloadManager$PluginDownload download = findDownload(id);

        if(download == null) {
            download = new PluginDownloadManager$PluginDownload(id, type, url, silent);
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
     * Does nothing if the session is already in progress. If no session can be created, FAILED is
     * posted, for visible downloads only.
     */
    void start(PluginDownloadManager$PluginDownload download) {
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
        // Recreates the target directory in case it was removed after the session was made.
        if (!session.file.getParentFile().exists()) {
            session.file.getParentFile().mkdirs();
        }
        if (session.getStatus() != HttpDownload.Status.IN_PROGRESS) {
            download.session.restart();
        }
    }

    void startFirstSilent() {
        if (!silentDownloads.isEmpty()) {
            start((PluginDownloadManager$PluginDownload) silentDownloads.getFirst());
        }
    }

    /**
     * Pauses the session only when it is in progress or failed. Other states, and downloads
     * without a session, are left alone.
     */
    void resume(PluginDownloadManager$PluginDownload download) {
        final DownloadSession session = download.session;
        if (session != null) {
            if (session.getStatus() == HttpDownload.Status.IN_PROGRESS || session.getStatus() == HttpDownload.Status.FAILED) {
                session.pause();
            }
        }
    }

    /**
     * Removes the download from both collections whatever its kind. downloads.json still lists it
     * until the next save.
     */
    void delete(PluginDownloadManager$PluginDownload download) {
        final DownloadSession session = download.session;
        if (session != null) {
            session.delete();
            getDownloadFile(download).delete();
        }

        silentDownloads.remove(download);
        downloadsById.remove(download.id);
    }
}
