/*
 * Loads one user script file, splits a leading header from the body, and returns the body for URLs
 * its header rules allow. Header lines of the form // @include or // @exclude feed regular
 * expressions into a UrlMatcher. The rest of the text is kept as the script.
 */
package unnamed;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.UnicodeInputStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.regex.Pattern;

class UserScript {
    private final UrlMatcher urlMatcher = new UrlMatcher();
    private String script = null;
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    private static final Pattern BLANK_LINE = Pattern.compile("\\s*");  // Empty or whitespace.

    public UserScript() {
    }

    private boolean parseHeaderLine(String line) {
        if (!line.startsWith("// @")) {
            return false;
        }

        // Offset 4 skips the "// @" prefix. substring(12) drops that prefix plus the
        // eight-character keyword and its space, so "// @include .*example.*" yields
        // ".*example.*".
        if (line.startsWith("include ", 4)) {
            urlMatcher.addRule(UrlMatcher.RuleType.INCLUDE, line.substring(12).trim());
            return true;
        } else if (line.startsWith("exclude ", 4)) {
            urlMatcher.addRule(UrlMatcher.RuleType.EXCLUDE, line.substring(12).trim());
            return true;
        }

        return false;
    }

    private boolean isBlank(String line) {
        return BLANK_LINE.matcher(line).matches();
    }

    private boolean readScript(InputStream is) {
        UnicodeInputStream uis = null;
        BufferedReader reader = null;

        try {
            boolean inBody = false;
            StringBuilder body = new StringBuilder();

            uis = new UnicodeInputStream(is, Charset.defaultCharset().displayName());
            reader = new BufferedReader(new InputStreamReader(uis, uis.getEncoding()));
            String line;

            // Blank lines before the body are skipped. The first line that is not a recognised
            // include or exclude header, such as // @name, starts the body and is kept. From then
            // on every line is appended, blank or header-like.
            while ((line = reader.readLine()) != null) {
                if (!inBody) {
                    if (isBlank(line)) {
                        continue;
                    }
                    inBody = !parseHeaderLine(line);
                    if (!inBody) {
                        continue;
                    }
                }

                body.append(line);
                // Each line ends with the platform separator, so the body keeps a trailing
                // separator.
                body.append(LINE_SEPARATOR);
            }
            this.script = body.toString();
        } catch (Exception e) {
            // On failure script keeps its previous value, and load reports false.
            return false;
        } finally {
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(uis);
        }

        return true;
    }

    private boolean readFile(File file) {
        boolean result = false;
        InputStream is = null;

        try {
            is = new FileInputStream(file);
            result = readScript(is);
        } catch (Exception e) {
        } finally {
            IOUtils.closeQuietly(is);
        }

        return result;
    }

    public boolean load(File file) {
        return readFile(file);
    }

    /**
     * Returns an empty string for excluded URLs, so callers can append the result unconditionally.
     */
    public String getScriptFor(String url) {
        if (urlMatcher.matches2(url)) {
            return script;
        } else {
            return "";
        }
    }

}
