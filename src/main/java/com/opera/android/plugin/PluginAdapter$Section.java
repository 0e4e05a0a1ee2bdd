package com.opera.android.plugin;

class PluginAdapter$Section implements PluginAdapter$Entry {
	final PluginAdapter$Section$Type type;

	PluginAdapter$Section(PluginAdapter$Section$Type type) {
		this.type = type;
	}

	@Override
	public long getItemId() {
		return -9223372036854775808L;
	}

	@Override
	public PluginAdapter$EntryType getType() {
		return PluginAdapter$EntryType.SECTION;
	}
}
