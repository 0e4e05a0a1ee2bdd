package com.opera.android.plugin;

enum PluginAdapter$EntryType {
	SECTION, SEPARATOR, ITEM
}
