/*
 * Turns a string into its lowercase hexadecimal MD5 digest of its UTF-8 bytes, returning null for
 * null or empty input or when the encoding or algorithm is unavailable. md5 encodes the string,
 * and digest hashes the bytes and hex-formats them.
 */
package unnamed;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class Md5Util {

    static String md5(String input) {
        if (TextUtils.isEmpty(input)) {
            return null;
        }
        try {
            byte[] dataBytes = input.getBytes("UTF-8");
            return digest(dataBytes, "MD5");
        } catch (UnsupportedEncodingException e) {
        }
        return null;
    }

    private static String digest(byte[] data, String algorithm) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
            messageDigest.update(data);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        byte[] hash = messageDigest.digest();
        final StringBuilder builder = new StringBuilder(2 * hash.length);
        for (byte b : hash) {
            // Each byte becomes two hex digits, high nibble first. For example, 0xA3 gives "a"
            // then "3", so a 16-byte MD5 yields 32 characters.
            builder.append(Integer.toHexString((b & 0xFF) >> 4));
            builder.append(Integer.toHexString((b & 0xF)));
        }
        return builder.toString();
    }
}
