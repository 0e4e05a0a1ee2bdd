/*
 * Handles a status report for a WifiTurboController. When the report is ready and data use is
 * allowed, it delivers host and port as a proxy; otherwise it tells the owner to stop.
 */
package unnamed;

import org.apache.http.HttpHost;

final class ProxyResultCallback implements TurboController.StatusListener {
    final WifiTurboController owner;

    ProxyResultCallback(WifiTurboController owner) {
        this.owner = owner;
    }

    @Override
    public final void onStatus(boolean ready, String host, int port) {
        if (ready && owner.isDataAllowed()) {
            WifiTurboController.deliverProxy(owner, new HttpHost(host, port));
        } else {
            owner.notifyStop();
        }
    }
}
