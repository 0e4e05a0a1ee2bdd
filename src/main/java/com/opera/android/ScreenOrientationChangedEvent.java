package com.opera.android;

/**
 * Posted when the screen turns between portrait and landscape.
 */
public class ScreenOrientationChangedEvent {
}
