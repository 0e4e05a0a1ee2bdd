/*
 * Stand-in for the Sina Weibo SDK, which no registry serves, named by its obfuscated names: an
 * error of the Weibo sign-in.
 */
package com.sina.weibo.sdk.b;

public class c extends RuntimeException {
    public c(String message) {
        super(message);
    }
}
