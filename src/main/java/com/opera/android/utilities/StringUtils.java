package com.opera.android.utilities;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.opera.android.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class StringUtils {

    /**
     * Converts Bytes to a string using standard kB/MB/GB
     */
    public static String formatFileSize(long bytes) {
        return formatBytes(bytes);
    }

    public static String formatProgress(long current, long max) {
        return formatBytesProgress(current, max);
    }

    public static boolean isEmpty(String text) {
        return TextUtils.isEmpty(text);
    }

    public static boolean isUrl(String text) {
        return UrlUtils.isUrl(text);
    }

    public static String trimEnd(String text, String suffix) {
        return stripSuffix(text, suffix);
    }

    /** A digest of the text for signing requests: its MD5 in hex. */
    public static String digest(String text) {
        return md5(text);
    }

    public static String formatBytes(long bytes) {
        // Values under 1024 return here, so the unit index below is at least 1 and charAt(letter -
        // 1) stays in range.
        if (bytes < 1024) { // bytes
            return bytes + " B";
        }

        double maxValue = bytes;
        // Index of the largest 1024 power not above the value: 1536 gives about 1.06, so index 1
        // and "1.5 KB"; Long.MAX_VALUE gives 6.3, so index 6 and 'E'.
        int letter = (int) (Math.log(maxValue) / Math.log(1024));
        return String.format(Locale.US, "%.1f %cB", maxValue / Math.pow(1024, letter),
                "KMGTPE".charAt(letter - 1));
    }

    /**
     * Converts seconds to a string using m/h
     */
    public static String formatDuration(long seconds) {
        Context context = SystemUtil.getAppContext();
        // Units are truncated, not rounded: 119 gives 1 minute and 7199 gives 1 hour. Negative
        // input falls into this branch.
        if (seconds < 60) { // seconds
            return seconds + context.getString(R.string.second);
        } else if (seconds < 3600) { // minutes
            return (seconds / 60) + context.getString(R.string.minute);
        } else { // hours
            return (seconds / 3600) + context.getString(R.string.hour);
        }

    }

    /**
     * Converts bytes to a string using standard kB/MB/GB
     */
    public static String formatBytesProgress(long current, long max) {
        // Below 1024 only the byte count is printed, even when max is known.
        if (current < 1024) { // bytes
            return current + " B";
        }

        // Both numbers share the unit of the larger one. For current 2048 and max 3145728 the
        // index is 2, so the text is "0.0/3.0 MB".
        double maxValue = Math.max(current, max);
        int letter = (int) (Math.log(maxValue) / Math.log(1024));
        double divisor = Math.pow(1024, letter);

        // A max of zero or less means the total is unknown, so only current is printed.
        if (max > 0) {
            return String.format(Locale.US, "%.1f/%.1f %cB", current / divisor, max / divisor,
                    "KMGTPE".charAt(letter - 1));
        } else {
            return String.format(Locale.US, "%.1f %cB", current / divisor, "KMGTPE".charAt(letter - 1));
        }
    }

    /**
     * Gets a Base64 string representation of a serialized object.
     * @param state Object to be converted to representational string.
     * @return Returns the Base64 string of state, or an empty string if state is null.
     */
    public static String serializeToString(Object state) throws IOException {
        // Null becomes the empty string, which deserializeString turns back into null.
        if (state == null) {
            return "";
        }

        ByteArrayOutputStream byteos = new ByteArrayOutputStream();
        ObjectOutputStream objos = new ObjectOutputStream(byteos);
        objos.writeObject(state);

        // ObjectOutputStream buffers its output, so the stream has to be flushed or closed before
        // byteos is read.
        IOUtils.close(objos);
        // Base64.DEFAULT wraps lines, and decoding with DEFAULT accepts them.
        return new String(Base64.encode(byteos.toByteArray(), Base64.DEFAULT));
    }

    /**
     * Gets the original object from a Base64 string representation of a serialized object.
     * @param str A representational string. This should be a proper result of serializeToString().
     * @return Returns the original object, or null if str is empty.
     */
    public static Object deserializeString(String str) throws IOException, ClassNotFoundException {
        // Only the empty string maps to null; a null str throws here.
        if (str.length() == 0) {
            return null;
        }

        byte[] data = Base64.decode(str.getBytes(), Base64.DEFAULT);
        ObjectInputStream obis = new ObjectInputStream(new ByteArrayInputStream(data));
        Object result = obis.readObject();
        IOUtils.close(obis);
        return result;
    }

    /**
     * Apply SHA-1 hashing to an input string.
     * @param text Text to be hashed.
     * @return SHA-1 hashed text. If something failed while hashing (Charset not available?),
     * returns null.
     */
    public static String sha1(String text) {
        return hashString(text, "SHA-1");
    }

    /**
     * Apply MD5 hashing to an input string.
     * @param text Text to be hashed.
     * @return MD5 hashed text. If something failed while hashing (Charset not available?), returns
     * null.
     */
    public static String md5(String text) {
        return hashString(text, "MD5");
    }

    /**
     * Applies given hashing to the input string.
     * @param text Text to be hashed.
     * @param type Type of hasher. Should be one of from the below list:
     *            <br>
     *            - MD5<br>
     *            - SHA-1<br>
     *            - SHA-256<br>
     *            - SHA-384<br>
     *            - SHA-512
     * @return Hashed text. If text is empty or something failed (Charset not available? Type not
     * supported by MessageDigest?), returns null.
     */
    private static String hashString(String text, String type) {
        // Null or empty text gives null, not the digest of empty input.
        if (TextUtils.isEmpty(text)) {
            return null;
        }

        try {
            // UTF-8 is fixed so the same text hashes the same whatever the device's default
            // charset.
            return digestToHex(text.getBytes("UTF-8"), type);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Apply digest algorithm to an input and return the result as a hex string.
     * @param input Array of bytes to be hashed.
     * @param algorithm Name of the hashing algorithm, e.g. "SHA-1" or "MD5".
     * @return Hex string produced as a result of algorithm on input array of bytes. If something
     * has gone wrong, null is returned.
     */
    public static String digestToHex(byte[] input, String algorithm) {
        MessageDigest md;

        try {
            md = MessageDigest.getInstance(algorithm);
            md.reset();
            md.update(input);
        } catch (Exception e) {
            return null;
        }

        byte[] result = md.digest();
        StringBuilder builder = new StringBuilder(result.length * 2); // bytes expanded to hex
        for (byte b : result) {
            // Each byte always gives two lowercase hex digits, high nibble first, so leading zeros
            // stay: 0x0A becomes "0a". SHA-1 gives 40 characters and MD5 gives 32.
            builder.append(Integer.toHexString((b & 0xF0) >> 4));
            builder.append(Integer.toHexString(b & 0x0F));
        }

        return builder.toString();
    }

    /**
     * @return True if input text contains CJK characters (China, Japan, Korea).
     */
    public static boolean containsCjk(String text) {
        // A null text throws here.
        char[] chars = text.toCharArray();
        for (char c : chars) {
            if (isCjkChar(c)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return True if every character of the text is ASCII (below 128).
     */
    public static boolean isAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) >= 128) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return Test if given character is CJK (China, Japan, Korea).
     */
    public static boolean isCjkChar(char c) {
        // Covers the Hangul syllable block and the CJK Unified Ideographs range only. Text with
        // only kana, or only characters outside these ranges, returns false.
        return ('\uAC00' <= c && c <= '\uD7A3') || ('\u4E00' <= c && c <= '\u9FCC');
    }

    /**
     * @return Input text having first character capitalised.
     */
    public static String capitalize(String input) {
        if (TextUtils.isEmpty(input))
            return input;

        // Only the first UTF-16 char changes; the rest is kept as is.
        return Character.toUpperCase(input.charAt(0)) + input.substring(1);
    }

    /**
     * @return Input text having given prefix removed from beginning of the text. This method
     * will remove prefix as much times as needed.
     */
    public static String stripPrefix(String text, String prefix) {
        // An empty prefix must return early, because every string starts with "" and the loop
        // below would never end.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(prefix)) {
            return text;
        }

        // Removes every leading copy: "aaab" with "a" gives "b", and text made only of copies
        // gives "".
        while (!TextUtils.isEmpty(text) && text.startsWith(prefix)) {
            text = text.substring(prefix.length());
        }

        return text;
    }

    /**
     * @return Input text having given suffix removed from ending of the text. This method will remove
     * suffix as much times as needed.
     */
    public static String stripSuffix(String text, String suffix) {
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(suffix)) {
            return text;
        }

        while (!TextUtils.isEmpty(text) && text.endsWith(suffix)) {
            text = text.substring(0, text.length() - suffix.length());
        }

        return text;
    }

    /**
     * @return Input text having given affix (prefix+suffix) removed from both ending of the text. This
     * method will remove affix as much times as needed.
     */
    public static String stripBothEnds(String text, String deletable) {
        // "--a--" with "-" gives "a".
        text = stripSuffix(text, deletable);
        text = stripPrefix(text, deletable);
        return text;
    }

    /**
     * @return List of substrings that is a result of splitting the input text on the given delimiter.
     */
    public static List<String> splitToList(String text, char delimiter, boolean keepEmptyLast) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(text)) {
            return result;
        }

        int start = 0;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Empty fields are kept anywhere when keepEmptyLast is set, but a trailing delimiter
            // never adds one: "a,,b," gives [a, "", b], or [a, b] without the flag.
            if (chars[i] == delimiter) {
                if (i > start) {
                    String substring = text.substring(start, i);
                    result.add(substring);
                } else if (keepEmptyLast) {
                    result.add("");
                }
                start = i + 1;
            }
        }

        if (start != chars.length) {
            String substring = text.substring(start);
            result.add(substring);
        }

        return result;
    }

    public static String formatPercent(double value) {
        // The percent format multiplies by 100 and uses the default locale, so 0.256 gives "26%"
        // with locale-dependent symbols.
        NumberFormat formatter = NumberFormat.getPercentInstance();
        formatter.setMaximumFractionDigits(0);
        return formatter.format(value);
    }

    public static boolean isQuoteChar(char ch) {
        return ch == '"' || // generic quote
                ch == '\u00AB' || '\u00BB' == ch || // French Guillemets
                ch == '\u201C' || ch == '\u201D' || // English quotes
                ch == '\u201E'; // German low quote
    }
}
