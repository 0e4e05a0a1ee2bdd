/*
 * Lazily creates one KsAdManager, starts the type-6 SDK initializer, and builds a content fragment
 * from the SDK. The fragment's scene id is read from the video-feed section of AdConfig.
 */
package unnamed;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsScene;

public class KsAdManager {
    private KsAdManager() {
    }

    private static KsAdManager instance;

    /**
     * Double-checked locking: the lock is taken only while instance is still null.
     */
    public static KsAdManager getInstance() {
        if (null == instance) {
            synchronized (KsAdManager.class) {
                if (null == instance) {
                    instance = new KsAdManager();
                }
            }
        }
        return instance;
    }

    public void init(Context appCtx) {
        AdSdkInitializer.forType(6).initialize();
    }

    public Fragment loadContentFragment() {
        // The position string is parsed as a long, so a configured value that is not numeric
        // throws NumberFormatException here.
        final KsScene scene = new KsScene.Builder(Long.parseLong(resolveAdPosition())).build();
        return KsAdSDK.getLoadManager().loadContentAllianceAd(scene).getFragment();
    }

    /**
     * Falls back to the fixed string "0000000000" when the video-feed config is missing, lacks the
     * native-id key, or holds an empty value.
     */
    private static String resolveAdPosition() {
        JsonObject videoFeedConfig = AdConfig.getInstance().getVideoFeed();
        String nativeIdKey = AdConfig.getNativeIdKey();
        String position =
                (videoFeedConfig != null && videoFeedConfig.has(nativeIdKey))
                        ? videoFeedConfig.getAsJsonPrimitive(nativeIdKey).getAsString()
                        : "";
        return TextUtils.isEmpty(position) ? "0000000000" : position;
    }
}
