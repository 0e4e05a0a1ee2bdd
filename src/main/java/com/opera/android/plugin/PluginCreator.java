/*
 * Factory hook that returns a Plugin from create.
 */
package com.opera.android.plugin;

public interface PluginCreator {
  public Plugin create();
}
