package unnamed;

/**
 * Runs on the SDK's worker thread and sends what the tracker holds, as its timer does.
 */
final class WorkerTask implements Runnable {
    @Override
    public void run() {
        StatsManager tracker = StatisticsSdk.tracker;
        if (tracker != null) {
            StatsManager.dispatchAndReset(tracker, tracker.senders);
        }
    }
}
