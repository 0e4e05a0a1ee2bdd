/*
 * Declares an empty class with no fields or methods.
 */
package com.opera.android;

public class DrarinoBuildConfig {
}
