/*
 * Reports a "download_file_broken" stats event carrying a numeric reason code and the related URL,
 * written as "type" and "url" beside the base id and time fields. BrokenReason has one constant,
 * NOT_VALID_APK, serialized as 1. A JSONException makes toJson return null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * Title: 下载文件损坏
 * type:下载完成，但无法识别为apk的类型。
 * </pre>
 */
public class DownloadFileBrokenEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private BrokenReason type;
    private String url;

    public DownloadFileBrokenEvent(BrokenReason type, String url) {
        super("download_file_broken");
        this.type = type;
        this.url = url;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            rawEvent.put("type", type.getStatisticValue());
            rawEvent.put("url", url);
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }

    public enum BrokenReason {
        NOT_VALID_APK(1);

        private int value;

        BrokenReason(int value) {
            this.value = value;
        }

        public int getStatisticValue() {
            return value;
        }
    }

}
