/*
 * Timer task for a WifiTurboController that clears the owner's timer and then reports its status,
 * in that order.
 */
package unnamed;

import java.util.TimerTask;

final class PeriodicTask extends TimerTask {
    final WifiTurboController owner;

    PeriodicTask(WifiTurboController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        WifiTurboController.clearTimer(owner);
        WifiTurboController.reportStatus(owner);
    }
}
