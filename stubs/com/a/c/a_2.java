/*
 * Stand-in: the animation library's ViewHelper under another obfuscated name (com.a.c is the
 * renamed com.nineoldandroids.view of another build). It hands on to the served nineoldandroids.
 */
package com.a.c;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public final class a_2 {
    private a_2() {
    }

    /** setAlpha */
    public static void a(View view, float alpha) {
        ViewHelper.setAlpha(view, alpha);
    }
}
