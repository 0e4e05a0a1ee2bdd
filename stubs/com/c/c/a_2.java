/*
 * Stand-in: the animation library's ViewHelper under its obfuscated name (com.c.c is the renamed
 * com.nineoldandroids.view), handing on to the served nineoldandroids ViewHelper.
 */
package com.c.c;

import android.view.View;

import com.nineoldandroids.view.ViewHelper;

public final class a_2 {
    private a_2() {
    }

    /** setAlpha */
    public static void a(View view, float alpha) {
        ViewHelper.setAlpha(view, alpha);
    }

    /** getX */
    public static float d(View view) {
        return ViewHelper.getX(view);
    }

    /** getY */
    public static float e(View view) {
        return ViewHelper.getY(view);
    }

    /** setTranslationX */
    public static void f(View view, float translationX) {
        ViewHelper.setTranslationX(view, translationX);
    }

    /** setTranslationY */
    public static void g(View view, float translationY) {
        ViewHelper.setTranslationY(view, translationY);
    }
}
