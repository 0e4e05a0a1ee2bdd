/*
 * Holds no members, and its private constructor prevents instantiation from outside.
 */
package com.opera.android.price;

class PriceUtils {
    private PriceUtils() {
    }
}
