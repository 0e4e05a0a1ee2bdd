/*
 * Holds one foreground activity period as a "foreground_active_time" stats event and writes it as
 * "duration" and "start_time" beside the base id and time fields. The constructor takes the
 * duration first, then the start; BrowseDurationTracker passes seconds and epoch milliseconds.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Title: 活跃时长
 * start_time：活跃开始时间戳
 * duration：持续时间s
 *
 * </pre>
 */
public class ForegroundActiveTimeEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private long startTime;
    private long duration;

    public ForegroundActiveTimeEvent(long duration, long startTime) {
        super("foreground_active_time");

        this.duration = duration;
        this.startTime = startTime;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            rawEvent.put("duration", duration);
            rawEvent.put("start_time", startTime);
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }
}
