package com.opera.android;

/**
 * Posted when the user has gone through the first-start guide.
 */
public class GuideFinishedEvent {
}
