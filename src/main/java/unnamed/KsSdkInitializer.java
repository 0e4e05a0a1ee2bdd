/*
 * Sets up KsAdSDK once per process, inside getInstance, using the provider id stored under type 6.
 * The inherited initialize adds nothing, so forType(6) alone triggers the setup.
 */
package unnamed;

import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.SdkConfig;
import com.opera.android.utilities.SystemUtil;

public class KsSdkInitializer extends AdSdkInitializer {

    private static volatile KsSdkInitializer instance;

    public KsSdkInitializer() {
    }

    public static KsSdkInitializer getInstance() {
        if (instance == null) {
            synchronized (KsSdkInitializer.class) {
                if (instance == null) {
                    // The instance is assigned once initSdk() returns or throws, so later calls
                    // skip setup even if setup throws.
                    KsSdkInitializer created = new KsSdkInitializer();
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
        String appId = AdConfig.getInstance().getProviderId(6);
        // The config fixes a display name, turns notifications on and turns debug off. Because the
        // constructor is public, instances made outside getInstance skip this setup.
        KsAdSDK.init(context, new SdkConfig.Builder().appId(appId).appName("示例应用").showNotification(true).debug(false).build());
    }
}
