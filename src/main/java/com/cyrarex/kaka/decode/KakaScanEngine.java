/*
 * Extracts image feature codes through a native library that the static initializer loads once,
 * and returns them as Base64 text. Each public method passes the image bytes to a native call
 * together with a fixed 9216-byte output buffer. It copies the number of leading bytes that the
 * call reports, encodes them, and then passes the elapsed time to kn.c. Each method returns ""
 * when the input is null or empty, when the native call yields no bytes, or when the native method
 * cannot be linked.
 */
package com.cyrarex.kaka.decode;

import android.graphics.Rect;
import android.text.TextUtils;
import android.util.Base64;

import unnamed.kn;

public class KakaScanEngine {
    public static final String TAG = "KakaScanEngine";

    static {
        // If loading fails, the class still initializes, and later native calls throw
        // UnsatisfiedLinkError, which both public methods catch.
        try {
            System.loadLibrary("PosterScanning");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            kn.a("cm_", "failed to load static lib poster scanning");
        }

    }

    private static native int initAr();

    private static native int imgTest(byte[] data, int width, int height, byte[] out);

    private static native int GetLogoFeature(byte[] data, int width, int height, int left, int top, int rectWidth, int rectHeight, byte[] out);

    private static native int destroyAr();


    /**
     * Converts the rect into left and top plus a width and height taken from right minus left and
     * bottom minus top. For example, Rect(10, 20, 110, 70) becomes a 100 by 50 region at (10, 20).
     */
    public static String getLogoFeature(byte[] data, int width, int height, Rect rect) {
        String encoded = "";
        if(data != null && data.length > 0) {
            long time = System.currentTimeMillis();
            // The native call writes into this buffer, and its return value tells how many leading
            // bytes form the feature.
            byte[] buffer = new byte[9216];

            try {
                int length = GetLogoFeature(data, width, height, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, buffer);
                // A zero or negative length leaves encoded as "", so the method returns "".
                if(length > 0) {
                    byte[] feature = new byte[length];

                    for(int i = 0; i < length; ++i) {
                        feature[i] = buffer[i];
                    }

                    // Flag 0 is Base64.DEFAULT, so the text wraps every 76 characters and ends
                    // with a newline.
                    encoded = Base64.encodeToString(feature, 0);
                }

                time = System.currentTimeMillis() - time;
                if(TextUtils.isEmpty(encoded) || encoded.length() <= 0) {
                    kn.c(TAG, "getPosterFeature解析海报特征码失败，time" + time);
                } else {
                    kn.c(TAG, "getPosterFeature解析海报特征码成功time=" + time + "----" + encoded);
                }
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                kn.a("cm_", "failed to load static lib poster scanning");
            }
        }

        return encoded;
    }

    /**
     * Runs the same copy-and-encode steps as getLogoFeature, but on the whole image through
     * imgTest.
     */
    public static String getPosterFeature(byte[] data, int width, int height) {
        String encoded = "";
        if(data != null && data.length > 0) {
            long time = System.currentTimeMillis();
            byte[] buffer = new byte[9216];

            try {
                int length = imgTest(data, width, height, buffer);
                // Unlike getLogoFeature, length is only clamped at zero; zero or less yields "".
                byte[] feature = new byte[Math.max(length, 0)];

                for(int i = 0; i < length; ++i) {
                    feature[i] = buffer[i];
                }

                encoded = Base64.encodeToString(feature, 0);
                time = System.currentTimeMillis() - time;
                if(TextUtils.isEmpty(encoded) || encoded.length() <= 0) {
                    kn.c(TAG, "getPosterFeature解析海报特征码失败，time" + time);
                } else {
                    kn.c(TAG, "getPosterFeature解析海报特征码成功time=" + time + "----" + encoded);
                }
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                kn.a("cm_", "failed to load static lib poster scanning");
            }
        }

        return encoded;
    }

}
