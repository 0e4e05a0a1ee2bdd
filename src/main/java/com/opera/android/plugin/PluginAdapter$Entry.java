package com.opera.android.plugin;

interface PluginAdapter$Entry {

	long getItemId();

	PluginAdapter$EntryType getType();
}
