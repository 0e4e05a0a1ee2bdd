/*
 * Records a "download_dialog" stats event: which dialog was shown and whether the user started the
 * download. Both are written as integers, "type" and "action", on top of the base id and time
 * fields; a JSONException makes toJson return null.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * type: 触发点 1（首次触发），2（切后台），3(切回继续)
 * action: 按钮 1:取消下载，2 主动下载
 * </pre>
 */
public class DownloadDialogEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private DownloadDialogType type;
    private int action;

    public DownloadDialogEvent(DownloadDialogType type, boolean startDownload) {
        super("download_dialog");

        this.type = type;
        // The boolean is stored as a code, so the action is only ever 1 or 2: true becomes 2 and
        // false becomes 1.
        this.action = startDownload ? 2 : 1;
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            // The type is written through getStatisticValue; for example,
            // DOWNLOAD_BACKGROUND_DIALOG becomes 2.
            rawEvent.put("type", type.getStatisticValue());
            rawEvent.put("action", action);
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }

    public enum DownloadDialogType {
        DOWNLOAD_CONFIRM(1),
        DOWNLOAD_BACKGROUND_DIALOG(2),
        DOWNLOAD_CONTINUE_DIALOG(3);

        private int value;

        DownloadDialogType(int value) {
            this.value = value;
        }

        public int getStatisticValue() {
            return value;
        }
    }
}
