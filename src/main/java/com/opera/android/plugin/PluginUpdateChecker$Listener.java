package com.opera.android.plugin;

/**
 * Called on the main thread, with null on any failure.
 */
public interface PluginUpdateChecker$Listener {
    public void onResponse(PluginUpdateChecker$Response response);
}
