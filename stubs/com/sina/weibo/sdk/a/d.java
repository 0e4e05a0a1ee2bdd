/*
 * Stand-in for the Sina Weibo SDK, which no registry serves, named by its obfuscated names: the
 * sign-in listener: a(Bundle) on success, a(c) on an error, a() when cancelled.
 */
package com.sina.weibo.sdk.a;

import android.os.Bundle;

import com.sina.weibo.sdk.b.c;

public interface d {
    void a(Bundle values);

    void a(c exception);

    void a();
}
