/*
 * Sets up the GDT ad SDK once per process, inside getInstance, using the app context and the
 * provider id stored under type 5. initialize is inherited unchanged, so the work happens when
 * forType(5) calls getInstance.
 */
package unnamed;

import android.content.Context;

import com.opera.android.utilities.SystemUtil;
import com.qq.e.comm.managers.GDTADManager;

public class GdtSdkInitializer extends AdSdkInitializer {
    private static volatile GdtSdkInitializer instance;

    public static GdtSdkInitializer getInstance() {
        if (instance == null) {
            synchronized (GdtSdkInitializer.class) {
                if (instance == null) {
                    // The instance is assigned once initSdk() returns or throws, so later calls
                    // skip setup even if setup throws.
                    GdtSdkInitializer created = new GdtSdkInitializer();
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
        String appId = AdConfig.getInstance().getProviderId(5);
        // This runs under the class lock, so concurrent first calls cannot initialize twice.
        GDTADManager.getInstance().initWith(context, appId);
    }
}
