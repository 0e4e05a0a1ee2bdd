package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What the update server offers: an app package, a full core library and a core diff, each a
 * {@link Part}, with the release notes and how long to wait before asking again.
 *
 * The server answers in JSON: {"interval": seconds, "releaseNotes": "...", "autoDownload": bool,
 * "combinedUrl": "...", "combinedSize": n, "apk": part, "core": part, "diff": part}, a part being
 * {"id", "version", "fileName", "url", "size", "mandatory"}. Every key may be left out.
 */
public class UpgradeInfo {

    public static class Part {
        public String id;
        public String version;
        public String fileName;
        public String url;
        public long size;
        public boolean mandatory;

        static Part fromJson(JSONObject json) {
            if (json == null) {
                return null;
            }
            Part part = new Part();
            part.id = json.optString("id", null);
            part.version = json.optString("version", null);
            part.fileName = json.optString("fileName", null);
            part.url = json.optString("url", null);
            part.size = json.optLong("size", -1);
            part.mandatory = json.optBoolean("mandatory");
            return part;
        }
    }

    public long intervalSeconds;
    public String releaseNotes;
    /** Whether the server lets the download start by itself on Wi-Fi. */
    public boolean autoDownload;
    /** One file holding the app package and the core diff, when the server has one. */
    public String combinedUrl;
    public long combinedSize;
    private Part apk;
    private Part core;
    private Part diff;

    public Part getApkPart() {
        return apk;
    }

    public Part getCorePart() {
        return core;
    }

    public Part getDiffPart() {
        return diff;
    }

    public boolean hasCoreUpdate() {
        return core != null || diff != null;
    }

    public static UpgradeInfo fromJson(String text) throws JSONException {
        JSONObject json = new JSONObject(text);
        UpgradeInfo info = new UpgradeInfo();
        info.intervalSeconds = json.optLong("interval");
        info.releaseNotes = json.optString("releaseNotes", null);
        info.autoDownload = json.optBoolean("autoDownload");
        info.combinedUrl = json.optString("combinedUrl", null);
        info.combinedSize = json.optLong("combinedSize", -1);
        info.apk = Part.fromJson(json.optJSONObject("apk"));
        info.core = Part.fromJson(json.optJSONObject("core"));
        info.diff = Part.fromJson(json.optJSONObject("diff"));
        return info;
    }
}
