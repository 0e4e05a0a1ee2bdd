/*
 * Lists the kinds of settings section; the adapter uses each ordinal as a list view type.
 */
package com.opera.android.settings;

enum DrarinoSettingsAdapter$SettingsSectionType {
    BASIC,
    ADVANCED,
    HELP,
    DEBUG
}
