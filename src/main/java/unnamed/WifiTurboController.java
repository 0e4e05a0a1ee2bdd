/*
 * Adds Wi-Fi and mobile turbo switching, a connectivity broadcast receiver and a proxy callback to
 * the turbo controller, as a singleton separate from the one TurboController.getInstance creates.
 * The receiver updates network state on every broadcast. On connected broadcasts that are not the
 * initial sticky one, it also schedules a one-shot restart a second later and reapplies the stored
 * turbo flags with the daily trigger enabled. It then disables the trigger, fires it once and
 * re-checks it. applyTurboState chooses between stopping, Wi-Fi mode and mobile mode.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.opera.android.utilities.DeviceInfoUtils;

import java.util.Timer;

import org.apache.http.HttpHost;

public class WifiTurboController extends TurboController {
    private static WifiTurboController instance2;

    final class NetworkReceiver extends BroadcastReceiver {
        WifiTurboController owner;

        @Override
        public final void onReceive(Context context, Intent intent) {
            owner.onNetworkChanged(context, intent, isInitialStickyBroadcast());

            if (!isInitialStickyBroadcast() && DeviceInfoUtils.isConnected(context)) {
                owner.scheduleRestart();
                NetworkDailyTrigger.getInstance().setDisabled(false);
                owner.applyTurboState(owner.wifiTurbo, owner.mobileTurbo);
                NetworkDailyTrigger.getInstance().setDisabled(true);

                NetworkDailyTrigger.getInstance().onTrigger();
                NetworkDailyTrigger.getInstance().checkAndStart();
            }
        }
    }

    private NetworkReceiver receiver = null;

    public interface ProxyCallback {
        void onProxySet(HttpHost host);

        public void onStop();
    }

    public interface ProxyCallbackWithCount extends ProxyCallback {
        void onProxyLoaded(HttpHost host, int count, String data);
    }

    ProxyCallback callback;

    Timer timer;

    private final StatusListener statusListener2 = new ProxyResultCallback(this);

    /**
     * A callback that also implements ProxyCallbackWithCount gets onProxyLoaded with a count of 1
     * and the session key, and nothing else. Any other callback gets onProxySet.
     */
    static void deliverProxy(WifiTurboController controller, HttpHost host) {
        ProxyCallback callback = controller.callback;
        if (callback instanceof ProxyCallbackWithCount) {
            ((ProxyCallbackWithCount) callback).onProxyLoaded(host, 1, controller.sessionKey);
            return;
        }
        callback.onProxySet(host);
    }

    /**
     * Reports reachability, the engine host through getLastError and the engine port through
     * getTurboCount.
     */
    static void reportStatus(WifiTurboController controller) {
        controller.statusListener.onStatus(controller.isAvailable(), controller.getLastError(),
                controller.getTurboCount());
    }

    /**
     * Drops the timer reference without cancelling it and always returns null.
     */
    static Timer clearTimer(WifiTurboController controller) {
        controller.timer = null;
        return null;
    }

    public static synchronized WifiTurboController getInstance3() {
        if (instance2 == null) {
            instance2 = new WifiTurboController();
        }
        return instance2;
    }

    private WifiTurboController() {
    }

    final void notifyStop() {
        callback.onStop();
    }

    /**
     * Runs only while data is allowed. Any earlier timer is cancelled, so at most one restart is
     * pending, and PeriodicTask runs once after 1000 ms.
     */
    private void scheduleRestart() {
        if (isDataAllowed()) {
            if (timer != null) {
                timer.cancel();
            }

            timer = new Timer();
            timer.schedule(new PeriodicTask(this), 1000L);
        }
    }

    /**
     * The flags are stored even before initialization. If both are off, turbo stops; otherwise
     * data is activated before the mode is chosen.
     */
    public synchronized void applyTurboState(boolean applyWifi, boolean applyMobile) {
        mobileTurbo = applyMobile;
        wifiTurbo = applyWifi;

        if (!initialized) {
            return;
        }

        if (!applyWifi && !applyMobile) {
            stopTurbo();
        } else {
            setDataActive(true);

            // Wi-Fi takes precedence when both are on: turbo is switched off, features are resent,
            // and the mobile branch is not reached.
            if (applyWifi) {
                setTurboOn(false);
                refreshStatus();
                return;
            }

            if (applyMobile) {
                setTurboOn(applyMobile);
                return;
            }
        }
    }

    public void setWifiTurbo(boolean turboState) {
        applyTurboState(wifiTurbo, turboState);
    }

    public void setMobileTurbo(boolean turboState) {
        applyTurboState(turboState, mobileTurbo);
    }

    /**
     * The callback is notified before the engine shuts down. A callback must be set, since
     * notifyStop calls it directly.
     */
    public void stopTurbo() {
        notifyStop();
        setDataActive(false);
    }
}
