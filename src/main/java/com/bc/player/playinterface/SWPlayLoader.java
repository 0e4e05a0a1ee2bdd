/*
 * Picks the loader implementation, brings the playback engine up, and hands a ready player to the
 * caller. The static block selects the first loader class that resolves, init stores the app
 * credentials once, and get lazily creates the single shared loader instance; init must be called
 * before get. load starts a LoaderThread that is given the main-thread handler. The handler takes
 * a success (what 0) or error (what 1) message, records the engine classes, fires the one-shot
 * LoaderCallback and marks the loader FINISHED. loadPlay builds on this: after a successful load
 * it creates an SWPlayer and relays its events to a PreloadPlayCallback.
 */
package com.bc.player.playinterface;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.bc.player.core.CoreLogger;
import com.bc.player.core.SWPlayEngine;

public abstract class SWPlayLoader {
    static final Logger logger = Logger.create("SWPlayLoader");

    /**
     * PENDING until the first load. RUNNING while a loader thread works. FINISHED once the handler
     * processes any message. The already-ready path of load leaves the status unchanged.
     */
    public enum Status {
        PENDING, RUNNING, FINISHED
    }

    /**
     * Used by loadPlay to merge the load outcome with the created player's events. onPlayReady
     * adds the player's play timeout.
     */
    public interface PreloadPlayCallback {
        /**
         * load sdk success
         *
         * @param player SWPlayer
         */
        void onLoadSuccess(SWPlayer player);

        /**
         * load sdk error
         *
         * @param code 1:新建player异常
         */
        void onLoadError(int code, String message);

        void onPlayError(int sessionId, int errorCode, int errorType, String message);

        void onPlayStarted(int sessionId);

        void onPlayTimeOut();

        void onPlayReady(int timeout, boolean isReadyNow);

        void onPlayReconnectStart(int sessionId, int type, int times, int total, String desc);

        void onPlayReconnectSuccess();
    }

    /**
     * Fires at most once per setListener, because the callback field is cleared after delivery.
     */
    public interface LoaderCallback {
        void onLoadSuccess();

        void onLoadError(int code, String message);
    }

    static {
        // The candidates are resolved in order, NativeLoader first and then DynamicLoader, within
        // this package. If neither resolves, loaderClass stays null; get then hits an exception
        // inside its try and returns null.
        String loaderPrefix = SWPlayLoader.class.getPackage().getName();
        String[] loaderSuffixes = new String[]{".NativeLoader", ".DynamicLoader"};
        Class<? extends SWPlayLoader> tempLoaderClass;
        for (String loaderSuffix : loaderSuffixes) {
            //noinspection TryWithIdenticalCatches
            try {
                tempLoaderClass = (Class<? extends SWPlayLoader>) Class.forName(loaderPrefix + loaderSuffix);
            } catch (ClassNotFoundException e) {
                tempLoaderClass = null;
                logger.debug("loader " + loaderSuffix + " not found");
            } catch (Exception e) {
                tempLoaderClass = null;
                logger.debug("loader " + loaderSuffix + " not found");
            }
            if (tempLoaderClass != null) {
                loaderClass = tempLoaderClass;
                break;
            }
        }
        logger.info("loaderClass:" + SWPlayLoader.loaderClass);
    }

    /**
     * This field is declared after the static block but has no initializer, so the value assigned
     * above survives. Adding "= null" here would wipe it, because static initializers run in
     * textual order.
     */
    private static Class<? extends SWPlayLoader> loaderClass;
    /**
     * Set once by init and never reset, so the credentials can be supplied only once per process.
     */
    private static boolean initialized = false;

    private static String appKey;
    private static String appSecret;
    private static String appChannel;
    private static String uuid;
    /**
     * Not set by init; it changes only through setToken.
     */
    private static String token;

    LoaderCallback callback;
    /**
     * Filled from the success message. The version getters treat a non-null engineClass as the
     * sign that the load succeeded.
     */
    Class engineClass;
    Class encoderClass;
    Class renderClass;
    Class clockClass;
    Class netClass;
    /**
     * Volatile because the main-thread handler writes it, while load may read it on another
     * thread.
     */
    volatile Status status = Status.PENDING;

    /**
     * Toggles both the loader's Logger and the player property log switch together.
     */
    public void setDebugMode(boolean debugMode) {
        Logger.setEnableLog(debugMode);
        SWPlayerProperty.setEnableLog(debugMode);
    }

    /**
     * The single shared loader. It is created lazily by get, and the main handler reaches it
     * through this static field.
     */
    static SWPlayLoader instance;

    /**
     * Bound to the main looper, so load results and callbacks are always delivered on the main
     * thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Reads the shared static instance, not necessarily the loader that started the
            // thread. The two are the same only when the loader was obtained through get.
            SWPlayLoader loader = SWPlayLoader.instance;
            if (loader == null) {
                SWPlayLoader.logger.info("load error: loader is null");
                return;
            }
            LoaderCallback cb = loader.callback;
            switch (msg.what) {
                case 0: // load success
                    setupCoreLog();
                    // msg.obj must be a Class array with at least five entries, in the order
                    // engine, encoder, render, clock, net.
                    Class[] result = (Class[]) msg.obj;
                    loader.engineClass = result[0];
                    loader.encoderClass = result[1];
                    loader.renderClass = result[2];
                    loader.clockClass = result[3];
                    loader.netClass = result[4];
                    if (cb != null) {
                        cb.onLoadSuccess();
                    } else {
                        SWPlayLoader.logger.info("load success, but callback is null");
                    }
                    break;
                case 1: // load error
                    // msg.obj must be an Exception, and msg.arg1 carries the error code passed on
                    // to the callback.
                    Exception e = (Exception) msg.obj;
                    e.printStackTrace();
                    if (cb != null) {
                        cb.onLoadError(msg.arg1, e.getMessage());
                    } else {
                        SWPlayLoader.logger.info("load error, and callback is null");
                    }
                    break;
            }
            // Runs for every message code, not only 0 and 1. It clears the callback so it fires
            // once, and moves to FINISHED so a later load is no longer blocked.
            loader.callback = null;
            loader.status = Status.FINISHED;
        }
    };

    /**
     * Routes core log records to android.util.Log at their own level. Catching Throwable also
     * covers linkage errors when the core classes cannot be resolved. A failure is logged and
     * otherwise ignored.
     */
    private static boolean setupCoreLog() {
        try {
            CoreLogger.setLogListener(new CoreLogger.LogListener() {
                @Override
                public void onLog(int level, String tag, String msg, Throwable tr) {
                    Log.println(level, tag, msg);
                }
            });
            return true;
        } catch (Throwable ignore) {
            logger.info("failed to setup core log");
            return false;
        }
    }

    /**
     * <p>Initialize the player loader. Before calling other apis, this method must
     * be called.</p>
     *
     * @param appKey    developer app key
     * @param appSecret developer secret
     * @param channel   developer channel
     * @param uuid      UUID
     */
    public static synchronized boolean init(String appKey, String appSecret, String channel,
                                            String uuid) {
        // A repeat call returns false and keeps the first values, even if the arguments differ.
        // The null checks therefore apply only to the first call; channel and uuid may be null.
        if (initialized) {
            return false;
        }
        if (appKey == null) {
            throw new IllegalArgumentException("app key can not be null");
        }
        if (appSecret == null) {
            throw new IllegalArgumentException("app secret can not be null");
        }
        SWPlayLoader.appKey = appKey;
        SWPlayLoader.appSecret = appSecret;
        SWPlayLoader.appChannel = channel;
        SWPlayLoader.uuid = uuid;
        initialized = true;
        return true;
    }

    /**
     * Returns null if init has not run or instantiation fails. Otherwise it returns the same
     * instance on every call.
     */
    public static SWPlayLoader get() {
        synchronized (SWPlayLoader.class) {
            if (!initialized) {
                logger.warn("SWPlayerLoader not initialized. Please call init first");
                return null;
            }
            try {
                if (instance == null) {
                    instance = loaderClass.newInstance();
                }
                return instance;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    protected SWPlayLoader() {
    }

    protected abstract void onPrepare(Context context);

    protected abstract void onRelease(Context context);

    protected abstract boolean isReady(Context context);

    protected abstract void doLoad(Context context);

    public void load(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context can not be null");
        }
        // A load that is already in progress makes this call a no-op. Its callback will still be
        // served when the running load finishes.
        if (status == Status.RUNNING) {
            logger.info("invalid status when load " + status);
            return;
        }
        // When the engine is already ready, no thread starts and the status stays the same. The
        // callback is read when the posted task runs, so a listener set just after load still
        // receives it.
        if (isReady(context)) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onLoadSuccess();
                        callback = null;
                    } else {
                        logger.info("load success, but callback is null");
                    }
                }
            });
            return;
        }
        // Set before the thread starts, so a second load call in the meantime returns early at the
        // RUNNING check.
        status = Status.RUNNING;
        LoaderThread thread = new LoaderThread(context, this);
        thread.setHandler(mainHandler);
        thread.start();
    }

    /**
     * Replaced by each successful loadPlay.
     */
    SWPlayer player;

    /**
     * Invalid arguments are only logged, and no callback fires. token may be null.
     */
    public void loadPlay(final Context context, final String appId, final String token,
                         final PreloadPlayCallback preloadPlayCallback) {
        if (context == null) {
            logger.info("loadPlay error: context is null");
        } else if (appId == null) {
            logger.info("loadPlay error: appId is null");
        } else if (preloadPlayCallback == null) {
            logger.info("loadPlay error: preloadPlayCallback is null");
        } else {
            // Overwrites any listener installed earlier through setListener.
            setListener(new LoaderCallback() {
                @Override
                public void onLoadSuccess() {
                    try {
                        player = new SWPlayer();
                    } catch (Exception e) {
                        // Error code 1 matches the documented "new player" failure. No start is
                        // attempted after it.
                        preloadPlayCallback.onLoadError(1, "new SWPlayer exception: " + e.getMessage());
                        return;
                    }
                    // The caller gets the player before its listeners are attached and before
                    // startPlay runs, so events can only arrive after onLoadSuccess returns.
                    player.setEnablePlay(false);
                    preloadPlayCallback.onLoadSuccess(player);
                    player.setPlayListener(new IPlayCallback.IPlayListener() {
                        @Override
                        public void onPlayError(int sessionId, int errorCode, int errorType, String desc) {
                            preloadPlayCallback.onPlayError(sessionId, errorCode, errorType, desc);
                        }

                        @Override
                        public void onPlayStarted(int sessionId) {
                            preloadPlayCallback.onPlayStarted(sessionId);
                        }

                        @Override
                        public void onPlayReady(boolean isReadyNow) {
                            // Adds the player's timeout, which IPlayListener does not carry.
                            preloadPlayCallback.onPlayReady(player.getPlayTimeout(), isReadyNow);
                        }

                        @Override
                        public void onPlayReconnectStart(int sessionId, int type, int times, int total, String desc) {
                            preloadPlayCallback.onPlayReconnectStart(sessionId, type, times, total, desc);
                        }

                        @Override
                        public void onPlayReconnectSuccess() {
                            preloadPlayCallback.onPlayReconnectSuccess();
                        }
                    });
                    player.setPlayTimeListener(new IPlayCallback.IPlayTimeListener() {
                        @Override
                        public void onPlayTimeOut() {
                            preloadPlayCallback.onPlayTimeOut();
                        }

                        // Tick updates are dropped because PreloadPlayCallback has no matching
                        // method.
                        @Override
                        public void onPlayTimeTick(long millsLeft) {

                        }
                    });
                    player.startPlay(context, appId, token);
                }

                @Override
                public void onLoadError(int code, String message) {
                    preloadPlayCallback.onLoadError(code, message);
                }
            });
            // Called after the listener is installed, so both the ready path and the thread path
            // find it.
            load(context);
        }
    }

    public void setListener(LoaderCallback callback) {
        this.callback = callback;
    }

    public static String getAppChannel() {
        return appChannel;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static String getAppSecret() {
        return appSecret;
    }

    /**
     * Returns "" when no loader exists, the load has not succeeded, or the engine call throws an
     * Exception. The int variants return -1 in the same cases.
     */
    public static String getPlayCoreVersion() {
        String ret = "";
        if (instance != null && instance.engineClass != null) {
            try {
                ret = SWPlayEngine.versionName();
            } catch (Exception ignore) {
            }
        }
        return ret;
    }

    public static int getPlayCoreVersionCode() {
        int ret = -1;
        if (instance != null && instance.engineClass != null) {
            try {
                ret = SWPlayEngine.versionCode();
            } catch (Exception ignore) {
            }
        }
        return ret;
    }

    public static String getPlaySdkVersion() {
        String ret = "";
        if (instance != null && instance.engineClass != null) {
            try {
                ret = SWPlayEngine.soVersionName();
            } catch (Exception ignore) {
            }
        }
        return ret;
    }

    public static int getPlaySdkVersionCode() {
        int ret = -1;
        if (instance != null && instance.engineClass != null) {
            try {
                ret = SWPlayEngine.soVersionCode();
            } catch (Exception ignore) {
            }
        }
        return ret;
    }

    /**
     * Constants of this interface layer, available without any load.
     */
    public static String getPlayInterfaceVersion() {
        return "1.2.0";
    }

    public static int getPlayInterfaceVersionCode() {
        return 12;
    }

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        SWPlayLoader.token = token;
    }

    public static String getUUID() {
        return uuid;
    }
}
