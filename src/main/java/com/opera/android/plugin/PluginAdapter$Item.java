package com.opera.android.plugin;

class PluginAdapter$Item implements PluginAdapter$Entry {
	private final Plugin plugin;

	public PluginAdapter$Item(Plugin plugin) {
		this.plugin = plugin;
	}

	@Override
	public long getItemId() {
		return (long) this.plugin.getId().hashCode();
	}

	@Override
	public PluginAdapter$EntryType getType() {
		return PluginAdapter$EntryType.ITEM;
	}

	String getTitle() {
		return this.plugin.getTitle();
	}

	String getStatus() {
		return this.plugin.getStatus();
	}

	Object getIcon() {
		return this.plugin.getIcon(1);
	}

	Plugin getPlugin() {
		return this.plugin;
	}
}
