/*
 * Keeps the user-facing turbo settings and network state and forwards them to a shared static
 * engine. Setters store their value first and, until initialized is true, return without touching
 * the engine, so early settings are only recorded. Once initialized, data activity drives connect
 * or shutdown, and network changes reset the engine, marking it closing when the network identity
 * changes. Status queries read the engine directly. Subclasses use the protected flags and final
 * helpers to apply Wi-Fi and mobile turbo choices.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;

import com.opera.android.utilities.DeviceInfoUtils;

public class TurboController {
    private static final String[] PERMISSIONS =
            { "android.permission.READ_PHONE_STATE" };

    public interface ConfigListener {
    }

    public interface StateListener {
    }

    public interface StatusListener {
        void onStatus(boolean connected, String failedUrl, int errorCode);
    }

    Context context;
    /**
     * Static, so it is shared by every controller instance, including subclass instances.
     */
    static TurboController2 turboEngine;

    private static TurboController instance;

    protected StatusListener statusListener;
    protected boolean wifiTurbo = false;
    protected boolean mobileTurbo = false;
    private StateListener stateListener = null;
    private ConfigListener configListener = null;

    protected int mode;
    protected String sessionKey;

    protected boolean initialized = false;

    // to record network changes
    private int lastNetworkType;
    /**
     * Network identity is the pair of type and extra info, and a change in either counts as a new
     * network.
     */
    private String lastExtraInfo;

    private volatile boolean dataActive = false;

    DeviceInfoUtils.ConnectionType networkType;

    Handler handler;
    /**
     * handleResult removes any pending runs of this task from handler.
     */
    final Runnable timeoutTask = new DelayedCheckTask(this);

    private volatile boolean running = false;

    private Object lock = new Object();

    /**
     * The default MEDIUM gives getImageLevelValue a value of 3.
     */
    private ImageLoadMode imageLevel = ImageLoadMode.MEDIUM;

    private boolean paused = false;

    public static synchronized TurboController getInstance() {
        if (instance == null) {
            instance = new TurboController();
        }
        return instance;
    }

    // Cancels the pending timeout task when the engine is reachable.
    static void handleResult(TurboController controller, int code, int value) {
        if (controller.isAvailable()) {
            controller.handler.removeCallbacks(controller.timeoutTask);
            // The engine is asked to schedule a reconnect with the given code and value. When the
            // engine is unreachable, nothing happens at all.
            turboEngine.scheduleReconnect(code, value, true);
        }
    }

    public void setMode(int aMode) {
        mode = aMode;
    }

    /**
     * The engine state is reset on every call once initialized, whether the device is connected or
     * not.
     */
    public void onNetworkChanged(Context context, Intent intent, boolean initial) {
        if (!initialized) {
            return;
        }
        turboEngine.resetState();

        if (DeviceInfoUtils.isConnected(context)) {
            NetworkInfo info = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            String extraInfo;

            // Extra info is taken only from an available mobile network. Any other case, or a
            // mobile network with no extra info, records "WIFI".
            if ((info != null) && (info.isAvailable()) && (info.getType() == ConnectivityManager.TYPE_MOBILE)) {
                extraInfo = info.getExtraInfo();
            } else {
                extraInfo = null;
            }

            if (extraInfo == null) {
                extraInfo = "WIFI";
            }

            int type = DeviceInfoUtils.getNetworkType(this.context);
            if ((type != lastNetworkType) || (!extraInfo.equals(lastExtraInfo))) {
                lastNetworkType = type;
                lastExtraInfo = extraInfo;

                // On the initial sticky broadcast, the new identity is recorded without marking
                // the engine closing.
                if (!initial) {
                    turboEngine.markClosing();
                }
            }

            // A config update check runs on every connected event, whether or not the network
            // changed.
            ConfigManager.getInstance().checkUpdate(context);
        } else {
            // These are reset so the next connection is compared against -1 and an empty string
            // rather than the last connected network.
            lastNetworkType = -1;
            lastExtraInfo = "";
        }
    }

    public void setImageLevel(ImageLoadMode level) {
        imageLevel = level;
        if (!initialized) {
            return;
        }
        turboEngine.sendImagesSetting();
    }

    protected TurboController() {
    }

    private boolean turboOn = false;

    /**
     * Turning turbo on resends all settings first. The local ad-block state is sent whether turbo
     * is on or off.
     */
    protected final void setTurboOn(boolean turboOnSetting) {
        turboOn = turboOnSetting;

        if (!initialized) {
            return;
        }

        if (turboOnSetting) {
            turboEngine.sendAllSettings();
        }
        turboEngine.sendLocalAdb();
    }

    public void disableCompression() {
        CompressionManager.setEnabled(false);
    }

    /**
     * Activating connects only when isDataAllowed holds, while deactivating always shuts the
     * engine down. The daily trigger check follows either branch, but only after initialization.
     */
    public void setDataActive(boolean active) {
        dataActive = active;

        if (!initialized) {
            return;
        }

        if (active) {
            if (isDataAllowed()) {
                turboEngine.connect();
            }
        } else {
            turboEngine.shutdown();
        }

        NetworkDailyTrigger.getInstance().checkAndStart();
    }

    public void enableCompression() {
        CompressionManager.setEnabled(true);

        if (initialized) {
            NetworkDailyTrigger.getInstance().checkAndStart();
        }
    }

    protected final boolean isTurboOn() {
        return turboOn;
    }

    public String getSsid() {
        return ssid;
    }

    public String getBssid() {
        return bssid;
    }

    private String ssid = "";
    private String bssid = "";

    public boolean isAvailable() {
        return turboEngine.isReachable();
    }

    public String getLastError() {
        return turboEngine.getHost();
    }

    public int getTurboCount() {
        return turboEngine.getPort();
    }

    protected final void refreshStatus() {
        if (!initialized) {
            return;
        }
        turboEngine.resendFeatures();
    }

    public void startTurbo() {
        if (!initialized) {
            return;
        }
        turboEngine.clearCookiesAndCache();
    }


    final int getImageLevelValue() {
        return imageLevel.value;
    }

    protected final boolean isMobileTurbo() {
        return mobileTurbo;
    }

    public boolean isDataActive() {
        return dataActive;
    }

    /**
     * Data is allowed only when it is marked active, the config does not disable turbo, and the
     * device is connected.
     */
    final boolean isDataAllowed() {
        return dataActive && !TurboConfig.getInstance().isDisableTurbo() && DeviceInfoUtils.isConnected(this.context);
    }
}
