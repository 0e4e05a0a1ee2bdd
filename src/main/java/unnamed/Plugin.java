/*
 * Manages one downloadable plugin APK through a small state machine. init points it at a file in
 * the plugin directory and sets REMOTE or LOCAL by whether that file exists; load then either
 * starts a download (REMOTE) or loads the file (LOCAL). Downloads run through a PluginDownloader,
 * which calls back here to verify the file and to report progress, failure and completion;
 * completion turns REMOTE into LOCAL and, when asked, loads at once. Loading checks the signature,
 * builds an AssetManager, Resources, a DexClassLoader and a PluginContext, creates the entry class
 * and calls its init by reflection. Once LOADED, the host reaches the plugin only through its
 * reflective set and get methods.
 */
package unnamed;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;

import com.opera.android.plugin.OpPluginHost;
import com.opera.android.plugin.UnableToBindContextException;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.SystemUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Acts as its own DownloadCallback, so the downloader's results land directly in the state fields
 * below.
 */
public class Plugin implements PluginDownloader.DownloadCallback {
    private Activity activity;
    private Context context;
    private String hostName;

    /**
     * Null until init calls updateState; nothing in this class moves a plugin out of LOADED or
     * INVALID.
     */
    private State state;
    /**
     * Set only when init starts a download by itself over Wi-Fi; it selects the silent rather than
     * the entrance stat keys in startDownload and onFailed.
     */
    private boolean fromRemote;
    /**
     * Set from outside; it picks the stat key and plugin type in startDownload, onFailed and
     * onComplete.
     */
    private String url;
    private File pluginFile;
    private long fileSize;

    private PluginContext pluginContext;
    private AssetManager assetManager;
    private Resources resources;
    private ClassLoader classLoader;
    private String pluginName;
    private String className;
    private Class<?> pluginClass;
    private Object pluginInstance;
    /**
     * First filled from the comma-separated list given to init, then replaced by the list the
     * plugin's init returns once it is loaded.
     */
    private ArrayList<String> hostInterfaces = new ArrayList<String>();

    private PluginTab hostTab;
    private Bundle arguments;
    /**
     * Defaults to TAB; only the second string returned by the plugin's init changes it.
     */
    private DisplayMode displayMode = DisplayMode.TAB;

    private PluginDownloader downloader;
    /**
     * Tells onComplete whether to load the new file straight away; each startDownload call sets
     * it.
     */
    private boolean autoLoad;

    private PluginCallback callback;

    public interface PluginCallback {
        public void onPluginFailed(Plugin plugin);
        public void onPluginProgress(Plugin plugin, double progress);
        public void onPluginComplete(Plugin plugin);
        public void onPluginLoaded(Plugin plugin);
    }

    enum State {
        REMOTE, LOCAL, LOADED, INVALID
    }

    enum DisplayMode {
        TAB, FULLSCREEN
    }

    /**
     * Returns false only when size is not a parseable long, and then returns before hostInterfaces
     * or state are set. hostName is the address the downloader later fetches from. For example,
     * urls "a,b" gives hostInterfaces [a, b] before any load.
     */
    protected boolean init(String fileName, Activity activity, String urls, boolean autoStart, String route, String hostName, String size) {
        this.pluginFile = new File(UrlDispatcher2.getPluginDir() + File.separator + fileName);
        this.context = activity;
        this.hostName = hostName;
        this.activity = activity;

        try {
            this.fileSize = Long.parseLong(size);
        } catch (NumberFormatException e) {
            return false;
        }

        if (urls != null) {
            for (String url : urls.split(",")) {
                hostInterfaces.add(url);
            }
        }

        updateState();

        boolean result = true;
        if (autoStart) {
            // A REMOTE plugin with no Wi-Fi is left as it is until load is called.
            if (state == State.REMOTE && DeviceInfoUtils.isWifiConnected(SystemUtil.getActivity())) {
                fromRemote = true;
                load();
            } else if (state == State.LOCAL) {
                load();
            }
        }

        return result;
    }

    public PluginTab getHostTab() { return hostTab; }

    /**
     * The tab is stored even when the plugin is not loaded, but sendToPlugin then drops the
     * message, so a plugin that loads later does not receive it.
     */
    public void setHostTab(PluginTab tab) {
        hostTab = tab;
        sendToPlugin("hostTab", tab);
    }

    /**
     * Switches only between REMOTE and LOCAL, by whether the file exists; LOADED and INVALID are
     * kept.
     */
    private void updateState() {
        if (state == State.LOADED || state == State.INVALID) {
            return;
        }

        if (pluginFile.exists()) {
            state = State.LOCAL;
        } else {
            state = State.REMOTE;
        }
    }

    public State getState() {
        return state;
    }

    public DisplayMode getDisplayMode() { return displayMode; }

    public String getUrl() {return url; }

    public void setUrl(String url) {this.url = url; }

    public long getFileSize() {
        return fileSize;
    }

    ArrayList<String> getHostInterfaces() {
        return hostInterfaces;
    }

    /**
     * Reads the manifest digest from the plugin file's signature data; PluginManager compares it
     * with the manifest entry to decide on a refresh.
     */
    String readManifestField() {
        SignatureVerifier verifier = new SignatureVerifier(activity, pluginFile.getPath());
        verifier.open();
        String manifestField = verifier.readManifestDigest();
        verifier.close();
        return manifestField;
    }

    /**
     * Downloads an already present plugin again without loading it. It is skipped while a download
     * runs and for REMOTE or INVALID plugins; for a LOADED plugin the downloader puts the new file
     * into the stash.
     */
    void refresh() {
        if (downloader != null && downloader.isDownloading()) {
            return;
        } else if (state == State.LOADED || state == State.LOCAL) {
            startDownload(false);
        }
    }

    /**
     * REMOTE returns true at once and loads later in onComplete; LOCAL returns what loadLocal
     * returns; LOADED returns true; INVALID returns false.
     */
    public boolean load() {
        boolean result = true;

        switch (state) {
            case REMOTE:
                startDownload(true);
                break;
            case LOCAL:
                result = loadLocal();
                break;
            case LOADED:
                break;
            default:
                result = false;
        }

        return result;
    }

    /**
     * Calls the plugin's no-argument boot method by reflection; pluginInstance is only set once
     * loadLocal has created the entry class.
     */
    public Fragment getBootFragment() {
        return (Fragment)ReflectUtils.invokeMethod(pluginInstance, "boot", null);
    }

    public void setArguments(Bundle args) {
        arguments = args;
    }

    public Bundle getArguments() {
        return arguments;
    }

    /**
     * Replays the last known progress, so a callback attached later sees where a running or
     * finished download stands.
     */
    public void setCallback(PluginCallback callback) {
        this.callback = callback;
        if (downloader != null) {
            onProgress(downloader.getProgress());
        }
    }

    /**
     * Calls the plugin's set(String, Object[]) with the varargs passed as one array. Returns false
     * when the plugin is not LOADED; a null result throws a NullPointerException when unboxed,
     * which is caught here, so that also gives false.
     */
    public boolean sendToPlugin(String key, Object... params) {
        if (getState() != State.LOADED) {
            return false;
        }

        try {
            return (Boolean) ReflectUtils.invokeMethod(pluginInstance, "set", new Class<?>[] { String.class, Object[].class }, key, params);
        } catch (NullPointerException e) {
            // the plugin returned no result
        }

        return false;
    }

    /**
     * Calls the plugin's get(String); gives null when the plugin is not LOADED or the call fails
     * with a NullPointerException.
     */
    public Object[] queryPlugin(String key) {
        if (getState() != State.LOADED) {
            return null;
        }

        try {
            return  (Object[]) ReflectUtils.invokeMethod(pluginInstance, "get", new Class<?>[]{String.class}, key);
        } catch (NullPointerException e) {
            // the plugin returned no result
        }

        return null;
    }

    /**
     * Cancels a running download and works out the state again from the file; does nothing when no
     * download is running. downloader must already exist.
     */
    public void resumeDownload() {
        if (downloader.isDownloading()) {
            downloader.cancel();
            updateState();
        }
    }

    /**
     * Reuses one downloader per plugin. Before starting, it logs a download-request event for each
     * host interface, or a single one for url when url is set; the plugin-type event is sent only
     * for recognised URLs.
     */
    protected void startDownload(boolean autoLoad) {
        this.autoLoad = autoLoad;
        if (downloader == null) {
            downloader = new PluginDownloader();
        }

        if (fromRemote) {
            for (String hostInterface : hostInterfaces) {
                EventLogger.logEventObject(EventLogger.Scope.UI, true, EventLogger.EventName.PLUGIN_DOWNLOAD_REQUEST,
                        StatNameResolver.getInstance().getDwRequestSilentKey(hostInterface));
                PluginEvent.PluginType type = PluginEvent.typeFromUrl(hostInterface);
                if (type != PluginEvent.PluginType.TYPE_UNKNOWN) {
                    DrarinoStatsReporter.logEvent(new PluginEvent(type, PluginEvent.PluginEventAction.ACTION_DOWNLOAD_REQUEST));
                }
            }

        } else {
            if (url == null) {
                for (String hostInterface : hostInterfaces) {
                    EventLogger.logEventObject(EventLogger.Scope.UI, true, EventLogger.EventName.PLUGIN_DOWNLOAD_REQUEST,
                            StatNameResolver.getInstance().getDwRequestEntranceKey(hostInterface));
                    PluginEvent.PluginType type = PluginEvent.typeFromUrl(hostInterface);
                    if (type != PluginEvent.PluginType.TYPE_UNKNOWN) {
                        DrarinoStatsReporter.logEvent(new PluginEvent(type, PluginEvent.PluginEventAction.ACTION_DOWNLOAD_REQUEST));
                    }
                }
            } else {
                EventLogger.logEventObject(EventLogger.Scope.UI, true, EventLogger.EventName.PLUGIN_DOWNLOAD_REQUEST,
                        StatNameResolver.getInstance().getDwRequestEntranceKey(url));
                PluginEvent.PluginType type = PluginEvent.typeFromUrl(url);
                if (type != PluginEvent.PluginType.TYPE_UNKNOWN) {
                    DrarinoStatsReporter.logEvent(new PluginEvent(type, PluginEvent.PluginEventAction.ACTION_DOWNLOAD_REQUEST));
                }
            }
        }
        // The file is fetched from hostName into pluginFile through a temporary file; the results
        // arrive in the callback methods below.
        downloader.start(pluginFile, hostName, this);
    }

    @Override
    public boolean verifyFile(File pluginFile) {
        SignatureVerifier verifier = new SignatureVerifier(activity, pluginFile.getPath());
        boolean result = verifier.open() && verifier.verify();
        verifier.close();

        return result;
    }

    @Override
    public boolean isLoaded() {
        return getState() == State.LOADED;
    }

    @Override
    public void onFailed() {
        if (callback != null) {
            callback.onPluginFailed(this);
        }
        EventLogger.logEventObject(EventLogger.Scope.UI, true, EventLogger.EventName.PLUGIN_DOWNLOAD_FAILED,
                fromRemote ? StatNameResolver.getInstance().getDownloadFailedSilentKey(getUrl()) :
                        StatNameResolver.getInstance().getDownloadFailedEntranceKey(getUrl()));
        if (DeviceInfoUtils.isConnected(SystemUtil.getContext())) {
            PluginEvent.PluginType type = PluginEvent.typeFromUrl(url);
            if (type != PluginEvent.PluginType.TYPE_UNKNOWN) {
                DrarinoStatsReporter.logEvent(new PluginEvent(type, PluginEvent.PluginEventAction.ACTION_DOWNLOAD_SERVER_ERROR));
            }
        }
    }

    @Override
    public void onProgress(double percent) {
        if (callback != null) {
            callback.onPluginProgress(this, percent);
        }
    }

    @Override
    public void onComplete() {
        if (state == State.REMOTE) {
            state = State.LOCAL;
        }
        if (autoLoad) {
            loadLocal();
        }
        if (callback != null) {
            callback.onPluginComplete(this);
        }

        PluginEvent.PluginType type = PluginEvent.typeFromUrl(url);
        if (type != PluginEvent.PluginType.TYPE_UNKNOWN) {
            DrarinoStatsReporter.logEvent(new PluginEvent(type, PluginEvent.PluginEventAction.ACTION_DOWNLOAD_SUCCESS));
        }
    }

    public void onLoaded() {
        if (callback != null) {
            callback.onPluginLoaded(this);
        }
    }

    /**
     * Returns true at once for an already loaded plugin; every other failure below marks it
     * INVALID.
     */
    private boolean loadLocal() {
        if (getState() == State.LOADED) {
            return true;
        }

        // an update downloaded while the plugin was loaded replaces the plugin file once verified
        File stashFile = PluginDownloader.stashFileOf(pluginFile);
        // A stash that fails verification or cannot be renamed is deleted, and the existing plugin
        // file is loaded instead.
        if (stashFile.exists()) {
            SignatureVerifier verifier = new SignatureVerifier(activity, stashFile.getPath());
            if (!verifier.open() || !verifier.verify() || !stashFile.renameTo(pluginFile)) {
                stashFile.delete();
            }
            verifier.close();
        }

        // Only files ending in .apk are accepted, whatever their case.
        if (!pluginFile.getName().toLowerCase(Locale.ENGLISH).endsWith(".apk")) {
            state = State.INVALID;
            return false;
        }

        if (!verifyFile(pluginFile)) {
            state = State.INVALID;
            return false;
        }

        // the entry class is named after the file, without the ".apk" extension
        className = FileUtils.getFileName(pluginFile.getPath());
        // Removes the four characters of ".apk"; for example "Entry.apk" gives the class name
        // "Entry".
        className = className.substring(0, className.length() - 4);
        // Resources are built first, then the class loader, which also creates the entry class
        // instance.
        if (!initResources(pluginFile.getPath()) || !createClassLoader(pluginFile.getPath())) {
            state = State.INVALID;
            return false;
        }

        try {
            pluginContext = new PluginContext(activity, resources, classLoader);
        } catch (UnableToBindContextException e) {
            state = State.INVALID;
            return false;
        }

        // init has to return at least the name and the display mode, followed by any host
        // interfaces; a null result marks the plugin INVALID.
        String infos[] = (String[]) (ReflectUtils.invokeMethod(pluginInstance, "init",
                new Class<?>[] { Context.class, Activity.class }, pluginContext, activity));

        if (infos != null) {
            // Any value other than fullscreen or tab keeps the current display mode.
            if (infos[1].equals("fullscreen")) {
                displayMode = DisplayMode.FULLSCREEN;
            } else if (infos[1].equals("tab")) {
                displayMode = DisplayMode.TAB;
            }
            pluginName = infos[0];

            ArrayList<String> urlList = new ArrayList<String>();
            for (int i = 2; i < infos.length; i++) {
                urlList.add(infos[i]);
            }
            // For example ["Maps", "fullscreen", "a", "b"] gives the name Maps, FULLSCREEN and the
            // interfaces [a, b].
            hostInterfaces = urlList;
        } else {
            state = State.INVALID;
            return false;
        }

        // Must be set before sendToPlugin, which refuses anything that is not LOADED.
        state = State.LOADED;
        sendToPlugin("hostInterface", OpPluginHost.class.getName());
        onLoaded();

        return true;
    }

    /**
     * Optimised dex goes into the app-private outdex directory. The host's class loader is the
     * parent, so plugin code can resolve host classes. forName with initialize set to true runs
     * the entry class's static initialisers, and newInstance needs an accessible no-argument
     * constructor.
     */
    private Boolean createClassLoader(String path) {
        File dexOutputDir = context.getDir("outdex", 0);
        classLoader = new DexClassLoader(path, dexOutputDir.getAbsolutePath(), null, context.getClassLoader());

        try {
            pluginClass = Class.forName(className, true, classLoader);
            pluginInstance = pluginClass.newInstance();
        } catch (InstantiationException | ClassNotFoundException | IllegalAccessException e) {
            return false;
        }

        return true;
    }

    /**
     * Adds the APK path to a new AssetManager by reflection, because addAssetPath is hidden
     * framework API; a null result counts as failure. The new Resources use the host's display
     * metrics and configuration.
     */
    private boolean initResources(String path) {
        Object result;

        try {
            assetManager = AssetManager.class.newInstance();
            result = ReflectUtils.invokeMethod(assetManager, "addAssetPath",
                    new Class<?>[]{ String.class }, path);
        } catch (InstantiationException | IllegalAccessException e) {
            return false;
        }

        if (result == null) {
            return false;
        }

        Resources superResources = context.getResources();
        resources = new Resources(assetManager, superResources.getDisplayMetrics(), superResources.getConfiguration());

        return true;
    }
}
