package com.opera.android;

/**
 * Asks for the download settings to be shown.
 */
public class ShowDownloadSettingsOperation {
}
