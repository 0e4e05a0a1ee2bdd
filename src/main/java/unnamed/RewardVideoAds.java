/*
 * Loads and plays a rewarded video through the TTAdSdk for one incentive slot, reporting each
 * stage and handing finished videos to CoinRewardManager. prepare stores the source, slot id and
 * source name. loadAd then builds an AdSlot from the code id, shows a loading indicator and
 * requests the ad. A loaded ad is shown at once on the main activity, and its callbacks report
 * show, click and finish stats. On close, coins are handled only if the video completed, using the
 * fields prepare set as they stand when the callback fires.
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

public class RewardVideoAds extends IncentiveAd {

    private static final String TAG = RewardVideoAds.class.getSimpleName();
    /**
     * Created lazily. The first creation also runs AdSdkInitializer inside the lock, so that setup
     * happens once per process.
     */
    private static RewardVideoAds instance = null;
    /**
     * Static and shared by every ad: cleared when a video shows, set when it completes, read on
     * close. Overlapping videos would therefore share one flag.
     */
    private static boolean rewarded = false;

    public static RewardVideoAds getInstance() {
        if (instance == null) {
            synchronized (RewardVideoAds.class) {
                if (instance == null) {
                    instance = new RewardVideoAds();
                    AdSdkInitializer.forType(7).initialize();
                }
            }
        }
        return instance;
    }

    /**
     * Runs the base loadAd first, then immediately requests and shows a video. Each call makes a
     * fresh network request.
     */
    @Override
    public void loadAd(String codeId, String rewardType, int slotIndex) {
        super.loadAd(codeId, rewardType, slotIndex);
        showRewardAd(codeId, rewardType, slotIndex);

    }

    /**
     * Stores the values on this instance after the base class has seen them. They stay until the
     * next prepare, and every later callback reads them.
     */
    @Override
    public void prepare(RewardTags.VideoSource listener, String slotId, String sourceName) {
        super.prepare(listener, slotId, sourceName);
        this.listener = listener;
        this.slotId = slotId;
        this.sourceName = sourceName;
    }

    /**
     * The express size is fixed at 500 by 500. RequestTime is reported before the request is made,
     * so a failed load still records a request followed by ErrorTime.
     */
    private void showRewardAd(final String codeId, final String rewardType, final int slotIndex) {
        final OperaMainActivity activity = SystemUtil.getMainActivity();
        TTAdNative mTTAdNative = TTAdSdk.getAdManager().createAdNative(activity);
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId).
                        setExpressViewAcceptedSize(500, 500).
                        build();
        showLoading();
        if (listener != null) {
            // reportAdShow receives slotId as its first argument and the TimeEvent position as the
            // suffix after the underscore, so each stage yields a separate stat name.
            CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.RequestTime.position());
        }
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {

            // Hides the loading indicator, shows a fixed toast on the application context and
            // records ErrorTime. Nothing is retried.
            @Override
            public void onError(int code, String message) {
                hideLoading();
                new MessageToast(SystemUtil.getAppContext(), "获取广告失败").show();
                if (listener != null) {
                    CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.ErrorTime.position());
                }
            }

            // Hides the loading indicator, wires the callbacks, then shows the ad right away. The
            // cached notice is not awaited.
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {

                hideLoading();

                ad.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    // Resets rewarded so a close without completion grants nothing. rewardType
                    // selects the stats source and location: "box", "checkin", or the task
                    // placement for any other value.
                    @Override
                    public void onAdShow() {
                        rewarded = false;
                        if (listener != null) {
                            CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.ShowTime.position());
                        }
                        if (rewardType.equals("box")) {
                            DrarinoStatsReporter.report(
                                    new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD, AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                        } else if (rewardType.equals("checkin")) {
                            DrarinoStatsReporter.report(
                                    new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD, AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                    } else {
                            DrarinoStatsReporter.report(
                                    new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD, AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                        }
                    }

                    // Uses the same rewardType mapping as onAdShow but reports a click event. The
                    // rewarded flag is left untouched.
                    @Override
                    public void onAdVideoBarClick() {
                        if (listener != null) {
                            CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.ClickTime.position());
                        }
                        if (rewardType.equals("box")) {
                            DrarinoStatsReporter.report(
                                    new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD, AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                        } else if (rewardType.equals("checkin")) {
                            DrarinoStatsReporter.report(
                                    new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD, AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                        } else {
                            DrarinoStatsReporter.report(
                                    new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD, AdStatsEvent.AdSource.TOUTIAO_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                        }
                    }

                    // Only a completed video leads to coins. setParams stores rewardType, a fixed
                    // channel, slotIndex and codeId as extra. handleAction then receives slotId as
                    // videoPosition and sourceName as coinAmount, so for dialog sources sourceName
                    // must be a numeric string.
                    @Override
                    public void onAdClose() {
                        if (rewarded) {
                            CoinRewardManager.getInstance().setParams(rewardType, "toutiao", slotIndex, codeId).handleAction(listener, slotId, sourceName);
                        }
                    }

                    // This is the only callback that sets rewarded. The error, verify and skip
                    // callbacks leave the flag as it is.
                    @Override
                    public void onVideoComplete() {
                        if (listener != null) {
                            CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.FinishTime.position());
                        }
                        rewarded = true;
                    }

                    @Override
                    public void onVideoError() {
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount,
                                               String rewardName) {

                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });

                // All download callbacks for app-install ads are empty, so download progress has
                // no effect here.
                ad.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                    }
                });
                // Fetches the main activity again at show time and uses the custom-scenes mode
                // with a fixed scene label.
                ad.showRewardVideoAd(SystemUtil.getMainActivity(), TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "demo");

            }

            @Override
            public void onRewardVideoCached() {
            }
        });
    }
}
