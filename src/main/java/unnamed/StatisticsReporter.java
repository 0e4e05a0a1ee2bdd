package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.opera.android.utilities.CommandLine;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Counts the push service's tag checks: tried (T), answered (R) and taken (S), as MessageTagChecker
 * records them. The counts are kept until PushService uploads them to the push server; a failed
 * upload keeps them for the next run.
 */
public class StatisticsReporter {
    private static final String PREFS = "push_statistics";
    private static final String[] KEYS = { "t", "r", "s" };
    private static final StatisticsReporter instance = new StatisticsReporter();

    private Context context;

    public static StatisticsReporter getInstance() {
        return instance;
    }

    public void setContext(Context context) {
        this.context = context.getApplicationContext();
    }

    public void recordEventT() {
        add("t");
    }

    public void recordEventR() {
        add("r");
    }

    public void recordEventS() {
        add("s");
    }

    private synchronized void add(String key) {
        if (context != null) {
            SharedPreferences prefs = prefs();
            prefs.edit().putInt(key, prefs.getInt(key, 0) + 1).apply();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Posts the pending counts and, once that is done, runs onDone on the main thread.
     */
    public void uploadPendingReports(final Runnable onDone) {
        final JSONObject report = takeReport();
        if (report == null) {
            onDone.run();
            return;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!post(report)) {
                    restore(report);
                }
                main.post(onDone);
            }
        }).start();
    }

    private synchronized JSONObject takeReport() {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = prefs();
        JSONObject report = new JSONObject();
        boolean any = false;
        try {
            for (String key : KEYS) {
                int count = prefs.getInt(key, 0);
                report.put(key, count);
                any |= count > 0;
            }
        } catch (Exception e) {
            return null;
        }
        if (!any) {
            return null;
        }
        prefs.edit().clear().apply();
        return report;
    }

    private synchronized void restore(JSONObject report) {
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        for (String key : KEYS) {
            editor.putInt(key, prefs.getInt(key, 0) + report.optInt(key));
        }
        editor.apply();
    }

    private boolean post(JSONObject report) {
        HttpURLConnection conn = null;
        try {
            String url = CommandLine.getInstance().getString("push-server-url",
                    "http://message.bj.browser.example") + "/stat";
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(report.toString().getBytes("UTF-8"));
            out.close();
            int code = conn.getResponseCode();
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
