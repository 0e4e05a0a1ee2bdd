/*
 * Parses the push server's JSON reply into a config holding the next ping delay, image URL prefix,
 * strategy name, deleted ids and in-app messages. Only parse builds one, and it yields null for a
 * null string, malformed JSON, or a version other than 3.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Message configuration model. When wired in a correct format and parsed, an instance of it will be
 * created by calling {@link PushConfig#parse(String)}.
 *
 * The config contains all messages pushed from server.
 */
public class PushConfig {

    private int nextPingSeconds;

    private String imagePrefix;

    private String strategy;

    private List<String> deletedIds;

    private List<InAppMessage> messages;

    public static PushConfig parse(String jsonString) {
        if (jsonString == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonString);
            // A missing version reads as -1, so it is rejected like any other version.
            if (json.optInt("version", -1) == 3) {
                return fromJson(json);
            }

        } catch (JSONException Ignored) {
        }
        return null;
    }

    private static PushConfig fromJson(JSONObject json) {
        PushConfig config = new PushConfig();
        // Absent fields fall back to a 300-second ping and an empty prefix and strategy.
        config.nextPingSeconds = json.optInt("next_ping", 300);
        config.imagePrefix = json.optString("image_prefix", "");
        config.strategy = json.optString("strategy", "");
        config.deletedIds = new ArrayList<>();
        JSONArray deleted = json.optJSONArray("deleted");
        if (deleted != null) {
            for (int i = 0; i < deleted.length(); i++) {
                try {
                    // An entry that throws is logged and skipped, keeping the rest of the list.
                    config.deletedIds.add(deleted.getString(i));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        config.messages = InAppMessage.listFromJson(
                json.optJSONArray("list")
        );
        return config;
    }

    int getNextPingSeconds() {
        return nextPingSeconds;
    }

    String getImagePrefix() {
        return imagePrefix;
    }

    String getStrategy() {
        return strategy;
    }

    List<InAppMessage> getMessages() {
        return messages;
    }

}
