/*
 * Statistics event plugin recording a plugin type and a download or launch action as numeric
 * codes; typeFromUrl maps a plugin's action URL to its type.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;
    private PluginType type;
    private PluginEventAction action;

    /**
     * These are public non-final statics that typeFromUrl reads at call time, so reassigning one
     * changes which URLs match.
     */
    public static String barcodeUrl = "action://barcode";
    public static String sharerUrl = "action://sharer";
    public static String readerUrl = "action://reader";
    public static String ezineUrl = "action://ezine";

    public enum PluginType {
        TYPE_UNKNOWN (0),
        TYPE_SCAN (1),
        TYPE_SHARER (2),
        TYPE_READER (3),
        TYPE_EZINE (4);

        int value;
        private PluginType(int value) {
            this.value = value;
        }
    }

    /**
     * Codes 1 to 4 cover the download request, server error, cancel and success, and 5 marks a
     * launch.
     */
    public enum PluginEventAction {
        ACTION_DOWNLOAD_REQUEST (1),
        ACTION_DOWNLOAD_SERVER_ERROR (2),
        ACTION_DOWNLOAD_CANCELED (3),
        ACTION_DOWNLOAD_SUCCESS (4),
        ACTION_LAUNCH (5);

        int value;
        private PluginEventAction(int value) {
            this.value = value;
        }
    }

    public static PluginType typeFromUrl(String url) {
        if (barcodeUrl.equalsIgnoreCase(url)) {
            return PluginType.TYPE_SCAN;
        } else if (sharerUrl.equalsIgnoreCase(url)) {
            return PluginType.TYPE_SHARER;
        } else if (readerUrl.equalsIgnoreCase(url)) {
            return PluginType.TYPE_READER;
        } else if (ezineUrl.equalsIgnoreCase(url)) {
            return PluginType.TYPE_EZINE;
        } else {
            return PluginType.TYPE_UNKNOWN;
        }
    }

    public PluginEvent(PluginType type, PluginEventAction action) {
        super("plugin");
        this.type = type;
        this.action = action;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("type", this.type.value);
            obj.put("action", this.action.value);
            return obj;
        } catch (JSONException e) {}

        // Null when a put throws JSONException.
        return null;
    }
}
