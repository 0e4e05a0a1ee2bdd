/*
 * Keeps a local table of plugin entries read from manifest.cfg in the plugin directory, and asks a
 * server for a fresh copy. loadManifest must run first because it assigns the file every other
 * method reads; it parses the existing file, then starts a download into the same file whose
 * completion re-parses it. Each accepted line is stored by name and also handed to the listener. A
 * network listener repeats the request on connectivity changes until a manifest file exists or the
 * retry limit is passed.
 */
package com.opera.android.plugin;

import android.content.Context;
import android.net.Uri;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;

import unnamed.NetworkState;
import unnamed.PluginDownloader;
import unnamed.PluginManager;
import unnamed.Subscribe;
import unnamed.UrlDispatcher2;

/*
 * Loads the plugin manifest file and requests updates of it
 */
public class OpPluginManifest implements PluginDownloader.DownloadCallback {
    /**
     * Maps a line's first field to its fields 1, 3, 4 and 6; package-visible.
     */
    HashMap<String, String[]> entries = new HashMap<String, String[]>();
    private File file;
    private PluginDownloader downloader = new PluginDownloader();
    private EventListener listener;
    
    /**
     * Incremented only by network-triggered requests and never reset.
     */
    private int retryCount;
    /**
     * Latches to true once the file is seen, so later connectivity events stop requesting.
     */
    private boolean manifestFound;

    public static abstract interface EventListener{
        public abstract void onEntryLoaded(String[] data);
    }
    
    public boolean hasEntry(String name) {
        return entries.containsKey(name);
    }
    
    /**
     * Requires loadManifest to have run, since file is null until then.
     */
    public boolean manifestExists() {
        return file.exists();
    }
    
    public OpPluginManifest(EventListener listener) {
        this.listener = listener;
        // Registered once per instance at construction; nothing here unregisters it.
        EventDispatcher.register(new NetworkListener(), EventDispatcher.Group.Main);
    }
    
    public void loadManifest() {
        file = new File(UrlDispatcher2.getPluginDir(), "manifest.cfg");
        readManifestFile();
        requestManifest();
    }
    
    private void readManifestFile() {
        // The table is cleared first so a reload replaces rather than merges; a name repeated
        // within one file keeps its later line.
        entries.clear();
        Closeable reader = null;        
        try {
            reader = new BufferedReader(new FileReader(file));
            String line = null;
            while ((line = ((BufferedReader) reader).readLine()) != null) {
                String[] value = line.split(";");
                // Lines must split into exactly seven semicolon-separated fields, or they are
                // skipped silently. String.split drops trailing empty strings, so a line ending in
                // empty fields yields fewer than seven.
                if (value.length != 7) {
                    continue;
                }
                
                // verify if this line is correct
                String digest = StringUtils.md5(value[0] + value[1] + "MANIFEST_SALT_PLACEHOLDER");
                // A line is kept only when field 2 equals the md5 of fields 0 and 1 joined with a
                // fixed salt, so changing the name or field 1 without recomputing the digest drops
                // the line.
                if (!digest.equals(value[2])) {
                    continue;
                }
                
                entries.put(value[0], new String[] { value[1], value[3], value[4], value[6] });
                // The listener receives all seven raw fields, not the four stored ones.
                listener.onEntryLoaded(value);
            }
        } catch (IOException e1) {
            // Any read failure, including a missing file, empties the table; lines already passed
            // to the listener are not withdrawn.
            entries.clear();
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }
    
    private void requestManifest() {
        // The current file contents go out as the m query parameter; the value is empty when no
        // file exists yet.
        String content = "";
        if (file.exists()) {
            content = FileUtils.readFileAsString(file);
        }

        // No request is made when no internal storage is available, since the download writes to
        // the file.
        if (DeviceInfoUtils.getInternalStorageAvailable() == 0) { 
            return;
        }

        Context context = SystemUtil.getContext();
        // The from parameter is "tor" for package names starting with this prefix and "hoop" for
        // all others.
        String checkingChannel = context.getPackageName().startsWith("com.drarino.mini.android") ? "tor" : "hoop";
        // The "plugin-manifest-url" switch of the command line file points the request at another
        // server.
        String url = Uri.parse(CommandLine.getInstance().getString("plugin-manifest-url",
                "http://plugins.example/manifest.php")).buildUpon()
                .appendQueryParameter("u", DeviceInfoUtils.getDeviceId(SystemUtil.getContext()))
                .appendQueryParameter("d", DeviceInfoUtils.getCpuArch())
                .appendQueryParameter("v", DeviceInfoUtils.getAppVersionName(SystemUtil.getContext()))
                .appendQueryParameter("m", content)
                .appendQueryParameter("from", checkingChannel)
                .build()
                .toString();

        // The download target is the same file just read, with this object receiving the
        // callbacks.
        downloader.start(this.file, url, this);
    }

    @Override
    public void onFailed() {
    }

    @Override
    public void onComplete() {
        // Re-parsing replaces the in-memory table with the downloaded file's entries.
        readManifestFile();
    }

    @Override
    public boolean verifyFile(File path) {
        // the manifest lines are verified in readManifestFile
        return true;
    }

    @Override
    public void onProgress(double progress) {
        // nop
    }

    @Override
    public boolean isLoaded() {
        return false;
    }
    
    class NetworkListener {
        @Subscribe
        public void onConnectivityChanged(NetworkState event) {
            // NOTE if try too many times, stop requesting
            if (retryCount > 20) {
                return;
            }
            
            if (!manifestFound) {
                manifestFound = file.exists();
            }
            
            // A request needs connectivity info that reports a connection, and no manifest file on
            // disk.
            if (event.hasInfo && event.connected && !manifestFound) {
                requestManifest();
                retryCount++;
            }
        }
    }
}
