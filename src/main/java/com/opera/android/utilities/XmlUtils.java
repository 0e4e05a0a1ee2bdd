/*
 * Helpers for reading XML through an XmlPullParser and for writing XML text. moveToStartTag
 * advances a parser to a named start tag, and escapeOrDefault escapes a string's markup
 * characters, using a default when the string is null.
 */
package com.opera.android.utilities;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {
    /**
     * The current event is checked before advancing, so a parser already on the matching start tag
     * stays where it is. Names are compared with equals, so case must match.
     */
    public static void moveToStartTag(XmlPullParser parser, String name) throws XmlPullParserException,
    IOException {
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                if (name.equals(parser.getName())) {
                    break;
                }
            }
            parser.next();
        }
        // If END_DOCUMENT came first, require throws XmlPullParserException, so a normal return
        // leaves the parser on the named start tag.
        parser.require(XmlPullParser.START_TAG, null, name);
    }

    /**
     * Replaces the five predefined XML entities and copies all other characters unchanged.
     * Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;.
     */
    private static String escape(String in) {
        StringBuilder out = new StringBuilder();
        int length = in.length();
        for (int i = 0; i < length; ++i) {
            char current = in.charAt(i);
            switch (current) {
                case '"':
                    out.append("&quot;");
                    break;
                case '&':
                    out.append("&amp;");
                    break;
                case '<':
                    out.append("&lt;");
                    break;
                case '>':
                    out.append("&gt;");
                    break;
                case '\'':
                    out.append("&apos;");
                    break;
                default:
                    out.append(current);
            }
        }
        return out.toString();
    }

    /**
     * A null input returns defaultValue exactly as given, without escaping it.
     */
    public static String escapeOrDefault(String in, String defaultValue) {
        if (in != null)
            return escape(in);
        return defaultValue;
    }
}
