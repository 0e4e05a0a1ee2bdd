/*
 * Declares an empty public class with no fields or methods.
 */
package com.opera.android.statistic;

public class Test {
}
