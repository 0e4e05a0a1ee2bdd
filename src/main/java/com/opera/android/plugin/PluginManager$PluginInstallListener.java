package com.opera.android.plugin;

/**
 * Called with the package name once the plugin requested for installation is installed.
 */
public interface PluginManager$PluginInstallListener {

	public abstract void onInstalled(String s);
}
