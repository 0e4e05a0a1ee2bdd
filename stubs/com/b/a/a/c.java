/*
 * Stand-in: the charset detector's match (obfuscated name), handing on to the platform's ICU
 * CharsetMatch.
 */
package com.b.a.a;

import android.icu.text.CharsetMatch;

public class c {
    private final CharsetMatch match;

    c(CharsetMatch match) {
        this.match = match;
    }

    /** getConfidence, 0 to 100 */
    public int a() {
        return match.getConfidence();
    }

    /** getName */
    public String b() {
        return match.getName();
    }
}
