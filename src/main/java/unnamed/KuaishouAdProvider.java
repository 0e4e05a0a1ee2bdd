/*
 * Loads one rewarded video from KsAdSDK for a given slot id and shows it on the main activity as
 * soon as it arrives. It shows a toast while loading and another on failure, and it logs display
 * and click events labelled by the caller's source. When the reward is verified, it records a key
 * for that source and box through TimeBoxManager. The shared instance initializes the SDK when it
 * is first created.
 */
package unnamed;

import android.content.Context;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;

import java.util.List;

/**
 * 快手SDK
 */
public class KuaishouAdProvider extends AdProviderFactory {
    private static final String TAG = KuaishouAdProvider.class.getSimpleName();

    private static KuaishouAdProvider instance = null;
    /**
     * The SDK initializer runs inside the lock, only when the instance is first created.
     */
    public static KuaishouAdProvider getInstance() {
        if (instance == null) {
            synchronized (KuaishouAdProvider.class) {
                if (instance == null) {
                    instance = new KuaishouAdProvider();
                    AdSdkInitializer.forType(6).initialize();
                }
            }
        }
        return instance;
    }

    @Override
    public void preload(String monitorId, String source, int boxId) {
        // The base preload does nothing; the request itself is made by loadRewardVideo.
        super.preload(monitorId, source, boxId);

        loadRewardVideo(monitorId, source, boxId);
    }

    private static void loadRewardVideo(String monitorId, String source, int boxId){
        Context ctx = SystemUtil.getContext();
        // monitorId must be a decimal number: Long.valueOf throws NumberFormatException on
        // anything else, before any toast is shown.
        KsScene scene = new KsScene.Builder(Long.valueOf(monitorId)).build();

        // Shown before the request is sent; onError shows a second toast, while an empty result
        // list returns with no message.
        new ConvertToast(ctx, "广告正在路上。。。").show();
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {
            @Override
            public void onError(int code, String msg) {

                new ConvertToast(ctx, "获取广告失败。。。请稍后再试").show();
            }

            @Override
            public void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
                if (list == null || list.size() <= 0) {
                    return;
                }

                // Only the first ad in the list is used.
                KsRewardVideoAd ksRewardVideoAd = list.get(0);
                if (ksRewardVideoAd == null) {

                    new ConvertToast(ctx, "暂无视频广告。。请稍后再试").show();
                    return;
                }
                ksRewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdClicked() {
                        // source is compared with equals, so it must be non-null; "box" and
                        // "checkin" get their own stats source and location, and any other value
                        // is logged as a task.
                        if (source.equals("box")) {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.CLICKED_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                        } else if (source.equals("checkin")) {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.CLICKED_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                        } else {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.CLICKED_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                        }
                    }

                    @Override
                    public void onPageDismiss() {
                    }

                    @Override
                    public void onVideoPlayError(int code, int extra) {
                    }

                    @Override
                    public void onVideoPlayEnd() {
                    }

                    @Override
                    public void onVideoPlayStart() {
                        // Display is logged when playback starts, with the same three-way source
                        // mapping as clicks.
                        if (source.equals("box")) {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.DISPLAY_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                        } else if (source.equals("checkin")) {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.DISPLAY_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                        } else {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.DISPLAY_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                        }
                    }

                    @Override
                    public void onRewardVerify() {
                        // The key record uses the source and boxId that preload was called with,
                        // under the provider name "kuaishou".
                        TimeBoxManager.getInstance().addKeyRecord(source, "kuaishou", boxId);
                    }
                });
                // Shown as soon as it loads, on the activity returned by
                // SystemUtil.getMainActivity().
                ksRewardVideoAd.showRewardVideoAd(SystemUtil.getMainActivity(), null);
            }
        });
    }
}
