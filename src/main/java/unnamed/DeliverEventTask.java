/*
 * When run, forwards one key, value and flag to the statistics tracker's setParam. It does nothing
 * if no tracker exists at that moment, so the event is dropped.
 */
package unnamed;

final class DeliverEventTask implements Runnable {
    final String key;
    final Object value;
    final boolean flag;

    DeliverEventTask(String key, Object value, boolean flag) {
        this.key = key;
        this.value = value;
        this.flag = flag;
    }

    @Override
    public final void run() {
        if (StatisticsSdk.tracker != null) {
            StatisticsSdk.tracker.setParam(key, value, flag);
        }
    }
}
