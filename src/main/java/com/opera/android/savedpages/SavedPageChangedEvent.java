/*
 * Declares an empty class with no fields or methods, for use as a marker event.
 */
package com.opera.android.savedpages;

public class SavedPageChangedEvent {
}
