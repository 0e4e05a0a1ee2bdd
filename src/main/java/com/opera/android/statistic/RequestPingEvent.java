package com.opera.android.statistic;

/**
 * Asks for the statistics ping to be sent now.
 */
public class RequestPingEvent {
}
