package unnamed;

final class DelayedCheckTask implements Runnable {
    final TurboController owner;

    DelayedCheckTask(TurboController owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        int remainSeconds = TurboController.turboEngine.getRemaining(TurboConfig.getInstance().getTimeout(owner.networkType));
        if (remainSeconds > 0) {
            owner.handler.removeCallbacks(this);
            TurboController.scheduleRetry(owner, 3, 15000);
        }
    }
}
