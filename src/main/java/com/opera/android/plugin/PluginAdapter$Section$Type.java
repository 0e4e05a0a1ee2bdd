package com.opera.android.plugin;

enum PluginAdapter$Section$Type {
	INSTALLED, UNINSTALLED
}
