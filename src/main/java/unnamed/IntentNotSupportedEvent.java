/*
 * Packages an "intent_not_supported" stats event with four caller-supplied strings: the
 * unsupported action plus the Android version, device model and manufacturer. toJson adds them
 * under "action", "android_version", "device_model" and "manufacturer" on top of the base id and
 * time fields. Values are taken as given; a null value leaves its key out because org.json's put
 * removes a key set to null. A JSONException makes toJson return null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Record a message indicating an intent is NOT supported.
 *
 * <pre>
 * action:       未实现的API功能 (action)
 * android_version OS(androidOS)
 * device_model    机型(phoneType)
 * manufacturer    厂商(deviceVendor)
 * </pre>
 */
public class IntentNotSupportedEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private final String action;
    private final String androidVersion;
    private final String deviceModel;
    private final String manufacturer;

    public IntentNotSupportedEvent(String action, String androidVersion, String deviceModel, String manufacturer) {
        super("intent_not_supported");
        this.action = action;
        this.androidVersion = androidVersion;
        this.deviceModel = deviceModel;
        this.manufacturer = manufacturer;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            rawEvent.put("action", action);
            rawEvent.put("android_version", androidVersion);
            rawEvent.put("device_model", deviceModel);
            rawEvent.put("manufacturer", manufacturer);
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }
}
