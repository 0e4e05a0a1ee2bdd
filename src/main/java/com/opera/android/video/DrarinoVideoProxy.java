package com.opera.android.video;

import unnamed.ExternalUrlHandler;

import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.Browser.UrlOrigin;
import com.opera.android.browser.BrowserGotoOperation;
import com.opera.android.browser.ExternalProtocolsHandler.ProtocolIntercepter;
import com.opera.android.browser.VideoDetectedEvent;
import com.opera.android.statistic.EventLogger;
import com.opera.android.statistic.EventLogger.Name;
import com.opera.android.statistic.EventLogger.Scope;
import com.opera.android.utilities.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class DrarinoVideoProxy {

    // Players that a video can be handed to, picked by name.
    private VideoBackend[] backends = {
        new QvodPlayer(),
    };

    /**
     * A backend is chosen when getName equals an item's player string; isAvailable decides between
     * play and stop.
     */
    interface VideoBackend {
        String getName();
        boolean isAvailable();
        void play(String url);
        void stop();
    }

    private DrarinoVideoProxy() {
        VideoUIManager.getInstance().setListener(new VideoUIManagerListener(this));
        EventDispatcher.register(new EventHandler(this), EventDispatcher.Group.Main);
    }

    /**
     * Built eagerly, so the constructor's listener and event registrations happen once, when the
     * class first loads.
     */
    private static DrarinoVideoProxy instance = new DrarinoVideoProxy();
    public static DrarinoVideoProxy getInstance() {
        return instance;
    }

    public static class VideoSchemeHandler implements ProtocolIntercepter, ExternalUrlHandler.UrlHandler {
        final DrarinoVideoProxy proxy;

        VideoSchemeHandler(DrarinoVideoProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public boolean interceptUrl(String originUrl) {
            return !TextUtils.isEmpty(originUrl)
                    && originUrl.startsWith("drarino://video");
        }

        @Override
        public boolean interceptOriginUrl(String originUrl) {
            try {
                // A null url throws here, and the catch below turns that into false, as it does
                // for any parse failure. For example, action=play with player set to a backend
                // name goes straight to playWithBackend. A video or page url that fails isValidUrl
                // is passed as null, and reported is true only when dla is exactly "1".
                if (originUrl.startsWith("drarino://video") && proxy.isEnabled()) {
                    Uri uri = Uri.parse(originUrl);
                    String action = uri.getQueryParameter("action");
                    String videoUrl = Uri.decode(uri.getQueryParameter("video_url"));
                    String pageUrl = Uri.decode(uri.getQueryParameter("page_url"));
                    String player = uri.getQueryParameter("player");
                    String type = uri.getQueryParameter("type");
                    boolean reported = "1".equals(uri.getQueryParameter("dla"));
                    proxy.onVideoAction(action,
                            UrlUtils.isValidUrl(videoUrl) ? videoUrl : null,
                            UrlUtils.isValidUrl(pageUrl) ? pageUrl : null,
                            player, type, reported);
                    return true;
                }
            } catch (Exception e) {
                // Url was invalid somehow
            }
            return false;
        }

        // The program's link handlers (ExternalUrlHandler) ask under these names.
        @Override
        public boolean handleUrl(String url) {
            return interceptUrl(url);
        }

        @Override
        public boolean handleLink(String url) {
            return interceptOriginUrl(url);
        }
    }

    final private VideoSchemeHandler schemeHandler = new VideoSchemeHandler(this);

    static class VideoUIManagerListener implements VideoUIManager.Listener {
        final DrarinoVideoProxy proxy;

        VideoUIManagerListener(DrarinoVideoProxy proxy) {
            this.proxy = proxy;
        }

        @Override
        public void onPlayClicked() {
            // Plays again with the current item's player even if it has already started, since the
            // started flag is not checked here.
            if (proxy.currentItem != null) {
                proxy.playWithBackend(proxy.currentItem.videoUrl, proxy.currentItem.player);
            }
        }

        @Override
        public void onPageUrl(String pageUrl) {
            if (!TextUtils.isEmpty(pageUrl)) {
                // Clears started and dismissed on the matching item, so its video can start on its
                // own again and its download button can show again.
                proxy.whiteList.resetItem(pageUrl);
            }
        }

        @Override
        public void onUrlChanged(String url, boolean isFromHistory) {
            if (!TextUtils.isEmpty(url)) {
                // isFromHistory is passed as resumeItem's reported argument, which only affects
                // qvod items.
                proxy.resumeItem(url, isFromHistory);
            }
        }

        @Override
        public void onDownloadClicked() {
            // Only h5 items offer a download, which matches where handleItem shows the button.
            if (proxy.currentItem != null && "h5".equals(proxy.currentItem.type)) {
                proxy.downloadVideo(proxy.currentItem.videoUrl, proxy.currentItem.pageUrl);
            }
        }

        @Override
        public void onDownloadClosed() {
            if (proxy.currentItem != null) {
                VideoUIManager.getInstance().setDownloadButtonVisible(false);
                // Once dismissed, handleItem keeps the button hidden for this item until resetItem
                // clears the flag.
                proxy.currentItem.dismissed = true;
            }
        }

    }


    static class EventHandler {
        final DrarinoVideoProxy proxy;

        EventHandler(DrarinoVideoProxy proxy) {
            this.proxy = proxy;
        }

        @SuppressWarnings("unused")
        public void handleVideoDetected(VideoDetectedEvent e) {
            // Passes the event's fields on unchanged.
            proxy.onVideoDetected(e.pageUrl, e.videoUrl, e.type, e.autoRun);
        }
    }

    // The item last handled for the shown page
    DynamicWhiteList.Item currentItem;

    /**
     * Sets currentItem even when nothing is shown. A qvod item with a video url shows the play
     * button and plays at most once until started is cleared. An h5 item shows the download button
     * only if it was reported, has a video url and has not been dismissed.
     */
    private void handleItem(DynamicWhiteList.Item item) {
        currentItem = item;
        if ("qvod".equals(item.type)) {
            if (TextUtils.isEmpty(item.videoUrl))
                return;
            VideoUIManager.getInstance().setPlayButtonVisible(true);
            if (!item.started) {
                item.started = true;
                playWithBackend(item.videoUrl, item.player);
            }
        } else if ("h5".equals(item.type) && item.reported && !TextUtils.isEmpty(item.videoUrl)) {
            if (!item.dismissed) {
                VideoUIManager.getInstance().setDownloadButtonVisible(true);
            }
        }
    }

    /**
     * Posts a record event whose JSON holds the player name; a JSONException skips the log without
     * failing playback.
     */
    private void logPluginInvoke(String player) {
        try {
            JSONObject obj = new JSONObject();
            obj.put(Name.KVIDEO_PLUGIN_INVOKE.getValue(), player);

            EventLogger.postEvent(Scope.UI, true, Name.KVIDEO_RECORD.getValue(), obj);
        } catch (JSONException e) {
        }
    }

    /**
     * Checks every backend whose name matches, so an unknown name does nothing. An unavailable
     * match is stopped rather than played.
     */
    private void playWithBackend(String videoUrl, String backendName) {
        if (TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(backendName)) {
            return;
        }

        for (VideoBackend backend : backends) {
            if (backendName.equals(backend.getName())) {
                if (backend.isAvailable()) {
                    logPluginInvoke(backend.getName());

                    backend.play(videoUrl);
                } else {
                    backend.stop();
                }
            }
        }
    }

    DynamicWhiteList whiteList = new DynamicWhiteList();

    /**
     * Actions other than play, download, open and open_and_play are ignored. If the page url is
     * already stored, addOrUpdate copies only the flags, so the stored type, video url and player
     * stay as they were before navigation.
     */
    final void onVideoAction(String action, String videoUrl, String pageUrl, String player, String type, boolean reported) {
        if ("play".equals(action)) {
            playWithBackend(videoUrl, player);
        } else if ("download".equals(action)) {
            if ("h5".equals(type) && !TextUtils.isEmpty(videoUrl)) {
                downloadVideo(videoUrl, pageUrl);
            }
        } else if ("open".equals(action) || "open_and_play".equals(action)) {
            if (!TextUtils.isEmpty(pageUrl)) {
                DynamicWhiteList.Item item = new DynamicWhiteList.Item(pageUrl, type, videoUrl, player, reported);
                whiteList.addOrUpdate(item);
                EventDispatcher.post(new BrowserGotoOperation(pageUrl, UrlOrigin.Link));
            }
        }
    }

    /**
     * Types other than h5 and qvod leave the list alone. When autoRun is false, the item is stored
     * or updated but nothing is shown or played.
     */
    final void onVideoDetected(String pageUrl, String videoUrl, String type, boolean autoRun) {

        DynamicWhiteList.Item item = null;

        if ("h5".equals(type)) {
            // append videoUrl for existing item
            item = this.whiteList.findItem(pageUrl);
            if (item != null) {
                item.videoUrl = videoUrl;
            }
        } else if ("qvod".equals(type)) {
            // The new item starts with started false. If an item for this page already exists,
            // addOrUpdate copies that false onto it, and handleItem below receives this new object
            // rather than the stored one.
            item = new DynamicWhiteList.Item(pageUrl, type, videoUrl, QvodPlayer.getTag(), false);
            this.whiteList.addOrUpdate(item);
        }

        // handle KVideo item
        if (item != null && autoRun) {
            handleItem(item);
        }
    }

    private void resumeItem(String pageUrl, boolean reported) {
        // reset playing and downloading buttons
        VideoUIManager.getInstance().setPlayButtonVisible(false);
        VideoUIManager.getInstance().setDownloadButtonVisible(false);

        // reset current item if need
        DynamicWhiteList.Item item = whiteList.findItem(pageUrl);
        if (item != null) {
            // A qvod item marked started here keeps its play button but does not start by itself.
            if (reported && "qvod".equals(item.type)) {
                item.started = true;
            }

            handleItem(item);
        }
    }

    /**
     * Created lazily on the first download.
     */
    private VideoDownloadProxy downloadProxy = null;

    final void downloadVideo(String videoUrl, String pageUrl) {
        if (downloadProxy == null) {
            downloadProxy = new VideoDownloadProxy();
        }

        // The title of the current tab goes with the download.
        downloadProxy.startDownload(videoUrl, pageUrl, VideoUIManager.getInstance().getCurrentTab().getTitle());
    }

    public VideoSchemeHandler getSchemeHandler() {
        return schemeHandler;
    }

    public void setPersistent(boolean isPersistent) {
        // true loads the saved list; false deletes only the saved file and keeps the items in
        // memory.
        whiteList.loadOrDelete(isPersistent);
    }

    final boolean isEnabled() {
        // Returning false turns off handling of video scheme urls
        return true;
    }

}
