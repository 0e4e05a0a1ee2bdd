package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.SystemUtil;

public class ShareUrlHandler implements ExternalUrlHandler.UrlHandler {
    private static ShareUrlHandler instance;

    public static ShareUrlHandler getInstance() {
        if (instance == null) {
            instance = new ShareUrlHandler();
        }

        return instance;
    }

    private ShareUrlHandler() {
    }

    @Override
    public boolean handleUrl(String url) {
        // This is a prefix match only, so any URL that starts with these characters is claimed.
        return !TextUtils.isEmpty(url) && url.startsWith("examplebrowser://share");
    }

    @Override
    public boolean handleLink(String url) {
        if (!handleUrl(url)) {
            return false;
        }

        try {
            Uri uri = Uri.parse(url);

            String title = uri.getQueryParameter("title");
            String text = uri.getQueryParameter("text");
            String imgUrl = uri.getQueryParameter("img_url");
            String pageUrl = uri.getQueryParameter("page_url");
            // Falls back to img_url when page_url is absent or empty.
            if (TextUtils.isEmpty(pageUrl)) {
                pageUrl = imgUrl;
            }

            // Example: text hello with page_url p gives hello p; with no text, the text is just p.
            text = TextUtils.isEmpty(text) ? pageUrl : text + " " + pageUrl;

            EventDispatcher.post(new ShareRequestEvent(title, text, pageUrl));

            // Report a web page share together with the active tab's URL
            String tabUrl = SystemUtil.getMainActivity().getTabManager().getCurrentTab().getUrl();
            EventDispatcher.post(new ShareTabEvent("web_page", tabUrl));

            return true;
        } catch (UnsupportedOperationException e) {
            return false;
        }
    }
}
