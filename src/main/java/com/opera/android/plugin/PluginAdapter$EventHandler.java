package com.opera.android.plugin;

class PluginAdapter$EventHandler {
	final PluginAdapter adapter;

	PluginAdapter$EventHandler(PluginAdapter adapter) {
		this.adapter = adapter;
	}

	public void onPluginChanged(PluginChangedEvent event) {
		adapter.reload();
		adapter.notifyDataSetChanged();
	}
}
