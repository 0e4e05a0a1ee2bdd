/*
 * Routes clicks on the news layout's header, its two body rows and its close button to the
 * service's NewsHandler. The three rows open the URL held at holders positions 0, 1 and 2, which
 * setData fills in that order. The close button requests a hide, and any other view is ignored.
 */
package com.opera.android.pushednotification;

import android.view.View;

import com.drarino.browser.R;

class NewsLayout$1 implements View.OnClickListener {
    final NewsLayout layout;

    NewsLayout$1(NewsLayout layout) {
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        // The layout's context must be a DisplayNotificationService, or this cast throws.
        NewsHandler handler = ((DisplayNotificationService) layout.context).getHandler();
        switch (v.getId()) {
            case R.id.widget_header:
                handler.requestOpenUrl(((NewsLayout$ViewHolder) layout.holders.get(0)).url);
                return;
            case R.id.widget_body_first:
                handler.requestOpenUrl(((NewsLayout$ViewHolder) layout.holders.get(1)).url);
                return;
            case R.id.widget_body_second:
                handler.requestOpenUrl(((NewsLayout$ViewHolder) layout.holders.get(2)).url);
                return;
            case R.id.widget_footer_close:
                handler.requestHide();
                return;
            default:
                return;
        }
    }
}
