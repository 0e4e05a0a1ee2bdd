package com.obvadex.morethreads.tool;

import java.nio.charset.StandardCharsets;

import unnamed.DigestUtils;

public class MD5Util {
    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String MD5(String text) {
        return DigestUtils.digest(text.getBytes(StandardCharsets.UTF_8), "MD5");
    }
}
