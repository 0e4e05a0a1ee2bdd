/*
 * A singleton that carries out one-key shares. dispatchShare routes an entity by its target list:
 * "weixin" and "timeline" go to WeixinHandler, "sms" opens a messaging app, "more" posts a
 * ShowShareEvent, and anything else posts a ShowShareEditorEvent. uploadAndShare posts the entity
 * to the push endpoint and uploads the image first when there is no image URL. The nested listener
 * classes feed upload, download and push results back into uploadAndShare, dispatchShare and the
 * toast helpers.
 */
package com.opera.android.onekeyshare;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.EventDispatcher.Group;
import com.opera.android.OpThemedToast;
import com.opera.android.marketing.WeixinHandler;
import com.opera.android.share.ShowShareEvent;
import com.opera.android.usercenter.ThirdPartyLoginManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ObspClient;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

import java.util.ArrayList;

public class ShareProxy {
    /**
     * Created when the class loads; the listener fields hold this instance, so callbacks reach the
     * same proxy.
     */
    private static ShareProxy instance = new ShareProxy();
    private final ShareProxy$ImageUploaderListener imageUploaderListener = new ShareProxy$ImageUploaderListener(this);
    private final ShareProxy$ImageDownloaderListener imageDownloaderListener = new ShareProxy$ImageDownloaderListener(this);

    private ShareProxy() {
    }

    public static ShareProxy getInstance() {
        return instance;
    }

    /**
     * Call this before OneKeyShareEvents are posted; until then nothing turns them into
     * ShowShareEntranceEvents.
     */
    public void registerEventHandler() {
        EventDispatcher.register(new ShareProxy$EventHandler(this), EventDispatcher.Group.Main);
    }

    /**
     * Only the first key found, in the order weixin, timeline, sms, more, is handled; for example
     * targets [sms, weixin] share only through weixin.
     */
    void dispatchShare(ShareEntity entity) {
        if (entity.getTargets().contains("weixin")) {
            shareToWeixin2(entity, false);
        }
        else if (entity.getTargets().contains("timeline")) {
            shareToWeixin2(entity, true);
        }
        else if (entity.getTargets().contains("sms")) {
            shareBySms(entity);
        }
        else if (entity.getTargets().contains("more")) {
            // shareMore
            final String title = entity.getTitle();
            String image = entity.getImageUrl();
            final String url = entity.getUrl();
            // The content is the text, a space, then the page URL, or the image URL when the page
            // URL is empty; for example text "Hi" and url "u" give "Hi u".
            String content = entity.getText() + " ";
            content += TextUtils.isEmpty(entity.getUrl()) ? entity.getImageUrl() : entity.getUrl();
            EventDispatcher.post(new ShowShareEvent(title, content, url, image));
        }
        else {
            EventDispatcher.post(new ShowShareEditorEvent(entity));
        }
    }

    /**
     * Adds the key's provider title to a comma-separated list; for example an empty list gets the
     * title alone, and the next key adds ", " and its title. The key must be a provider target,
     * because the title is read from findTarget's result.
     */
    String appendTargetName(String r, String key) {
        ShareTargetsProvider.Target t = ShareTargetsProvider.getInstance().findTarget(key);
        r += !TextUtils.isEmpty(r) ? ", " : "";
        r += t.getTitle();
        return r;
    }

    /**
     * Picks a string resource by which of the three lists are non-empty and fills in the names;
     * when all three are set, the expired and failed names are joined into one argument. When all
     * three are empty it returns "".
     */
    final String buildResultMessage(String success, String expired, String failed) {
        Resources res = SystemUtil.getContext().getResources();
        boolean someIsSuccess = !TextUtils.isEmpty(success);
        boolean someIsExpired = !TextUtils.isEmpty(expired);
        boolean someIsNotSupport = !TextUtils.isEmpty(failed);
        if (someIsSuccess && !someIsExpired && !someIsNotSupport) {
            return res.getString(R.string.share_result_all_succeeded);
        }
        else if (!someIsSuccess && someIsExpired && !someIsNotSupport) {
            return res.getString(R.string.share_result_all_binding_expired, expired);
        }
        else if (!someIsSuccess && !someIsExpired && someIsNotSupport) {
            return res.getString(R.string.share_result_all_network_error, failed);
        }
        else if (someIsSuccess && someIsExpired && !someIsNotSupport) {
            return res.getString(R.string.share_result_some_success_some_binding_expired, success, expired);
        }
        else if (someIsSuccess && !someIsExpired && someIsNotSupport) {
            return res.getString(R.string.share_result_some_success_some_network_error, success, failed);
        }
        else if (!someIsSuccess && someIsExpired && someIsNotSupport) {
            return res.getString(R.string.share_result_some_binding_expired_some_network_error, expired, failed);
        }
        else if (someIsSuccess && someIsExpired && someIsNotSupport) {
            return res.getString(R.string.share_result_some_success_some_binding_expired_some_network_error,
                    success, expired + ", " + failed);
        }
        else if (!someIsSuccess && someIsExpired && someIsNotSupport) {
            return res.getString(R.string.share_result_all_failed_caused_by_unkown_reasion);
        }
        return "";
    }

    /**
     * Names every target of the entity as failed by passing only the failed list to
     * buildResultMessage. "weixin" and "timeline" are not provider targets, so they get their own
     * strings. An unknown key adds only its separator, and an empty target list gives "".
     */
    final String describeTargets(ShareEntity entity) {
        ArrayList<String> list = entity.getTargets();
        StringBuilder sb = new StringBuilder();
        String comma = "";
        for (String target : list) {
            ShareTargetsProvider provider = ShareTargetsProvider.getInstance();
            sb.append(comma);
            if (provider.hasTarget(target)) {
                ShareTargetsProvider.Target t = provider.findTarget(target);
                sb.append(t.getTitle());
            }
            else if ("weixin".equals(target)) {
                sb.append(SystemUtil.getContext().getResources().getString(R.string.share_to_weixin));
            }
            else if ("timeline".equals(target)) {
                sb.append(SystemUtil.getContext().getResources().getString(R.string.share_to_timeline));
            }
            comma = ", ";
        }
        return buildResultMessage("", "", sb.toString());
    }

    /**
     * A null entity is ignored; otherwise the toast names every target as failed and the entity is
     * recycled.
     */
    final void showErrorToast(ShareEntity entity) {
        if (entity != null) {
            String message = describeTargets(entity);
            OpThemedToast.makeText(SystemUtil.getContext(), message, Toast.LENGTH_LONG).show();
            entity.recycle();
        }
    }

    void uploadAndShare(ShareEntity entity, boolean lazyCreate) {
        if (lazyCreate) {
            OpThemedToast.makeText(SystemUtil.getContext(), R.string.share_send_out, Toast.LENGTH_SHORT).show();
        }

        String session = ThirdPartyLoginManager.getSession();
        assert !(TextUtils.isEmpty(entity.getImagePath()) && TextUtils.isEmpty(entity.getImageUrl()) && entity.getOriginalImage() == null);
        // With no image URL the image is uploaded first; ImageUploaderListener then calls this
        // method again with lazyCreate false.
        if (TextUtils.isEmpty(entity.getImageUrl())) {
            ShareImageUploader uploader = new ShareImageUploader(entity, session, imageUploaderListener);
            uploader.start();
        }
        else {
            ObspClient obspClient = new ObspClient(new ShareProxy$ShareResultHandler(this, entity));
            String url = "https://share.example/v2/push/";
            String extraHeader = "X-Share-Session:" + session;
            extraHeader += "\nX-Share-Uid:" + DeviceInfoUtils.getDeviceId(SystemUtil.getContext());
            // Form body: for example targets [sina, qq] give share_platform=sina,qq, followed by
            // the URI-encoded text and image URL, plus page_url only when the entity has a URL.
            String extra = "share_platform=" + TextUtils.join(",", entity.getTargets());
            extra += "&body=" + Uri.encode(entity.getText());
            extra += "&image_url=" + Uri.encode(entity.getImageUrl());
            if (!TextUtils.isEmpty(entity.getUrl())) {
                extra += "&page_url=" + Uri.encode(entity.getUrl());
            }
            obspClient.fetchWithExtra(url, extraHeader, extra);
        }
    }

    /**
     * Shares a link when there is a URL, otherwise a local image path, otherwise hands the entity
     * to ShareImageDownloader, whose listener calls dispatchShare again; that path skips
     * recycling.
     */
    private void shareToWeixin2(ShareEntity entity, boolean isTimeline) {
        boolean share = true;
        if (!TextUtils.isEmpty(entity.getUrl())) {
            if (isTimeline) {
                // For timeline shares an empty title is filled from the text, which changes the
                // entity itself.
                if (TextUtils.isEmpty(entity.getTitle())) {
                    entity.setTitle(entity.getText());
                }
            }
            String title = TextUtils.isEmpty(entity.getTitle()) ? SystemUtil.getContext().getResources().getString(R.string.share_to_weixin_title)
                    : entity.getTitle();
            WeixinHandler.getInstance().shareToWeixin(title, entity.getText(), entity.getUrl(), isTimeline);
        }
        else if (!TextUtils.isEmpty(entity.getImagePath())) {
            WeixinHandler.getInstance().shareImageToWeixin(entity.getImagePath(), isTimeline);
        }
        else if (!TextUtils.isEmpty(entity.getImageUrl())) {
            // the downloader's listener finishes the share
            share = false;
            ShareImageDownloader downloader = new ShareImageDownloader(entity, imageDownloaderListener);
            downloader.start();
        }

        // The entity is also recycled when it has no URL, image path or image URL, and then
        // nothing is shared.
        if (share) {
            entity.recycle();
        }
    }

    /**
     * The body is the text, a newline, then the page URL, or the image URL when that is empty.
     * Before KitKat a VIEW intent with smsto: carries it as sms_body; from KitKat SendShareText
     * sends it to the default SMS app. When no activity can handle the intent, a toast says the
     * device cannot send SMS.
     */
    private void shareBySms(ShareEntity entity) {
        String body = entity.getText() + "\n";
        body += TextUtils.isEmpty(entity.getUrl()) ? entity.getImageUrl() : entity.getUrl();
        Intent intent;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("smsto:"));
            intent.putExtra("sms_body", body);
        }
        else {
            ShareProxy$SendShareText sst = new ShareProxy$SendShareText(body);
            intent = sst.intent;
        }

        try {
            SystemUtil.getActivity().startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            OpThemedToast.makeText(SystemUtil.getContext(), R.string.share_device_doesnt_support_sms, Toast.LENGTH_LONG).show();
        }
    }
}
