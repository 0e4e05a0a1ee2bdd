package com.opera.android.plugin;

/**
 * Statistics event. ACCESS uses only type; ITEM also carries the item key and the action. Create
 * it only through the factories.
 */
public class PluginStatEvent {

    public PluginStatEvent$Type type;
    public String item;
    public PluginStatEvent$ItemAction action;

    private PluginStatEvent() {
    }

    public static PluginStatEvent createAccessEvent() {
        PluginStatEvent event = new PluginStatEvent();
        event.type = PluginStatEvent$Type.ACCESS;
        return event;
    }

    public static PluginStatEvent createItemEvent(String item, PluginStatEvent$ItemAction act) {
        PluginStatEvent event = new PluginStatEvent();
        event.item = item;
        event.type = PluginStatEvent$Type.ITEM;
        event.action = act;
        return event;
    }
}
