package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.statistics.DrarinoStatsReporter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Counts the push service's message checks: tried (T), replied (R) and successful (S). The
 * counts are kept until uploadPendingReports hands them to the statistics reporter.
 */
public class StatisticsReporter {
    private static final String PREFS_NAME = "pushsdk_stats";
    private static final StatisticsReporter instance = new StatisticsReporter();

    private Context context;

    public static StatisticsReporter getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void recordEventT() {
        increment("t");
    }

    public void recordEventR() {
        increment("r");
    }

    public void recordEventS() {
        increment("s");
    }

    public void uploadPendingReports(Runnable complete) {
        if (context != null) {
            SharedPreferences prefs = prefs();
            int t = prefs.getInt("t", 0);
            int r = prefs.getInt("r", 0);
            int s = prefs.getInt("s", 0);
            if (t + r + s > 0) {
                DrarinoStatsReporter.logEvent(new PushCheckEvent(t, r, s));
                prefs.edit().clear().apply();
            }
        }
        complete.run();
    }

    private synchronized void increment(String key) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = prefs();
        prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static class PushCheckEvent extends StatsEvent {
        private static final long serialVersionUID = 1L;
        private final int tried;
        private final int replied;
        private final int succeeded;

        PushCheckEvent(int tried, int replied, int succeeded) {
            super("push_check");
            this.tried = tried;
            this.replied = replied;
            this.succeeded = succeeded;
        }

        @Override
        public JSONObject toJson() {
            try {
                JSONObject obj = super.toJson();
                obj.put("t", tried);
                obj.put("r", replied);
                obj.put("s", succeeded);
                return obj;
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
