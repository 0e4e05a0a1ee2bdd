/*
 * Maps a provider id to an ad provider whose preload fetches an ad; the base class preloads
 * nothing.
 */
package unnamed;

/**
 * 广告商基类
 */
public class AdProviderFactory {
    /**
     * providerId must be non-null, because a switch on a null String throws NullPointerException.
     */
    public static AdProviderFactory create(String providerId) {
        switch (providerId) {
            case "kuaishou":
                return KuaishouAdProvider.getInstance();
            case "toutiao":
                return ToutiaoAdProvider.getInstance();
            default:
                return new AdProviderFactory();
        }
    }

    public void preload(String monitorId, String source, int boxId){

    }
}
