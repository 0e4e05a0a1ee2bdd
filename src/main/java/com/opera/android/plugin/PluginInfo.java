/*
 * Holds one plugin record read from JSON, with snake_case keys mapped to fields. fromJson skips
 * any key that is missing or JSON null, leaving its field at the Java default. It returns null
 * when a present value has the wrong type. toJson writes the reverse mapping, omitting null
 * strings and a non-positive file size but always writing both booleans. A record therefore keeps
 * the fields that have no getter, such as version, icon and fileSize, through a fromJson and
 * toJson round trip.
 */
package com.opera.android.plugin;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInfo {

    private String packageName;
    private String zhName;
    private String url;
    private String version;
    private String shortDescription;
    private String description;
    private String icon;
    private int fileSize;
    private boolean silentDownload;
    private boolean hidden;
    private String entryText;
    private String entryUrl;
    private String updatedAt;

    /**
     * object must be non-null; the assert only checks this when assertions are enabled. isNull is
     * true for both a missing key and an explicit JSON null, so either one leaves the default. For
     * example, {"file_size":"big"} makes getInt throw, and the whole result becomes null.
     */
    public static PluginInfo fromJson(JSONObject object) {
        PluginInfo info = new PluginInfo();
        assert object != null;

        try {
            if (!object.isNull("package_name")) {
                info.packageName = object.getString("package_name");
            }

            if (!object.isNull("zh_name")) {
                info.zhName = object.getString("zh_name");
            }

            if (!object.isNull("url")) {
                info.url = object.getString("url");
            }

            if (!object.isNull("version")) {
                info.version = object.getString("version");
            }

            if (!object.isNull("short_description")) {
                info.shortDescription = object.getString("short_description");
            }

            if (!object.isNull("description")) {
                info.description = object.getString("description");
            }

            if (!object.isNull("icon")) {
                info.icon = object.getString("icon");
            }

            if (!object.isNull("file_size")) {
                info.fileSize = object.getInt("file_size");
            }

            if (!object.isNull("silent_download")) {
                info.silentDownload = object.getBoolean("silent_download");
            }

            if (!object.isNull("hidden")) {
                info.hidden = object.getBoolean("hidden");
            }

            if(!object.isNull("entry_text")) {
                info.entryText = object.getString("entry_text");
            }

            if(!object.isNull("entry_url")) {
                info.entryUrl = object.getString("entry_url");
            }

            if(!object.isNull("updated_at")) {
                info.updatedAt = object.getString("updated_at");
            }
        } catch (JSONException e) {
            // A partly filled record is discarded rather than returned.
            info = null;
        }

        return info;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getUrl() {
        return url;
    }

    public String getZhName() {
        return zhName;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getDescription() {
        return description;
    }

    public String getEntryText() {
        return entryText;
    }

    public String getEntryUrl() {
        return entryUrl;
    }

    public boolean isSilentDownload() {
        return silentDownload;
    }

    public boolean isHidden() {
        return hidden;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            if(packageName != null)
                object.put("package_name", packageName);
            if(zhName != null)
                object.put("zh_name", zhName);
            if(url != null)
                object.put("url", url);
            if(version != null)
                object.put("version", version);
            if(shortDescription != null)
                object.put("short_description", shortDescription);
            if(description != null)
                object.put("description", description);
            if(this.icon != null)
                object.put("icon", icon);
            // A size of 0 is omitted. fromJson then leaves fileSize at 0, so the value survives a
            // round trip.
            if(fileSize > 0)
                object.put("file_size", fileSize);
            // Both flags are always written, so a record read back has explicit false values
            // rather than defaults.
            object.put("silent_download", silentDownload);
            object.put("hidden", hidden);
            if(entryText != null)
                object.put("entry_text", entryText);
            if(entryUrl != null)
                object.put("entry_url", entryUrl);
            if(updatedAt != null)
                object.put("updated_at", updatedAt);
        } catch (JSONException e) {
            // On failure the caller gets null instead of a partly built object.
            object = null;
        }

        return object;
    }
}
