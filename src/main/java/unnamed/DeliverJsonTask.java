/*
 * When run, passes one JSON object to the tracker's addJson; it is skipped if no tracker exists
 * yet.
 */
package unnamed;

import org.json.JSONObject;

final class DeliverJsonTask implements Runnable {

    final JSONObject data;

    DeliverJsonTask(JSONObject data) {
        this.data = data;
    }

    @Override
    public final void run() {
        if (StatisticsSdk.tracker != null) {
            StatisticsSdk.tracker.addJson(this.data);
        }
    }
}
