/*
 * Empty class; SearchEnginePopupFragment posts an instance through EventDispatcher when it
 * detaches.
 */
package com.opera.android.search;

public class SearchEnginePopupCloseEvent {
}
