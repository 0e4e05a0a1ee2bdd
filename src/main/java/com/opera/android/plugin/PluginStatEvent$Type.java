package com.opera.android.plugin;

/**
 * ACCESS logs a bare count; ITEM logs an action on one item.
 */
public enum PluginStatEvent$Type {
    ACCESS,
    ITEM
}
