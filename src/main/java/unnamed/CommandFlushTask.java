/*
 * TurboController2.connect posts this task, and running it calls the daily network trigger's
 * checkAndStart.
 */
package unnamed;

final class CommandFlushTask implements Runnable {
    final TurboController2 controller;

    CommandFlushTask(TurboController2 controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        NetworkDailyTrigger.getInstance().checkAndStart();
    }

}
