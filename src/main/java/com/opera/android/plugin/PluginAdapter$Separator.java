package com.opera.android.plugin;

class PluginAdapter$Separator implements PluginAdapter$Entry {
	@Override
	public long getItemId() {
		return -9223372036854775808L;
	}

	@Override
	public PluginAdapter$EntryType getType() {
		return PluginAdapter$EntryType.SEPARATOR;
	}
}
