/*
 * Loads one rewarded video through TTAdSdk for a given code id and shows it on the main activity
 * as soon as it loads. Display and click events are logged with a stats source chosen from the
 * caller's source string. A verified reward records a key for that source and box through
 * TimeBoxManager. Download callbacks and most playback callbacks are left empty, and the shared
 * instance initializes the SDK when it is first created.
 */
package unnamed;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.opera.android.OperaMainActivity;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.SystemUtil;

/**
 * 头条SDK
 */
public class ToutiaoAdProvider extends AdProviderFactory {
    private static final String TAG = ToutiaoAdProvider.class.getSimpleName();

    private static ToutiaoAdProvider instance = null;
    /**
     * The SDK initializer runs inside the lock, only when the instance is first created.
     */
    public static ToutiaoAdProvider getInstance() {
        if (instance == null) {
            synchronized (ToutiaoAdProvider.class) {
                if (instance == null) {
                    instance = new ToutiaoAdProvider();
                    AdSdkInitializer.forType(7).initialize();
                }
            }
        }
        return instance;
    }

    @Override
    public void preload(String monitorId, String source, int boxId) {
        // The base preload does nothing; the work is in loadRewardVideo.
        super.preload(monitorId, source, boxId);

        loadRewardVideo(monitorId, source, boxId);
    }

    private static void loadRewardVideo(String monitorId, String source, int boxId) {

        OperaMainActivity activity = SystemUtil.getMainActivity();
        // The ad loader is created against the main activity, which is also where the ad is shown.
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        // monitorId is passed unchanged as the code id string, and the accepted express view size
        // is 500 by 500.
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(monitorId)
                // 期望模板广告的大小
                .setExpressViewAcceptedSize(500,500)
                .build();
        // Shown before the request; onError is empty, so a failed load shows no further message.
        new ConvertToast(SystemUtil.getContext(), "广告正在路上。。。").show();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
            }

            @Override
            public void onRewardVideoCached() {

            }

            // Shows the ad as soon as it loads; onRewardVideoCached is empty, so nothing waits for
            // caching.
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ttRewardVideoAd) {
                //设置广告的交互回调
                ttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        // source must be non-null; "box" and "checkin" map to their own stats
                        // source and location, and every other value counts as a task.
                        if (source.equals("box")) {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.DISPLAY_AD,
                                            AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                        } else if (source.equals("checkin")) {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.DISPLAY_AD,
                                            AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                        } else {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.DISPLAY_AD,
                                            AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                        }
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        // Clicks come from the video bar callback and are logged with the same
                        // source mapping as onAdShow.
                        if (source.equals("box")) {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.CLICKED_AD,
                                            AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                        } else if (source.equals("checkin")) {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.CLICKED_AD,
                                            AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                        } else {
                            DrarinoStatsReporter.logEvent(
                                    new AdStatsEvent(
                                            AdStatsEvent.AdEventType.CLICKED_AD,
                                            AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                        }
                    }

                    @Override
                    public void onAdClose() {

                    }

                    //视频播放完成回调
                    @Override
                    public void onVideoComplete() {

                    }

                    @Override
                    public void onVideoError() {

                    }

                    //奖励验证回调
                    @Override
                    public void onRewardVerify(boolean b, int i, String s) {
                        // Records the key with the caller's source and boxId under "toutiao",
                        // only when the reward is verified.
                        if (b) {
                            TimeBoxManager.getInstance().addKeyRecord(source,"toutiao", boxId);
                        }
                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
                // Every download callback is empty, so this class does not track download
                // progress.
                ttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {

                    }

                    @Override
                    public void onDownloadActive(long l, long l1, String s, String s1) {

                    }

                    @Override
                    public void onDownloadPaused(long l, long l1, String s, String s1) {

                    }

                    @Override
                    public void onDownloadFailed(long l, long l1, String s, String s1) {

                    }

                    @Override
                    public void onDownloadFinished(long l, String s, String s1) {

                    }

                    @Override
                    public void onInstalled(String s, String s1) {

                    }
                });
                // Shown with the custom-scene constant and a fixed scene name.
                ttRewardVideoAd.showRewardVideoAd(SystemUtil.getMainActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "drarino");
            }
        });
    }
}
