/*
 * Empty event posted by MostVisitedHistoryManager after its ids are cleared or an id is removed.
 */
package com.opera.android.history;

public class MostVisitedHistoryChangedEvent {
}
