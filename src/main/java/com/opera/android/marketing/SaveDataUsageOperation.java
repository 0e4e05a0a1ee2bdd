package com.opera.android.marketing;

/**
 * Asks for the data usage counters to be written to storage.
 */
public class SaveDataUsageOperation {
}
