package com.opera.android;

/**
 * Asks the app to exit.
 */
public class ExitOperation {
}
