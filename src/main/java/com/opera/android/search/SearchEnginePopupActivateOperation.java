/*
 * Empty class with no fields or methods, usable only as a type marker.
 */
package com.opera.android.search;

public class SearchEnginePopupActivateOperation {
}
