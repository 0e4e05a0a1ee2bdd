/*
 * Keeps a cached NetworkInfo for the active network and notifies registered listeners when a
 * connectivity broadcast arrives. The receiver refreshes the cache only if the singleton already
 * exists. Each listener is wrapped in a HandlerListenerAdapter, whose dispatch ends in
 * onNetworkChanged with the cached info. The singleton is created lazily from any Context and
 * keeps only the application context.
 */
package com.opera.android.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityMonitor {

    private static ConnectivityMonitor instance;
    private final Context appContext;
    private final NetworkChangedListeners listeners =
            new NetworkChangedListeners();
    /**
     * volatile because it is replaced on each refresh and read without locking by the getters and
     * the adapters.
     */
    private volatile NetworkInfo networkInfo;

    private ConnectivityMonitor(Context context) {
        appContext = context.getApplicationContext();
        networkInfo = DeviceInfoUtils.getActiveNetworkInfo2(appContext);
    }

    /**
     * Only the first call's context is used; later calls return the same object whatever context
     * they pass.
     */
    public static synchronized ConnectivityMonitor getInstance(Context context) {
        if (instance == null) instance = new ConnectivityMonitor(context);
        return instance;
    }

    private static synchronized boolean hasInstance() {
        return instance != null;
    }

    public NetworkInfo getNetworkInfo() {
        return networkInfo;
    }

    public void addListener(ListenerNetworkChanged listener) {
        listeners.add(listener);
    }

    /**
     * Returns -1 when there is no info or the network is not connected; otherwise returns the
     * ConnectivityManager type constant.
     */
    public static int getNetworkType(NetworkInfo info) {
        return info != null && info.isConnected() ? info.getType() : -1;
    }

    public int getCurrentNetworkType() {
        return getNetworkType(networkInfo);
    }

    public void removeListener(ListenerNetworkChanged listener) {
        listeners.remove(listener);
    }

    /**
     * The cache is replaced before notifying, so listeners that read getNetworkInfo see the new
     * value.
     */
    private void updateNetworkInfo() {
        networkInfo = DeviceInfoUtils.getActiveNetworkInfo2(appContext);
        listeners.notifyChanged();
    }

    public static class ChangeReceiver extends ReceiverManager.Receiver {

        private IntentFilter intentFilter;

        public ChangeReceiver() {
            intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        @Override
        public void handleIntent(Context context, Intent intent) {
            // Broadcasts that arrive before anyone has created the monitor are ignored instead of
            // creating it from here.
            if (hasInstance()) {
                ConnectivityMonitor instance = getInstance(context);
                instance.updateNetworkInfo();
            }
        }

        @Override
        protected IntentFilter createIntentFilter() {
            return intentFilter;
        }
    }

    public interface ListenerNetworkChanged {
        public void onNetworkChanged(NetworkInfo ni);
    }

    class NetworkChangedListeners {
        private final List<ListenerNetworkChangedAdapter>            adapters = new ArrayList<>();

        private NetworkChangedListeners() {}

        public synchronized void add(ListenerNetworkChanged listener) {
            adapters.add(new ListenerNetworkChangedAdapter(listener));
        }

        /**
         * Matches by identity and removes only the first adapter for that listener, after calling
         * cancel on it. If the same listener was added twice, one remove leaves the other in
         * place. Returns false when the listener is not found.
         */
        public synchronized boolean remove(ListenerNetworkChanged listener) {
            for (int i = 0; i < adapters.size(); ++i) {
                ListenerNetworkChangedAdapter o = adapters.get(i);
                if (o.listener == listener) {
                    o.cancel();
                    adapters.remove(i);
                    return true;
                }
            }
            return false;
        }

        /**
         * Dispatches while holding the list lock, so add and remove wait until every adapter has
         * been dispatched.
         */
        public synchronized void notifyChanged() {
            for (ListenerNetworkChangedAdapter adapter : adapters)
                adapter.dispatch();
        }
    }

    class ListenerNetworkChangedAdapter extends HandlerListenerAdapter {
        private final ListenerNetworkChanged listener;

        public ListenerNetworkChangedAdapter(ListenerNetworkChanged listener) {
            this.listener = listener;
        }

        @Override
        protected void onDispatch() {
            // Reads the cache at dispatch time, not the value from the moment the change was
            // noticed.
            listener.onNetworkChanged(getNetworkInfo());
        }
    }
}
