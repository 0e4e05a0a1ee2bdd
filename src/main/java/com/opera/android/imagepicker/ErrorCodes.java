/*
 * Holder class that cannot be instantiated and declares nothing but its private constructor.
 */
package com.opera.android.imagepicker;

public class ErrorCodes {
    private ErrorCodes() {}
}
