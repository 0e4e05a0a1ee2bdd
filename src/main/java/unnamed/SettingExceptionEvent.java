/*
 * Statistics event setting_exception that records one named setting problem by its string key
 * under "name".
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingExceptionEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private String name;

    /**
     * STATS_FIRSTLAUNCH is reported as stats_first_launch; only the string, not the constant name,
     * reaches the JSON.
     */
    public enum SettingExceptionName {
        NOTIF_BAR_TOGGLE ("notif_bar_toggle"),
        SCREENLOCK_NOTIF_TOGGLE ("screenlock_notif_toggle"),
        STATS_FIRSTLAUNCH("stats_first_launch");

        String mValue;
        private SettingExceptionName(String value) {
            mValue = value;
        }

        String value() {
            return mValue;
        }
    }

    public SettingExceptionEvent(SettingExceptionName sen) {
        super("setting_exception");
        this.name = sen.value();
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("name", this.name);
            return obj;
        } catch (JSONException e) {}

        // Null when a put throws JSONException.
        return null;
    }
}
