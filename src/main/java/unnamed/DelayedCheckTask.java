/*
 * Queries the remote service using the configured timeout for the owner's network type. A positive
 * answer removes pending posts of this task and calls handleResult with 3 and 15000.
 */
package unnamed;

final class DelayedCheckTask implements Runnable {
    final TurboController owner;

    DelayedCheckTask(TurboController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        int remainSeconds = TurboController.turboEngine.queryRemoteInt(TurboConfig.getInstance().getTimeout(owner.networkType));
        if (remainSeconds > 0) {
            owner.handler.removeCallbacks(this);
            TurboController.handleResult(owner, 3, 15000);
        }
    }
}
