/*
 * Share target that shortens the link before sending. startActivity stores the bundle and the
 * intent built from it, then asks ShortUrlUtils to shorten "linkUrl". The handler appends either
 * the short URL or, on failure, the original link to the bundle's "text" and starts the stored
 * intent.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.opera.android.utilities.ShortUrlUtils;

public class ShortUrlShareTarget extends ResolveShareTarget {

    private Bundle extras;

    private Intent shareIntent;

    public ShortUrlShareTarget(Context ctx, ResolveInfo rInfo, int priority){
        super(ctx,rInfo,priority);
    }
    @Override
    protected void startActivity(Bundle bundle){
        // Kept in fields because the handler runs later and reads them; a second share before the
        // reply arrives replaces them.
        extras = bundle;
        shareIntent = createIntent(bundle);
        String shareUrl = bundle.getString("linkUrl");
        ShortUrlUtils.shortenUrl(context, shareUrl, urlResponseHandler);
    }

    //Interface waiting for short url returns
    ShortUrlUtils.ShortUrlResponseHandler urlResponseHandler = new ShortUrlUtils.ShortUrlResponseHandler() {

        @Override
        public void onSuccess(String shortUrl) {
            String newUrl = shortUrl;
            sendText(extras.getString("text") + newUrl);
        }

        @Override
        public void onFailure(int errorCode) {
            String newUrl = extras.getString("linkUrl");
            sendText(extras.getString("text") + newUrl);
        }

        private void sendText(String url){
            try{
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                context.startActivity(shareIntent);
            } catch (Exception e){
            }
        }
    };
}
