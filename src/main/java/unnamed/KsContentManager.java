/*
 * Supplies a short-video content feed fragment from KsAdSDK and ties its playback to a reward
 * prompt and to statistics. createContentFragment reads the placement id from the video-feed
 * config, loads the content page and attaches listeners. Each completed video bumps a persisted
 * play counter, and every Nth completion (N from config, default 10) shows a red packet dialog
 * whose button launches a coin ad. Playback start and finish, dialog display and dialog opening
 * are reported as events named from the VideoFlow page tag plus an action position. The singleton
 * keeps the reused dialog and the activity it was built for.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.JsonObject;
import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsContentPage;
import com.kwad.sdk.api.KsScene;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class KsContentManager {

    private static KsContentManager instance;
    private Dialog dialog;
    private Object dialogOwner;

    private KsContentManager() {
    }

    /**
     * Lazily creates the single instance; the class lock stops two threads from both constructing
     * it on first use.
     */
    public static KsContentManager getInstance() {
        if (instance == null) {
            synchronized (KsContentManager.class) {
                if (instance == null) {
                    instance = new KsContentManager();
                }
            }
        }
        return instance;
    }

    /**
     * The context is unused; only the loader that AdLoaderFactory2 returns for type 6 is
     * initialized.
     */
    public void init(Context context) {
        AdLoaderFactory2.getLoader(6).init();
    }

    public Fragment createContentFragment() {
        //设置广告点位id
        final KsScene scene = new KsScene.Builder(Long.parseLong(getPosId())).build();
        KsContentPage loadPage = KsAdSDK.getLoadManager().loadContentPage(scene);

        // Listeners are attached before the fragment is handed out, so callbacks for the first
        // video are already caught.
        setupListeners(loadPage, getPlayVideoCount());

        return loadPage.getFragment();
    }


    private void setupListeners(KsContentPage contentPage, int playVideoCount) {
        contentPage.setPageListener(new KsContentPage.PageListener() {
            @Override
            public void onPageEnter(KsContentPage.ContentItem contentItem) {

            }

            @Override
            public void onPageLeave(KsContentPage.ContentItem contentItem) {

            }

            @Override
            public void onPagePause(KsContentPage.ContentItem contentItem) {

            }

            @Override
            public void onPageResume(KsContentPage.ContentItem contentItem) {

            }
        });
        //视频回调监听
        contentPage.setVideoListener(new KsContentPage.VideoListener() {
            @Override
            public void onVideoPlayStart(KsContentPage.ContentItem contentItem) {
                DrarinoStatsReporter.report(new StatsEvent(CoinTask.PageTag.VideoFlow.position() + "_" + CoinTask.ActionTime.StartVideoTime.position()));
            }

            @Override
            public void onVideoPlayPaused(KsContentPage.ContentItem contentItem) {

            }

            @Override
            public void onVideoPlayResume(KsContentPage.ContentItem contentItem) {

            }

            @Override
            public void onVideoPlayCompleted(KsContentPage.ContentItem contentItem) {
                // shouldShowRedPacket bumps the stored counter on every completion, even when no
                // dialog follows.
                if (shouldShowRedPacket()) {
                    showRedPacketDialog();
                }
                DrarinoStatsReporter.report(new StatsEvent(CoinTask.PageTag.VideoFlow.position() + "_" + CoinTask.ActionTime.FinishVideoTime.position()));
            }

            @Override
            public void onVideoPlayError(KsContentPage.ContentItem contentItem, int i, int i1) {
            }
        });


    }

    /**
     * The dialog is built once per main activity and reused; later calls only show it again, and
     * each show is reported.
     */
    private void showRedPacketDialog() {
        View view = LayoutInflater.from(SystemUtil.getMainActivity()).inflate(R.layout.redpack_dialog, null);
        // The dialog is rebuilt when the main activity has changed, so it is never shown on an
        // activity that was replaced. Otherwise the view inflated above is dropped and the
        // existing dialog is reused with its original listeners.
        if (dialog == null || dialogOwner != SystemUtil.getMainActivity()) {
            dialogOwner = SystemUtil.getMainActivity();
            dialog = new Dialog(SystemUtil.getMainActivity(), R.style.custom_dialog);
            dialog.setContentView(view);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setCancelable(true);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            view.findViewById(R.id.red_pack).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Tapping the packet closes the dialog, then requests a coin ad with
                    // TABPAGE_VIDEO_COIN as its source.
                    AdManager.getInstance().showAd(CoinTask.VideoSource.TABPAGE_VIDEO_COIN, null, null);
                    DrarinoStatsReporter.report(new StatsEvent(CoinTask.PageTag.VideoFlow.position() + "_" + CoinTask.ActionTime.OpenTime.position()));
                }
            });

            view.findViewById(R.id.red_packet_view).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.show();
        DrarinoStatsReporter.report(new StatsEvent(CoinTask.PageTag.VideoFlow.position() + "_" + CoinTask.ActionTime.ShowTime.position()));
    }


    /**
     * Reads the placement id from the video-feed config under the native-id key. A missing config,
     * a missing key or an empty value falls back to a fixed id.
     */
    private static String getPosId() {
        JsonObject jsonObject = AdConfig.getInstance().getVideoFeed();
        String jsonKey = AdConfig.getNativeIdKey();
        String posId = "";
        if (jsonObject != null && jsonObject.has(jsonKey)) {
            posId = jsonObject.getAsJsonPrimitive(jsonKey).getAsString();
        }

        if (TextUtils.isEmpty(posId)) {
            posId = "0000000000";
        }
        return posId;
    }

    /**
     * Returns how many completions lie between red packets. An absent config or key gives 10, and
     * configured values below 1 also become 10, so the result is always at least 1.
     */
    private static int getPlayVideoCount() {
        JsonObject jsonObject = AdConfig.getInstance().getVideoFeed();
        String jsonKey = AdConfig.getPlayVideoCountKey();
        int playCount = 10;
        if (jsonObject != null && jsonObject.has(jsonKey)) {
            playCount = jsonObject.getAsJsonPrimitive(jsonKey).getAsInt();
            playCount = playCount < 1 ? 10 : playCount;
        }
        return playCount;
    }

    /**
     * Increments and persists the play count, then asks for a red packet when the new count is
     * above 1 and MathUtils.mod of it by the interval is 0. With interval 10 and a stored count of
     * 9, count becomes 10 and mod(10, 10) is 0, so the dialog shows. The first completion never
     * shows one, even with interval 1.
     */
    private boolean shouldShowRedPacket() {
        int nativeIdCount = getPlayVideoCount();
        int count = SettingsManager.getInstance().getVideoPlayCount() + 1;
        SettingsManager.getInstance().setVideoPlayCount(count);

        return (count > 1 && nativeIdCount > 0 && MathUtils.mod(count, nativeIdCount) == 0);
    }

}
