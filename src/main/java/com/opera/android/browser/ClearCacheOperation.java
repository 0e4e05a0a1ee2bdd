/*
 * An empty class with no members; only its type can carry meaning.
 */
package com.opera.android.browser;

public class ClearCacheOperation {
}
