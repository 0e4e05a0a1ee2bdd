/*
 * Declares an empty class with no fields, methods or explicit constructor.
 */
package com.opera.android.plugin;

public class PluginUIExitOperation {
}
