/*
 * Empty marker event class in the history package; it carries no data.
 */
package com.opera.android.history;

class HistorySectionClearedEvent {
}
