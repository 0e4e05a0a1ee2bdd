package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;

import android.widget.FrameLayout;

import com.opera.android.pushedcontent.DrarinoPushedContentManager;
import com.opera.newsflow.channelmanager.ChannelManager;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.comm.pi.AdData;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * News-feed ads: a pushed ad config's feed pool fills the ad rows at the next start, and a
 * news-style ad shows as a news card.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsAdTest extends NewsTestBase {
    @Test
    public void pushedFeedPoolShowsAnAdRow() throws Exception {
        File config = DrarinoPushedContentManager.getInstance().getPushedContentTypeConfig(
                DrarinoPushedContentManager.PushedContentType.AD_CONFIG);
        Files.write(config.toPath(), ("{\"format\":1,\"pools\":[{\"type\":\"source\",\"name\":\"Recommended\","
                + "\"content\":{\"provider\":\"GDT\",\"app_id\":\"a\",\"native_id\":\"n\",\"mini_app_id\":\"a\","
                + "\"mini_native_id\":\"n\"}}]}").getBytes(StandardCharsets.UTF_8));
        // The next start is a new process (the pools are read once per process), whose application
        // loads the config and applies its pools.
        ReflectionHelpers.setStaticField(AdPoolManager.class, "instance", null);
        new AdConfig().applyPools();
        NativeExpressAD.giveAds(Collections.singletonList(new AdData() {
            public boolean equalsAdData(AdData other) { return other == this; }
            public int getAdPatternType() { return 1; }
            public String getDesc() { return ""; }
            public int getECPM() { return 0; }
            public String getECPMLevel() { return ""; }
            public <T> T getProperty(Class<T> type) { return null; }
            public String getProperty(String key) { return null; }
            public String getTitle() { return "Local ad"; }
        }));

        android.view.View root = launchWithNews().get().getWindow().getDecorView();
        assertNotNull(NewsFlowTest.findText(root, "Local ad"));
    }

    @Test
    public void newsStyleAdShowsInANewsChannel() throws Exception {
        android.app.Activity main = launchWithNews().get();
        AdItem item = new AdItem();
        item.setAdUnit((AdObject) Proxy.newProxyInstance(AdObject.class.getClassLoader(), new Class<?>[] {AdObject.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getAdStyle": return AdObject.AdStyle.AS_NEWS;
                        case "getPlatform": return AdObject.AdPlatform.GDT;
                        case "getTitle": return "Local ad";
                        case "getImages": return new AdObject.ImageInfo[0];
                        default: return null;
                    }
                }));
        FrameLayout card = new FrameLayout(main);
        new NewsAdItemBinder(item).bindView(new CardAdapter.CardViewHolder(card), 0,
                new NewsFeedBridge(null, ChannelManager.getInstance().getChannels().get(0), null));
        assertNotNull(NewsFlowTest.findText(card, "Local ad"));
    }

    @Test
    public void aToutiaoExpressLoadOffersOnlyTheAdsThatRendered() {
        View rendered = new View(RuntimeEnvironment.getApplication());
        View notRendered = new View(RuntimeEnvironment.getApplication());
        TTAdSdk.giveAds(Arrays.asList(expressAd(rendered, true), expressAd(notRendered, false)));
        TouTiaoAdLoader loader = new TouTiaoAdLoader("a", "c");
        loader.loadAds(null, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, loader.getAds().size());
        assertSame(rendered, loader.getAds().get(0).getAdView());
    }

    /** An express ad whose render succeeds or fails at once, as the SDK reports it. */
    private static TTNativeExpressAd expressAd(final View view, final boolean renders) {
        return new TTNativeExpressAd() {
            private ExpressAdInteractionListener listener;

            public View getExpressAdView() { return view; }

            public void render() {
                if (renders) {
                    listener.onRenderSuccess(view, 640, 360);
                } else {
                    listener.onRenderFail(view, "render failed", 1);
                }
            }

            public void setExpressInteractionListener(ExpressAdInteractionListener l) { listener = l; }

            public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback callback) { }
        };
    }
}
