package com.opera.android.feedback;

/**
 * Asks for the feedback screen to be shown.
 */
public class ShowFeedbackEvent {
}
