package com.opera.android.pushednotification;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Container for the views of one news item
 */
class NewsLayout$ViewHolder {

    /**
     * The clickable view. url is the click target, and brief or image stays null for holders
     * without those views.
     */
    View container;

    String url;

    TextView title;

    TextView brief;

    ImageView image;

    NewsLayout$ViewHolder() {
    }
}
