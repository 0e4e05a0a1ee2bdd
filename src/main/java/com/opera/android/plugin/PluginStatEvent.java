/*
 * Carries a statistics event for the plugin UI. An access event holds only its type, while an item
 * event also holds a package name and one of four actions. PluginManager's EventHandler turns each
 * event into a JSON record for EventLogger.
 */
package com.opera.android.plugin;

public class PluginStatEvent {

    public Type type;
    public String item;
    public ItemAction action;

    private PluginStatEvent() {
    }

    public static PluginStatEvent createAccessEvent() {
        PluginStatEvent event = new PluginStatEvent();
        event.type = Type.ACCESS;
        return event;
    }

    public static PluginStatEvent createItemEvent(String item, ItemAction act) {
        PluginStatEvent event = new PluginStatEvent();
        event.item = item;
        event.type = Type.ITEM;
        event.action = act;
        return event;
    }

    public enum ItemAction {
        DETAIL,
        ADD,
        REMOVE,
        DOWNLOAD
    }

    public enum Type {
        ACCESS,
        ITEM
    }
}
