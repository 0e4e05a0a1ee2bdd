package unnamed;

import java.util.TimerTask;

/**
 * Timer task that, on each run, posts a forced flush of the manager's senders list.
 */
final class FlushTask extends TimerTask {

    final StatsManager owner;

    FlushTask(StatsManager owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        StatsManager.dispatchAndReset(this.owner, this.owner.senders);
    }
}
