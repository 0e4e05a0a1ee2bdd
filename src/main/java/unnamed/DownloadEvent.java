/*
 * Builds a "download" stats event for one step of a download. It captures the network state at
 * construction time and, when a file is given, the file's extension. toJson writes the network
 * code, the file type and the step code on top of the base id and time fields. A DownloadStep can
 * also be derived from a download item's state, and NetworkType reads the current connectivity
 * through the network utilities.
 */
package unnamed;

import com.opera.android.utilities.Check;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.FileUtils;
import com.opera.newsflow.NewsFlowManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <pre>
 * network_type: 断网0、wifi下1、移动2
 * file_type: 文件扩展名 file_type
 * </pre>
 */
public class DownloadEvent extends StatsEvent {
    private static final long serialVersionUID = 1L;

    private NetworkType networkType;
    private String fileType;
    private DownloadStep step;

    public DownloadEvent(DownloadStep step) {
       // With no file, the event reports an empty file_type.
       this(step, null);
    }

    public DownloadEvent(DownloadStep step, File file) {
        super("download");
        // Network state is sampled here, not when toJson runs, so serializing later still reflects
        // the moment of the step.
        this.networkType = NetworkType.currentNetWorkType();
        this.step = step;
        // A null file gives an empty string instead of calling FileUtils.
        this.fileType = file == null ? "" : FileUtils.getExtension(file);
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject rawEvent = super.toJson();
            rawEvent.put("network_type", networkType.getStatisticValue());
            rawEvent.put("file_type", fileType);
            rawEvent.put("step", step.getStatisticValue());
            return rawEvent;
        } catch (JSONException e) {
            return null;
        }
    }

    public enum DownloadStep {
        TRIGGER(1), CONFIRM(2), START(3), PAUSE(4), RESUME(5), COMPLETE(6), REQ_OPEN(7), CLICK_OPEN(8);

        private int value;

        DownloadStep(int value) {
            this.value = value;
        }

        public int getStatisticValue() {
            return value;
        }

        /**
         * Maps a download item's state to a step. PAUSED becomes PAUSE and IN_PROGRESS becomes
         * RESUME, while COMPLETED, FAILED and FILE_BROKEN all become COMPLETE, so failures are not
         * told apart here. Any other state calls Check.fail and returns null to the caller.
         */
        public static DownloadStep fromDownloadStatus(DownloadItem3 item3) {
            switch (item3.getState()) {
                case PAUSED:
                    return PAUSE;
                case IN_PROGRESS:
                    return RESUME;
                case COMPLETED:
                case FAILED:
                case FILE_BROKEN:
                    return COMPLETE;
                default:
                    Check.fail();
                    return null;
            }
        }
    }

    public enum NetworkType {
        DISCONNECTED(0), WIFI(1), MOBILE(2);

        private int value;

        NetworkType(int value) {
            this.value = value;
        }

        public int getStatisticValue() {
            return value;
        }

        public static NetworkType currentNetWorkType() {
            // Checked in this order so the disconnected state wins. When connected, a Wi-Fi
            // connection reports WIFI and anything else reports MOBILE.
            if (!NewsFlowUtils.isNetworkAvailable()) {
                return DISCONNECTED;
            } else {
                return DeviceInfoUtils.isWifiConnected(NewsFlowManager.getContext()) ? WIFI : MOBILE;
            }
        }
    }
}
