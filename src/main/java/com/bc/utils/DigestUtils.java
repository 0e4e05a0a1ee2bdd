package com.bc.utils;

import java.nio.charset.StandardCharsets;

public class DigestUtils {
    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String hash(String text) {
        return unnamed.DigestUtils.digest(text.getBytes(StandardCharsets.UTF_8), "MD5");
    }
}
