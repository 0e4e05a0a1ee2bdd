/*
 * Rewarded video ad backed by KsAdSDK. prepare stores the listener, slot id and source name, and
 * loadAd then requests ads for a numeric code id. A loading dialog covers the request until a load
 * callback fires. With a listener set, request, error, show, click and finish times go to
 * CoinRewardManager. Display and click stats are also reported, grouped by tag. The first loaded
 * ad is shown on the main activity. The reward goes through CoinRewardManager when the page is
 * dismissed, and only if rewardEarned shows the video played to its end.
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

public class KuaishouIncentiveAd extends IncentiveAd{
    private static final String TAG = KuaishouIncentiveAd.class.getSimpleName();
    /**
     * Created lazily; the SDK for type 6 is initialized inside the lock, only on first creation.
     */
    private static KuaishouIncentiveAd instance = null;
    /**
     * Static flag shared by the callbacks: cleared before showing and at play start, set at play
     * end, read on page dismiss.
     */
    private static boolean rewardEarned = false;

    public static KuaishouIncentiveAd getInstance() {
        if (instance == null) {
            synchronized (KuaishouIncentiveAd.class) {
                if (instance == null) {
                    instance = new KuaishouIncentiveAd();
                    AdSdkInitializer.forType(6).initialize();
                }
            }
        }
        return instance;
    }

    @Override
    public void loadAd(String codeId, final String tag, final int count) {
        // The base loadAd does nothing, so the request itself is made here.
        super.loadAd(codeId, tag, count);
        requestAd(codeId, tag, count);
    }

    @Override
    public void prepare(RewardTags.VideoSource listener, String placementId, String pageType) {
        super.prepare(listener, placementId, pageType);
        // Call this before loadAd. With a null listener, every timing report is skipped, and
        // handleAction receives null on dismiss.
        this.listener = listener;
        this.slotId = placementId;
        this.sourceName = pageType;
    }

    private void requestAd(String codeId, final String tag, final int count) {
        final Context context = SystemUtil.getAppContext();
        // codeId must be numeric: "abc" throws NumberFormatException here, before the dialog is
        // shown.
        KsScene scene =  new KsScene.Builder(Long.valueOf(codeId)).build();
        // The loading dialog is hidden in onError, or once the load callback returns.
        showLoading();
        if (listener != null) {
            // The request time is reported before the SDK call, so it is reported even if the load
            // later fails.
            CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.RequestTime.position());
        }
        KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {
            @Override
            public void onError(int i, String s) {
                // Hides the dialog first, then shows the failure toast, then reports the error
                // time.
                KuaishouIncentiveAd.this.hideLoading();
                new MessageToast(context,"获取广告失败。。。请稍后再试").show();
                if (listener != null) {
                    CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.ErrorTime.position());
                }
            }

            @Override
            public void onRewardVideoAdLoad(List<KsRewardVideoAd> list) {
                KuaishouIncentiveAd.this.hideLoading();
                // A null or empty list only hides the dialog; the "no video" toast appears only
                // when the first element is null.
                if (list != null && list.size() > 0) {
                    final KsRewardVideoAd ad = list.get(0);
                    if (ad != null) {
                        ad.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                if (listener != null) {
                                    CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.ClickTime.position());
                                }
                                // tag must be non-null. "box" and "checkin" each have their own
                                // stats source and location, and any other tag counts as a task.
                                if (tag.equals("box")) {
                                    DrarinoStatsReporter.report(new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                                } else if (tag.equals("checkin")) {
                                    DrarinoStatsReporter.report(new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                                } else {
                                    DrarinoStatsReporter.report(new AdStatsEvent(AdStatsEvent.AdEventType.CLICKED_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                                }
                            }

                            @Override
                            public void onPageDismiss() {
                                if (rewardEarned) {
                                    // Dismissing before the video ends gives no reward. Otherwise
                                    // the tag, provider name "kuaishou", count and codeId are
                                    // passed on with the listener, slot and source.
                                    CoinRewardManager.getInstance().setParams(tag, "kuaishou", count, codeId).handleAction(listener, slotId, sourceName);
                                }
                            }

                            @Override
                            public void onVideoPlayError(int i, int i1) {
                            }

                            @Override
                            public void onVideoPlayStart() {
                                // Reset here so that an earlier playback's completion cannot count
                                // for this one.
                                rewardEarned = false;
                                if (listener != null) {
                                    CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.ShowTime.position());
                                }
                                if (tag.equals("box")) {
                                    DrarinoStatsReporter.report(new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_BOX, "", AdStatsEvent.AdLocation.INCENTIVE_BOX, -1));
                                } else if (tag.equals("checkin")) {
                                    DrarinoStatsReporter.report(new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_CHECKIN, "", AdStatsEvent.AdLocation.INCENTIVE_CHECKIN, -1));
                                } else {
                                    DrarinoStatsReporter.report(new AdStatsEvent(AdStatsEvent.AdEventType.DISPLAY_AD,
                                            AdStatsEvent.AdSource.KUAISHOU_INCENTIVE_TASK, "", AdStatsEvent.AdLocation.INCENTIVE_TASk, -1));
                                }
                            }

                            @Override
                            public void onVideoPlayEnd() {
                                if (listener != null) {
                                    CoinRewardManager.getInstance().reportAdShow(slotId, listener, RewardTags.TimeEvent.FinishTime.position());
                                }
                                // Set after the finish report; onPageDismiss reads it to decide
                                // whether to reward.
                                rewardEarned = true;
                            }

                            @Override
                            public void onRewardVerify() {
                            }
                        });
                        rewardEarned = false;
                        // Shown on the main activity with no extra video config.
                        ad.showRewardVideoAd(SystemUtil.getMainActivity(), null);
                    } else {
                        new MessageToast(context, "暂无视频广告。。请稍后再试").show();
                    }
                }
            }
        });


    }
}
