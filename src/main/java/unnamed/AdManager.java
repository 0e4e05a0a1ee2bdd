/*
 * Singleton that plays an incentive ad for the slot AdSdk offers right now. showAd reads that
 * slot. If the slot is missing or has no ad id, it shows a toast saying no ad is available.
 * Otherwise it builds a platform-specific IncentiveAd and starts loading the ad in the pool
 * position.
 */
package unnamed;

import android.text.TextUtils;

import com.opera.android.utilities.SystemUtil;

public class AdManager {
    private static final String TAG = AdManager.class.getSimpleName();
    private static final AdManager INSTANCE = new AdManager();

    private AdManager() {

    }

    public static AdManager getInstance() {
        return INSTANCE;
    }

    public void showAd(RewardTags.VideoSource videoSource, String uid, String appid) {
        AdSdk.AdSlot2 adSlot = AdSdk.getInstance().getAdSlot();
        if (adSlot == null || TextUtils.isEmpty(adSlot.adId)) {
            showNoAdToast();
        } else {
            IncentiveAd incentiveAd = IncentiveAd.create(adSlot.platform);
            // With no video source, prepare is skipped and the ad loads without a uid or app id
            // attached.
            if (videoSource != null) {
                incentiveAd.prepare(videoSource, uid, appid);
            }
            incentiveAd.loadAd(adSlot.adId, AdSdk.AdPosition.ADPOOL.position(), adSlot.appId);
        }
    }

    private void showNoAdToast() {
        new MessageToast(SystemUtil.getAppContext(), "暂无广告可看").show();
    }
}
