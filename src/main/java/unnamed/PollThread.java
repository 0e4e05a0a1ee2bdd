/*
 * Service-side loop that keeps running only while it is still the service's current thread. Each
 * pass first handles a pending timeout flag, or else a refresh with an optional network-change
 * disconnect, and then polls. A negative poll result, or replacement by another thread, ends the
 * loop, shuts Turbo down and kills the current process.
 */
package unnamed;

import com.opera.android.turbo.TurboService;

final class PollThread extends Thread {
    final TurboServiceBinder binder;

    PollThread(TurboServiceBinder binder, String name) {
        super(name);
        this.binder = binder;
    }

    @Override
    public final void run() {
        while (this == TurboService.getThread(binder.service)) {
            if (binder.service.consumeTimeoutFlag()) {
                TurboService.disconnectTurbo(binder.service, false, true);
            } else if (binder.service.consumeRefresh()) {
                if (binder.service.consumeNetworkChanged()) {
                    TurboService.disconnectTurbo(binder.service, true, false);
                }
                TurboService.sendState(binder.service, TurboService.connectTurbo(binder.service));
            }
            if (TurboService.pollTurbo(binder.service) < 0) {
                break;
            }
        }
        TurboService.shutdownTurbo(binder.service);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
