/*
 * Event carrying the plugin that changed; PluginAdapter rebuilds its list on it.
 */
package com.opera.android.plugin;

public class PluginChangedEvent {
  public final Plugin plugin;

  PluginChangedEvent(Plugin plugin) {
    this.plugin = plugin;
  }
}
