/*
 * Collects the placement, the requested count and the logging switch for an ad request, then hands
 * itself to AdClient. AdClient reads back the slot, the request-ID key and the application context
 * through the getters.
 */
package unnamed;

import android.content.Context;

public class AdLoaderBuilder {

    private AdSlot2 slot;

    private String requestIdKey = "drarino.ad.requestid_1";

    private final Context appContext;

    /**
     * Keeps only the application context, so the builder holds no Activity or other short-lived
     * context.
     */
    public AdLoaderBuilder(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public AdLoaderBuilder setSlot(String placementId, int count) {
        // A count of zero or below is stored as 0.
        slot = new AdSlot2(placementId, count <= 0 ? 0 : count);
        return this;
    }

    public AdLoaderBuilder setTestMode(boolean enabled) {
        // Switches Logger through a static call, so the setting applies beyond this one loader.
        Logger.setEnabled(enabled);
        return this;
    }

    public AdLoader build() {
        return new AdClient(this);
    }

    public AdSlot2 getSlot() {
        return slot;
    }

    public String getRequestIdKey() {
        return requestIdKey;
    }

    public Context getAppContext() {
        return appContext;
    }

    public static final class AdSlot2 {
        public final String placementId;
        public final int maxCount;

        public AdSlot2(String placementId, int maxCount) {
            this.placementId = placementId;
            this.maxCount = maxCount;
        }
    }
}
