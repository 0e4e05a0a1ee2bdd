/*
 * Holds one error-page entry and renders it as an HTML fragment: an optional inline image read
 * from the icon file, followed by a link, or by plain coloured text when there is no URL. The
 * markup uses backslash-escaped double quotes, and every value passes through encode, so the
 * result can sit inside a double-quoted string.
 */
package com.opera.android.errorpage;

import android.text.TextUtils;

import com.opera.android.utilities.FileUtils;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Locale;

public class ErrorPageItem {
    private final String title;
    private final String url;
    private final String color;
    private final String iconPath;

    public ErrorPageItem(String title, String url, String color, String icon) {
        this.title = title;
        this.url = url;
        this.color = color;
        this.iconPath = icon;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(url);
    }

    /**
     * The icon file is read as text and must already hold base64 PNG data; its newlines are
     * dropped so the data URI stays on one line, and an empty result adds no image.
     */
    public String toHtml() {
        String ret = "";

        if (!TextUtils.isEmpty(iconPath)) {
            File inputFile = new File(iconPath);
            String base64File = FileUtils.readFile(inputFile, Charset.defaultCharset());
            if (!TextUtils.isEmpty(base64File)) {
                base64File = base64File.replace("\n", "");
                ret = String.format(Locale.US, "<img id=\\\"icon\\\" src=\\\"data:image/png;base64,%s\\\" />&nbsp;", base64File);
            }
        }

        if (TextUtils.isEmpty(url)) {
            ret += String.format(Locale.US, "<a style=\\\"color:%s\\\">%s</a>", encode(color), encode(title));
        } else {
            ret += String.format(Locale.US, "<a href=\\\"%s\\\" id=\\\"link_to_click\\\" style=\\\"color:%s\\\">%s</a>", encode(url), encode(color), encode(title));
        }

        return ret;
    }

    /**
     * String.valueOf turns null into the text null. Example: a"b\ becomes a&quot;b&#92;, and line
     * breaks become numeric entities, so no raw quote, backslash or newline reaches the escaped
     * string.
     */
    private static String encode(String value) {
        return TextUtils.htmlEncode(String.valueOf(value))
                .replace("\\", "&#92;")
                .replace("\n", "&#10;")
                .replace("\r", "&#13;");
    }
}
