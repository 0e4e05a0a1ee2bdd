/*
 * Sets up TTAdSdk once per process, inside getInstance, using the provider id stored under type 7.
 * forType(7) therefore triggers the setup, and the inherited initialize adds nothing.
 */
package unnamed;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.opera.android.utilities.SystemUtil;

public class ToutiaoSdkInitializer extends AdSdkInitializer {

    private static volatile ToutiaoSdkInitializer instance;

    public static ToutiaoSdkInitializer getInstance() {
        if (instance == null) {
            synchronized (ToutiaoSdkInitializer.class) {
                if (instance == null) {
                    // The instance is assigned once initSdk() returns or throws, so later calls
                    // skip setup even if setup throws.
                    ToutiaoSdkInitializer created = new ToutiaoSdkInitializer();
                    try {
                        initSdk();
                    } finally {
                        instance = created;
                    }
                }
            }
        }
        return instance;
    }

    private static void initSdk() {
        Context context = SystemUtil.getContext();
        String appId = AdConfig.getInstance().getProviderId(7);
        // The config uses a texture view and the package name as the app name. It allows
        // notifications, turns debug off, allows direct downloads on network types 4 and 5, uses
        // title bar theme 1, disables multi-process support and sets the clear-task reset.
        TTAdSdk.init(context,
                new TTAdConfig.Builder().appId(appId).useTextureView(true).appName(context.getPackageName()).titleBarTheme(1).allowShowNotify(true).debug(false).directDownloadNetworkType(4, 5).supportMultiProcess(false).needClearTaskReset().build());
    }
}
