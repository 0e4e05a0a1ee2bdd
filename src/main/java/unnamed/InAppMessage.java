/*
 * Parses in-app message records from JSON and writes them back. fromJson rejects a record that
 * lacks an id, lacks a valid event window or has an out-of-range show target. listFromJson walks
 * an array and keeps only the records fromJson accepts. toJson writes the same keys, with the
 * event window nested and the display mode as its ordinal, so its output has the shape fromJson
 * reads. EventWindow holds two long bounds that travel as decimal strings.
 */
package unnamed;

import com.opera.android.messages.MessagesManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppMessage {

    private String id;

    private String type;

    private String layout;

    private String title;

    private String text;

    private String imagePath;

    private String url;

    private MessagesManager.DisplayMode showTarget;

    private EventWindow event;

    private InAppMessage() {
    }

    /**
     * Returns null rather than throwing when id or event is missing or show_target is out of
     * range. Other text fields fall back to defaults, layout "tiny" and empty strings for the
     * rest, while type may stay null.
     */
    public static InAppMessage fromJson(JSONObject json) {
        InAppMessage message = new InAppMessage();
        message.id = json.optString("id", null);
        if (message.id == null) {
            return null;
        }

        message.event = EventWindow.fromJson(json.optJSONObject("event"));
        if (message.event == null) {
            return null;
        }

        message.type = json.optString("type", null);
        message.layout = json.optString("layout", "tiny");
        message.title = json.optString("title", "");
        message.text = json.optString("text", "");
        message.imagePath = json.optString("image_path", "");
        message.url = json.optString("url", "");
        // A missing show_target falls back to the NO_DISPLAY ordinal. An index such as 7, when
        // fewer modes exist, rejects the whole message rather than clamping.
        int displayMode = json.optInt("show_target", MessagesManager.DisplayMode.NO_DISPLAY.ordinal());
        MessagesManager.DisplayMode[] displayModes = MessagesManager.DisplayMode.values();
        if (displayMode < 0 || displayMode >= displayModes.length) {
            return null;
        }
        message.showTarget = displayModes[displayMode];
        return message;
    }

    /**
     * Never returns null: a null array gives an empty list. Non-object or rejected entries are
     * skipped, so a 3-entry array with one bad entry yields 2 messages.
     */
    public static List<InAppMessage> listFromJson(JSONArray json) {
        List<InAppMessage> list = new ArrayList<InAppMessage>();

        if (json != null) {
            for (int i = 0; i < json.length(); i ++) {
                JSONObject entry = json.optJSONObject(i);
                InAppMessage message = entry != null ? fromJson(entry) : null;
                if (message != null) {
                    list.add(message);
                }
            }
        }

        return list;
    }

    /**
     * Returns null only if building the object throws a JSONException. The private constructor
     * means every instance comes from fromJson, which never leaves event null, so
     * getEvent().toJson() has a window to write.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("type", type);
            json.put("layout", layout);
            json.put("title", title);
            json.put("text", text);
            json.put("image_path", imagePath);
            json.put("url", url);
            json.put("event", getEvent().toJson());
            json.put("show_target", showTarget.ordinal());
            return json;
        } catch (JSONException e) {
            // should not happen
        }
        return null;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLayout() {
        return layout;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getUrl() {
        return url;
    }

    public MessagesManager.DisplayMode getShowTarget() {
        return showTarget;
    }

    public EventWindow getEvent() {
        return event;
    }

    public static class EventWindow {

        private long after;

        private long before;

        private EventWindow() {
        }

        /**
         * Both bounds are read as strings and then parsed. A missing key gives an empty string,
         * which fails parsing, so both keys must be present and numeric or the whole window is
         * null.
         */
        public static EventWindow fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }

            EventWindow window = new EventWindow();
            try {
                // string values
                window.after = Long.parseLong(json.optString("after"));
                window.before = Long.parseLong(json.optString("before"));
            } catch (NumberFormatException e) {
                return null;
            }

            return window;
        }

        /**
         * Writes the bounds back as decimal strings, the same form fromJson parses.
         */
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put("before", String.valueOf(before));
                json.put("after", String.valueOf(after));
                return json;
            } catch (JSONException e) {
                // should not happen
            }
            return null;
        }

        public long getAfter() {
            return after;
        }

        public long getBefore() {
            return before;
        }
    }
}
