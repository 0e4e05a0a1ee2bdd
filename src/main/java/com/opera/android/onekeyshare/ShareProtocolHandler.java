package com.opera.android.onekeyshare;

import android.net.Uri;
import android.text.TextUtils;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.ExternalProtocolsHandler;
import com.opera.android.utilities.SystemUtil;

public class ShareProtocolHandler implements ExternalProtocolsHandler.ProtocolIntercepter {
    private static ShareProtocolHandler instance;

    private ShareProtocolHandler() {
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    public static ShareProtocolHandler getInstance() {
        if (null == instance)
            instance = new ShareProtocolHandler();
        return instance;
    }

    @Override
    public boolean interceptUrl(String targetUrl) {
        // A plain prefix test, so any URL that begins with these characters matches, including
        // ones that continue the path.
        return !TextUtils.isEmpty(targetUrl) && targetUrl.startsWith("drarino://share");
    }

    @Override
    public boolean interceptOriginUrl(String originUrl) {
        if (interceptUrl(originUrl)) {
            try {
                final Uri uri = Uri.parse(originUrl);
                // Missing parameters come back as null and are stored as null on the entity.
                final String title = uri.getQueryParameter("title");
                final String description = uri.getQueryParameter("text");
                final String imgUrl = uri.getQueryParameter("img_url");
                final String link = uri.getQueryParameter("page_url");

                final ShareEntity entity = ShareEntity.create();
                entity.setTitle(title);
                entity.setText(description);
                entity.setImageUrl(imgUrl);
                entity.setUrl(link);
                EventDispatcher.post(new OneKeyShareEvent(entity));

                // Records where the share came from, using the current tab's URL.
                final String pageUrl = SystemUtil.getMainActivity().getTabManager().getCurrentTab().getUrl();
                EventDispatcher.post(new ShareInvokeEvent("web_page", pageUrl));
                return true;
            } catch (UnsupportedOperationException exp) {
                // Not a hierarchical URI, so it has no query parameters
            }
        }
        return false;
    }
}
