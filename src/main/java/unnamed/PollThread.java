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
                TurboService.disconnectService(binder.service, false, true);
            } else if (binder.service.consumeRefresh()) {
                if (binder.service.consumeNetworkChanged()) {
                    TurboService.disconnectService(binder.service, true, false);
                }
                TurboService.sendControl(binder.service, TurboService.connectService(binder.service));
            }
            if (TurboService.pollService(binder.service) < 0) {
                break;
            }
        }
        TurboService.shutdownService(binder.service);
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
