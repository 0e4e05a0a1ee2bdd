/*
 * Formats byte counts for display and turns strings or byte arrays into lowercase hex digests; md5
 * goes through digestString, which encodes the text as UTF-8 and hands the bytes to digest.
 */
package unnamed;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * 对字符串进行摘要生成处理
 */
public final class DigestUtils {
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }

        // z is the power of 1024 that fits into size, which picks the unit letter; for 1536 the
        // log ratio is about 1.06, so z is 1, 1536 / 1024 is 1.5 and the result is "1.5 KB".
        int z = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB", (double) size / Math.pow(1024, z), "KMGTPE".charAt(z - 1));
    }

    /**
     * 摘要生成
     *
     * @param text       原始字符串
     * @param algorithem 摘要算法
     * @return 摘要字符串
     */
    private static String digestString(String text, String algorithem) {
        // Null or empty text yields null rather than the digest of zero bytes.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return digest(text.getBytes("UTF-8"), algorithem);
        } catch (UnsupportedEncodingException e) {
            // Should never happen!
            return null;
        }
    }

    /**
     * MD5摘要生成
     *
     * @param text 原始字符串
     * @return 摘要字符串
     */
    public static String md5(String text) {
        return digestString(text, "MD5");
    }

    /**
     * 摘要生成
     *
     * @param bytes     原始数据
     * @param algorithm 摘要算法
     * @return 摘要字符串
     */
    public static String digest(byte[] bytes, String algorithm) {
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
            messageDigest.reset();
            messageDigest.update(bytes);
        } catch (Exception noSuchAlgorithm) {
            // An unknown algorithm name ends in null rather than an exception.
            return null;
        }
        byte digest[] = messageDigest.digest();
        StringBuilder md5 = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Each byte becomes exactly two hex digits, high nibble then low, so 0x0A gives "0a"
            // and an MD5 result is 32 characters; masking with 0xFF keeps negative bytes from
            // sign-extending.
            md5.append(Integer.toHexString((b & 0xFF) >> 4));
            md5.append(Integer.toHexString(b & 0x0F));
        }
        return md5.toString();
    }
}
