/*
 * Captures one battery-change broadcast as an immutable snapshot of status, level, scale, plug
 * source and health. An absent extra defaults to -1, or to 0 for the plug source. It also records
 * the elapsed-realtime clock at construction, so later snapshots can be timed against it.
 */
package unnamed;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;

public class BatteryStatus {
    public final long timestamp;
    public final int level;
    public final int scale;
    private final int status;
    private final int plugged;
    private final int health;

    public BatteryStatus(Intent intent) {
        status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        timestamp = SystemClock.elapsedRealtime();
    }

    public boolean isCharging() {
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public boolean isFull() {
        return status == BatteryManager.BATTERY_STATUS_FULL;
    }

    public float getLevelFraction() {
        // Float division: level 45 of scale 100 gives 0.45.
        return (float) level / scale;
    }
}
