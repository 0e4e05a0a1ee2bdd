package unnamed;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs on the StatsManager handler and flushes each sender in list order. With force set it first
 * resets each sender's failure count, which resetBackoff skips for a request in flight.
 */
final class FlushRunnable implements Runnable {
    final boolean force;
    final ArrayList senders;
    final StatsManager owner;

    FlushRunnable(StatsManager owner, ArrayList senders, boolean force) {
        this.owner = owner;
        this.senders = senders;
        this.force = force;
    }

    @Override
    public final void run() {
        Iterator sendersIt = senders.iterator();

        while (sendersIt.hasNext()) {
            PingRequest sender = (PingRequest) sendersIt.next();
            if (force) {
                sender.resetBackoff();
            }

            sender.flush();
        }

    }
}
