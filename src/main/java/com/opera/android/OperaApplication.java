/*
 * Sets up the application's shared services when each process starts: the constructor reads
 * command-line switches, attachBaseContext hands the base context to Permanent, and onCreate runs
 * the remaining setup in a fixed order. Native libraries, settings, crash handling and the
 * optional Chromium engine come first in every process, while configuration, lifecycle tracking,
 * news flow, messages, Glide and Baidu statistics run only in the main process. A static count of
 * resumed activities pauses WebView timers when none is resumed and resumes them when the first
 * one is. Memory callbacks forward to Glide's caches.
 */
package com.opera.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.support.multidex.MultiDexApplication;
import android.view.View;

import com.baidu.mobstat.StatService;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.stream.HttpUrlGlideUrlLoader;
import com.opera.android.browser.ChromiumBrowserProxy;
import com.opera.android.crashhandler.AndroidNativeUtils;
import com.opera.android.crashhandler.CrashHandler;

import com.opera.android.library_manager.LibraryManager;
import com.opera.android.messages.MessagesManager;
import com.opera.android.onlineconfig.OnlineConfiguration;
import com.opera.android.permanent.Permanent;
import com.opera.android.pushsdk.PushManager;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.EventCrash;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.AdvanceTime;
import com.opera.android.utilities.CommandLine;
import com.opera.android.utilities.OaidHelper;
import com.opera.android.utilities.ProcessUtils;
import com.opera.android.utilities.ScreenStateMonitor;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.WebViewUtils;
import com.opera.base.PathUtils;
import com.opera.newsflow.NewsFlowManager;
import com.opera.newsflow.channelmanager.ChannelManager;

import java.io.InputStream;

import unnamed.AdConfig;

public class OperaApplication extends MultiDexApplication {
    // Tracking the time before app creation
    public static final long APP_START_TIME_NANOS = System.nanoTime();

    private static final String TAG = "OperaApplication";
    private static final String COMMAND_LINE_FILE =
            "/data/local/tmp/content-shell-command-line";
    private static final String PRIVATE_DATA_DIRECTORY_SUFFIX = "opera";

    public static final String NATIVE_LIBRARY = "opera";

    /**
     * The shown code only ever sets this to true; nothing here clears it.
     */
    private static boolean mMainActivityRunning;

    private static final String[] MANDATORY_PAK_FILES = {"opera.pak", "en-US.pak"};

    /**
     * Number of activities currently resumed in this process; only the lifecycle callbacks
     * registered in onCreate change it.
     */
    private static int sNumOfActivities = 0;

    /**
     * Runs before attachBaseContext and onCreate, so command-line switches are read before any
     * later step, and a debugger wait stops startup here.
     */
    public OperaApplication() {
        loadCommandLine();
    }

    // Called when no activity of the app is resumed any more.
    void onPause() {
        WebViewUtils.pauseTimers();
    }

    // Called when the first activity of the app is resumed.
    void onResume() {
        WebViewUtils.resumeTimers();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The helper is initialized before fetchOaid is called on it.
        OaidHelper.getInstance().init(this);

        OaidHelper.getInstance().fetchOaid(this);

        AdvanceTime.init();

        SystemUtil.setAppContext(getApplicationContext());
        SystemUtil.initNativeLibDir(this);
        LibraryManager libraryManager = LibraryManager.getInstance();
        libraryManager.init(this);
        // This check and the one before ChromiumBrowserProxy.initialize use the same flag, so
        // pre-initialization and initialization always happen together or not at all.
        if (libraryManager.isChromiumEnabled()) {
            ChromiumBrowserProxy.preInitialize(
                    getApplicationContext(), COMMAND_LINE_FILE,
                    PRIVATE_DATA_DIRECTORY_SUFFIX);
        }
        // Any failure to load the crash library or set the umask is swallowed so that startup
        // continues.
        try {
            CrashHandler.loadLibrary();
            AndroidNativeUtils.setUmask(63);
        } catch (Throwable t) { /* ignored */
        }
        PathUtils.setPrivateDataDirectorySuffix(PRIVATE_DATA_DIRECTORY_SUFFIX);
        SettingsManager.getInstance().init(this);

        // An IllegalStateException whose message starts with "oops:" is rethrown with the package
        // name appended, which aborts onCreate. Any other exception or error is ignored. The int
        // that validateSignature returns is not used.
        try {
            CrashHandler.crashHandlerInit(this);
            validateSignature();
        } catch (IllegalStateException e) {
            final String message = e.getMessage();
            if (message != null && message.startsWith("oops:")) {
                throw new IllegalStateException(message + ":" +
                        getApplicationContext().getPackageName());
            }
        } catch (Throwable t) { /* ignored */
        }
        if (libraryManager.isChromiumEnabled()) {
            ChromiumBrowserProxy
                    .getInstance()
                    .initialize(getApplicationContext(), libraryManager, NATIVE_LIBRARY, MANDATORY_PAK_FILES);
        }
        // The Java check and the native check are independent, so one launch can send two crash
        // events.
        if (CrashHandler.didJavaCrashOccur(this)) {
            DrarinoStatsReporter.report(new EventCrash(0, 1, 0, CrashHandler.didJavaCrashReported(this) ? 1 : 0));
        }
        if (CrashHandler.didNativeCrashOccur(this)) {
            DrarinoStatsReporter.report(new EventCrash(1, 0, CrashHandler.didNativeCrashReported(this) ? 1 : 0, 0));
        }

        //application level global data init
        if (ProcessUtils.isMainProcess(getApplicationContext())) {
            OnlineConfiguration.getInstance().init();
            ChannelManager.getInstance().initialize();
        }

        AdConfig.getInstance().applyPools();

        // Push setup and the Permanent start run in every process, before the main-process check.
        PushManager.getInstance().init();
        startPhaetonDaemon(this);

        // Below code should only run in main process.
        if (!ProcessUtils.isMainProcess(getApplicationContext())) {
            return;
        }

        long nowTime = System.currentTimeMillis();
        SettingsManager.getInstance().setStartTime(nowTime);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // When the count goes from 0 to 1, the timers resume. Android pauses activity A
                // before it resumes activity B, so switching from A to B takes the count 1→0→1:
                // the timers pause briefly and then resume.
                if (sNumOfActivities == 0) {
                    onResume();
                }
                sNumOfActivities++;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                // When the count goes from 1 to 0, onPause stops the WebView timers.
                sNumOfActivities--;
                if (sNumOfActivities == 0) {
                    onPause();
                }

                //这里有三种Activity
                final String className = activity.getComponentName().getClassName();
                if (className.equals(
                        OperaMainActivity.class.getName()) //主页面的Activity
                        || className.equals(
                        ManageSpaceActivity.class.getName())  //清理Activity
                        || className.equals(OperaStartActivity.class.getName())  //启动页Activity
                        ) {
                } else {
                    SettingsManager.getInstance().setPauseTime(System.currentTimeMillis());
                }

                // In the main activity, record the pause time only while the video tab is selected
                if (className.equals(OperaMainActivity.class.getName())) {
                    // The tab is looked up on SystemUtil.getMainActivity() rather than on the
                    // paused activity. If the view is missing or not selected, no time is
                    // recorded.
                    View videoTab = SystemUtil.getMainActivity().findViewById(R.id.bottom_navigation_bar_video);
                    if (videoTab != null && videoTab.isSelected() == true) {
                        SettingsManager.getInstance().setPauseTime(System.currentTimeMillis());
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }
        });

        NewsFlowManager.getInstance().init(this);

        ScreenStateMonitor.getInstance().start();

        //start message manager
        MessagesManager.getInstance().registerEvents();

        // Glide loads of GlideUrl now go through HttpURLConnection and yield an InputStream.
        Glide.get(this).register(GlideUrl.class, InputStream.class,
                new HttpUrlGlideUrlLoader.Factory());


        // 百度移动统计初始化
        StatService.setDebugOn(false);
        // Baidu statistics start after the rest of the main-process setup.
        StatService.autoTrace(this, true, false);
    }

    private void startPhaetonDaemon(Context context) {
        // The daemon starts first, and then any silent start mode is reset.
        Permanent.startPermanent(context);
        setStartModeToNormal();
    }

    private void setStartModeToNormal() {
        // A silent start is used only once: the mode goes back to NORMAL and RUN_SILENTLY is
        // stored as false.
        if (SettingsManager.getInstance().isRunSilently()) {
            SettingsManager.getInstance().setStartMode(SettingsManager.StartMode.NORMAL);
            SettingsManager.getInstance().putBoolean("RUN_SILENTLY", false);
        }
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Permanent receives the base context before onCreate runs.
        Permanent.setUpEternity(base);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // The trim level is passed to Glide so that it can shrink its caches in proportion.
        Glide.get(this).trimMemory(level);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Glide's memory caches are cleared completely.
        Glide.get(this).clearMemory();
    }

    public static void setMainActivityRunning() {
        mMainActivityRunning = true;
    }

    public static boolean getMainActivityRunning() {
        return mMainActivityRunning;
    }

    /**
     * Implemented natively; the shown code never calls it.
     */
    public static native byte[] validate(byte[] data);

    private native int validateSignature();

    /**
     * Loads the command line from COMMAND_LINE_FILE unless it is already initialized.
     */
    private void loadCommandLine() {
        // The file is read only when no command line exists yet, so one that is already
        // initialized is kept.
        if (!CommandLine.isInitialized()) {
            CommandLine.initFromFile(COMMAND_LINE_FILE);
        }
        waitForDebuggerIfNeeded();
    }

    private void waitForDebuggerIfNeeded() {
        // With this switch, startup blocks until a Java debugger attaches.
        if (CommandLine.getInstance().hasSwitch("wait-for-java-debugger")) {
            Debug.waitForDebugger();
        }
    }

}
