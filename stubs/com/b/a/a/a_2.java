/*
 * Stand-in: a charset detector that the code names by its obfuscated name (the detector of an
 * ICU-style library). It hands the work on to the ICU CharsetDetector that the platform ships.
 */
package com.b.a.a;

import android.icu.text.CharsetDetector;

public class a_2 {
    private final CharsetDetector detector = new CharsetDetector();

    /** setText */
    public a_2 a(byte[] data) {
        detector.setText(data);
        return this;
    }

    /** detect: the best match, or null */
    public c a() {
        android.icu.text.CharsetMatch match = detector.detect();
        return match == null ? null : new c(match);
    }
}
