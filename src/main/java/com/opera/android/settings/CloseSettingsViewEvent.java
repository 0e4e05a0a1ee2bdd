package com.opera.android.settings;

/**
 * Asks for the settings screen to be closed.
 */
public class CloseSettingsViewEvent {
}
