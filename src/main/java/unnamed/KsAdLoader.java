/*
 * Requests feed ads from KsAdSDK for one numeric slot, converts each non-null ad into a KsAdItem
 * that holds its feed view, and hands the batch to NativeAdLoader.setAds. Each ad gets its own
 * interaction listener, which logs clicks and shows under the KUAISHOU_FEED source. An SDK error
 * or an empty result calls notifyRefreshed, and each request is logged once after it is sent.
 */
package unnamed;

import android.app.Activity;
import android.view.View;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsScene;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.ArrayUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.AdStatsEvent.AdEventType;
import unnamed.AdStatsEvent.AdLocation;
import unnamed.AdStatsEvent.AdSource;

public class KsAdLoader extends NativeAdLoader {

    private String slotId;

    public KsAdLoader(String slotId) {
        this.slotId = slotId;
    }

    @Override
    public void loadAds(Activity activity, int count) {
        loadFeed(activity, count);
    }

    @Override
    public int getAdCount() {
        return 6;
    }

    private void loadFeed(final Activity activity, int count) {
        // slotId must be a decimal number; otherwise Long.parseLong throws NumberFormatException
        // before any request is made or logged.
        KsScene scene = new KsScene.Builder(Long.parseLong(slotId)).build();
        // Caps the request: count 6, which getAdCount returns, asks for 5; count 3 asks for 3;
        // zero or negative counts pass through unchanged.
        if (count > 5) {
            scene.setAdNum(5); // 每次请求最大返回5条广告
        } else {
            scene.setAdNum(count);
        }
        KsAdSDK.getLoadManager().loadFeedAd(scene, new KsLoadManager.FeedAdListener() {
            @Override
            public void onError(int code, String msg) {
                notifyRefreshed();
            }

            @Override
            public void onFeedAdLoad(List<KsFeedAd> ads) {
                // A null or empty result only reports a refresh.
                if (ads != null && !ads.isEmpty()) {
                    final List<KsFeedAd> validAds = new ArrayList<KsFeedAd>();
                    for (KsFeedAd ad : ads) {
                        // Null entries are skipped, so validAds may be shorter than the SDK list.
                        if (ad == null) continue;
                        validAds.add(ad);
                        // Clicks and shows are logged through this listener with size -1, since
                        // KsAdItem's bind methods do nothing.
                        ad.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
                            @Override
                            public void onAdClicked() {
                                reportEvent(AdEventType.CLICKED_AD, -1);
                            }

                            @Override
                            public void onAdShow() {
                                reportEvent(AdEventType.DISPLAY_AD, -1);
                            }

                            @Override
                            public void onDislikeClicked() {

                            }
                        });
                    }

                    List<NativeAd> ads2 = ArrayUtils.map(validAds, new ArrayUtils.Convertor<KsFeedAd, NativeAd>() {
                        @Override
                        public NativeAd convert(KsFeedAd ad) {
                            // The feed view is built with the activity captured from loadAds.
                            return new KsAdItem(ad.getFeedView(activity));
                        }
                    });
                    // If every entry was null, setAds still runs with an empty list and logs
                    // REQUEST_SUCCESS_AD with size 0; notifyRefreshed is not called on this path.
                    setAds(ads2);
                } else {
                    notifyRefreshed();
                }
            }
        });
        reportEvent(AdEventType.REQUEST_AD, -1);
    }

    private static void reportEvent(AdEventType eventType, int size) {
        DrarinoStatsReporter.logEvent(new AdStatsEvent(eventType, AdSource.KUAISHOU_FEED, "", AdLocation.NONE, size));
    }

    @Override
    protected void setAds(List<NativeAd> ads) {
        reportEvent(AdEventType.REQUEST_SUCCESS_AD, ads.size());
        super.setAds(ads);
    }

    /**
     * Holds only the SDK feed view; the base constructor gets four nulls and every other override
     * returns null or -1, or does nothing.
     */
    public static class KsAdItem extends NativeAd {
        private View feedView;

        KsAdItem(View view) {
            super(null, null, null, null);
            this.feedView = view;
        }

        @Override
        public void onAdClicked2() {

        }

        @Override
        public void onAdExposed() {

        }

        @Override
        public View getAdView() {
            return feedView;
        }

        @Override
        public AdPlatform getPlatform() {
            return AdPlatform.KUAISHOU_SDK;
        }

        @Override
        public void release() {

        }

        @Override
        public void bindView(View view, AdClickListener listener, String category, AdLocation location) {

        }

        @Override
        public void bindDownloadView(View view, String category, AdLocation location) {

        }

        @Override
        public long getExpireTime() {
            return -1;
        }

        @Override
        public String getAdId() {
            return null;
        }

        @Override
        public String getDescription() {
            return null;
        }

        @Override
        public String getClickUrl() {
            return null;
        }

        @Override
        public String getVideoUrl() {
            return null;
        }

        @Override
        public Object getKey() {
            return null;
        }
    }
}
