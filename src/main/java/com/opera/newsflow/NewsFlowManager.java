package com.opera.newsflow;

import android.content.Context;

import com.opera.android.onlineconfig.OnlineConfiguration;

/**
 * The news feed's entry point: it keeps the application context that the feed's classes use,
 * and tells whether news may be fetched ahead for the message notifications.
 */
public class NewsFlowManager {

    private static final NewsFlowManager instance = new NewsFlowManager();

    private static Context context;

    private NewsFlowManager() {
    }

    public static NewsFlowManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        NewsFlowManager.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Whether the online configuration lets news be fetched ahead of time.
     */
    public boolean isPreloadEnabled() {
        return OnlineConfiguration.getInstance().getConfig().message.enabled;
    }
}
