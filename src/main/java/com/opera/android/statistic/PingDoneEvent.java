/*
 * Empty event class with no state; it carries only its type.
 */
package com.opera.android.statistic;

public class PingDoneEvent {
}
