/*
 * Stand-in: the animation library's AnimatorListenerAdapter under its obfuscated name: a
 * listener whose callbacks do nothing until overridden.
 */
package com.c.a;

public abstract class d implements b {
    @Override
    public void a(a_2 animator) {
    }

    @Override
    public void b(a_2 animator) {
    }

    @Override
    public void c(a_2 animator) {
    }

    @Override
    public void d(a_2 animator) {
    }
}
