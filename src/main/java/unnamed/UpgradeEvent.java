/*
 * Statistics event upgrade that records one step of the in-app upgrade flow, together with the old
 * and current version codes, the new version name and the network type. The network type is
 * sampled once in the constructor, so it reflects creation time, not the moment the event is
 * serialized.
 */
package unnamed;

import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UpgradeEvent extends StatsEvent {
    /**
     * Event name shared by every instance; it is read when each event is constructed.
     */
    private static String upgradeName = "upgrade";

    /**
     * Codes 1 to 7 follow the upgrade flow in order and are written under "step".
     */
    public enum UpgradeStep {
        /**
         * 检查版本
         */
        CHECKING (1),
        /**
         * 发现新版本
         */
        HAVE_NEW_VERSION (2),
        /**
         * 询问下载
         */
        ASK_FOR_DOWNLOAD (3),
        /**
         * 开始下载
         */
        START_DOWNLOAD (4),
        /**
         * 下载完成
         */
        DOWNLOAD_FINISH (5),
        /**
         * 询问安装
         */
        ASK_FOR_INSTALL (6),
        /**
         * 升级成功
         */
        UPGRADE_SUCCESS (7);

        int value;
        private UpgradeStep(int value) {
            this.value = value;
        }
    }

    /**
     * DISCONNECT, WIFI and MOBILE are written as 0, 1 and 2 under network_type.
     */
    public enum NetworkType {
        DISCONNECT (0),
        WIFI (1),
        MOBILE (2);

        int value;
        private NetworkType(int value) {
            this.value = value;
        }
    }

    private static final long serialVersionUID = 1L;
    private int oldVersionCode = 0;     // 使用之前应用的版本

    private int curVersionCode = 0;
    /**
     * The constructor always overwrites these defaults, so a null newVersionName argument stays
     * null and is left out of the JSON by put.
     */
    private String newVersionName = "";
    private UpgradeStep step;
    private NetworkType networkType;

    public UpgradeEvent(int oldVersion, int curVersion, String newVersionName, UpgradeStep step) {
        super(upgradeName);
        oldVersionCode = oldVersion;
        curVersionCode = curVersion;
        this.newVersionName = newVersionName;
        this.step = step;

        // Only the three listed NetworkStatus values set networkType; any other status leaves it
        // null.
        DeviceInfoUtils.NetworkStatus networkStatus = DeviceInfoUtils.getNetworkStatus(SystemUtil.getContext());
        if (networkStatus == DeviceInfoUtils.NetworkStatus.DISCONNECTED) {
            networkType = NetworkType.DISCONNECT;
        } else if (networkStatus == DeviceInfoUtils.NetworkStatus.WIFI) {
            networkType = NetworkType.WIFI;
        } else if (networkStatus == DeviceInfoUtils.NetworkStatus.NOT_WIFI) {
            networkType = NetworkType.MOBILE;
        }
    }

    @Override
    public JSONObject toJson() {
        try {
            JSONObject obj = super.toJson();
            obj.put("old_ver_code", oldVersionCode);
            obj.put("cur_ver_code", curVersionCode);
            obj.put("new_ver_name", newVersionName);
            obj.put("network_type", networkType.value);
            obj.put("step", step.value);
            return obj;
        } catch (JSONException e) {}

        // Null when a put throws JSONException.
        return null;
    }
}
