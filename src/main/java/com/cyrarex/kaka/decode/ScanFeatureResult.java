/*
 * Holds an encoded feature string, its region, and a ju instance together.
 */
package com.cyrarex.kaka.decode;

import android.graphics.Rect;

import unnamed.ju;

public class ScanFeatureResult {
    public String feature;
    public Rect rect;
    public ju imageWrapper;
}
