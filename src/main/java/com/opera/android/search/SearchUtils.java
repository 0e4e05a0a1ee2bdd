/*
 * Declares an empty class with no fields or methods.
 */
package com.opera.android.search;

public class SearchUtils {

}
