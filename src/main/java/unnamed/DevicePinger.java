package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.opera.android.EventDispatcher;
import com.opera.android.statistic.RequestPingEvent;
import com.opera.android.utilities.TimeSpan;

/**
 * The daily statistics ping of the device. start is called as the main activity starts;
 * sendIfDue, on start-up and whenever the network connects, asks the statistics pinger for one
 * ping a day (a RequestPingEvent) and stores the time it asked.
 */
public class DevicePinger {
    private static final String PREFS_NAME = "device_pinger";
    private static final String LAST_PING_KEY = "last_ping_time";

    private static final DevicePinger instance = new DevicePinger();

    private Context context;

    private DevicePinger() {
    }

    public static DevicePinger getInstance() {
        return instance;
    }

    public void start(Context context) {
        this.context = context.getApplicationContext();
        sendIfDue();
    }

    /**
     * Does nothing before start, or when a ping was already asked for today.
     */
    public void sendIfDue() {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (TimeSpan.isToday(prefs.getLong(LAST_PING_KEY, 0))) {
            return;
        }
        prefs.edit().putLong(LAST_PING_KEY, System.currentTimeMillis()).apply();
        EventDispatcher.post(new RequestPingEvent());
    }
}
