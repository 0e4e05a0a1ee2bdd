/*
 * When run, detaches the tracker from the network monitor, flushes it and then releases it; it
 * does nothing when there is no tracker.
 */
package unnamed;

final class FlushTask2 implements Runnable {
    FlushTask2() {
    }

    @Override
    public final void run() {
        if (StatisticsSdk.tracker != null) {
            NetworkMonitor.getInstance(StatisticsSdk.appContext).removeListener(StatisticsSdk.tracker);
            StatisticsSdk.tracker.flush();
            StatisticsSdk.releaseTracker();
        }
    }
}
