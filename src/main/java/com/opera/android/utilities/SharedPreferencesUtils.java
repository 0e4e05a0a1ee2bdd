/*
 * Empty class with no fields or methods.
 */
package com.opera.android.utilities;

public class SharedPreferencesUtils {}
