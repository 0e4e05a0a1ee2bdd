package com.opera.android.settings;

/**
 * Posted on the EventDispatcher by SettingsManager after a setting's stored value changed.
 */
public class SettingChangedEvent {
    public final String key;

    public SettingChangedEvent(String key) {
        this.key = key;
    }
}
