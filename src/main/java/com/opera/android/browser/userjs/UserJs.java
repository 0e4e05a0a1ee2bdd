package com.opera.android.browser.userjs;

import android.content.Context;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.UnicodeInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

/**
 * One user script: its code plus the URL filter built from its header lines.
 */
public class UserJs {

    private static final String lineSeparator = System
            .getProperty("line.separator");

    private static final Pattern blankLinePattern = Pattern.compile("\\s*");

    /**
     * Object representing the url filtering definitions
     */
    private final UrlFilter urlFilter = new UrlFilter();

    /**
     * Userjs script (js code) to be run
     */
    private String script = null;

    /**
     * Takes the source script (provided as a stream) reads it and extracts the
     * url-filter rules as well as the js code to execute.
     *
     * @param source the stream to load the rules/code from. The stream is closed
     *               when reading finishes.
     * @return {@code true} if the operation succeeded, {@code false} on
     * failure.
     */
    @SuppressWarnings("resource")
    private boolean readScript(InputStream source) {
        assert null != source;
        boolean result = true;
        BufferedReader reader = null;
        UnicodeInputStream ustream = null;
        try {
            // The decoding charset comes from UnicodeInputStream, with the platform default
            // charset passed in.
            ustream = new UnicodeInputStream(source, Charset.defaultCharset()
                    .displayName());
            reader = new BufferedReader(new InputStreamReader(ustream,
                    ustream.getEncoding()));

            String ln;
            StringBuilder sb = new StringBuilder();
            // Despite its name, this becomes true once the first line of code is seen. From then
            // on every line, blank or directive, is kept verbatim.
            boolean firstLine = false;

            // header lines are consumed until the first line of code
            while (null != (ln = reader.readLine())) {
                if (!firstLine) {
                    // Blank lines before the code are dropped.
                    if (isBlank(ln))
                        continue;
                    firstLine = !parseHeader(ln);
                    if (!firstLine)
                        continue;
                }

                // Each kept line gets the platform line separator, including the last one.
                sb.append(ln).append(lineSeparator);
            }

            script = sb.toString();
        } catch (Exception e) {
            // On failure, script keeps its previous value, which is null if nothing was ever
            // loaded.
            result = false;
        } finally {
            // Closing the wrappers here also closes the source stream; callers close it again
            // quietly.
            IOUtils.closeAllQuietly(reader, ustream);
        }

        return result;
    }

    private boolean loadFromAssets(Context context, final String path) {
        InputStream data = null;
        try {
            data = context.getAssets().open(path);
            return readScript(data);
        } catch (Exception e) {
            // the obvious ones (FileNotFound, IO)
        } finally {
            IOUtils.closeQuietly(data);
        }

        return false;
    }

    private boolean loadFromFile(final File path) {
        InputStream data = null;
        try {
            data = new FileInputStream(path);
            return readScript(data);
        } catch (Exception e) {
            // the obvious ones (FileNotFound, IO)
        } finally {
            IOUtils.closeQuietly(data);
        }

        return false;
    }

    /**
     * Reads the (specified) script header from the input string and extracts
     * the filtering rules
     *
     * @param line the {@link String} to parse.
     * @return {@code true} if the line was parsed successfully, {@code false}
     * otherwise
     */
    private boolean parseHeader(final String line) {
        boolean result = false;
        int index = 0;

        // skip the directive prefix
        if (line.startsWith("// @")) {
            index += "// @".length();

            if (line.startsWith("include ", index)) {
                result = true;
                index += "include ".length();
                String s = line.substring(index).trim();

                urlFilter.addRule(UrlFilter.UrlFilterType.INCLUDE, s);
            } else if (line.startsWith("exclude ", index)) {
                result = true;
                index += "exclude ".length();
                String s = line.substring(index).trim();

                urlFilter.addRule(UrlFilter.UrlFilterType.EXCLUDE, s);
            }

        }

        return result;
    }

    /**
     * Returns {@code true} if the string has no meaningful data (except
     * whitespaces), else {@code false}.
     */
    private boolean isBlank(final String line) {
        assert null != line;
        // Matches empty and whitespace-only lines.
        return blankLinePattern.matcher(line).matches();
    }

    // ================ public? methods ============================= //

    public UserJs() {

    }

    /**
     * Returns the script if the url passes the filter, else an empty string.
     */
    public String getScriptFor(String url) {
        // Check if we can use it for the specified url
        if (urlFilter.allows(url)) {
            // Returns the whole code when the filter allows the URL, and "" otherwise.
            return script;
        }

        return "";
    }

    /**
     * Loads the userjs resource from the specifed asset path.
     *
     * @param context    the {@link Context} context to load the files from
     * @param assetsPath path inside of assets folder, with slashes as delimiters.
     * @return {@code true} if the script has been loaded successfully,
     * {@code false} otherwise.
     */
    public boolean loadAsset(Context context, String assetsPath) {
        return loadFromAssets(context, assetsPath);
    }

    public boolean loadFile(File scriptFile) {
        return loadFromFile(scriptFile);
    }
}
