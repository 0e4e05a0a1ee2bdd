package com.opera.android.plugin;

/**
 * Action on a plugin item; each maps to a key in the logged JSON.
 */
public enum PluginStatEvent$ItemAction {
    DETAIL,
    ADD,
    REMOVE,
    DOWNLOAD
}
