/*
 * Decides whether a URL is in scope for a user script, using an ordered list of case-insensitive
 * regular-expression include and exclude rules.
 */
package unnamed;

import android.text.TextUtils;
import android.webkit.URLUtil;

import com.opera.android.utilities.UrlUtils;

import java.net.URL;
import java.util.LinkedList;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

class UrlMatcher {

    enum RuleType { INCLUDE, EXCLUDE }

    private final LinkedList<Rule> rules = new LinkedList<Rule>();

    void addRule(RuleType type, String pattern) {
        Pattern p = null;
        try {
            p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        } catch (PatternSyntaxException e) {
            return;
        }
        // Added at the front, so the most recently added rule is tested first. A pattern that
        // fails to compile is dropped without error.
        rules.addFirst(new Rule(type, p));
    }

    private String normalizeUrl(String url) {
        if (!UrlUtils.isJavascriptUrl(url)) {
            if (-1 == url.indexOf("://")) {
                url = "http://" + url;
            }
        }

        if (!URLUtil.isNetworkUrl(url)) {
            return url;
        }

        try {
            URL u = new URL(url);
            if (TextUtils.isEmpty(u.getFile()) && TextUtils.isEmpty(u.getRef())) {
                url += "/";
            }
        } catch (Exception e) {
            return "";
        }

        return url;
    }

    /**
     * The first rule whose pattern matches the whole normalized URL decides the result. With no
     * matching rule, or no rules at all, the URL is included.
     */
    boolean matches2(String url) {
        final String u = normalizeUrl(url);
        for (Rule rule : rules) {
            if (rule.matches3(u)) {
                return RuleType.INCLUDE == rule.type;
            }
        }
        return true;
    }

    class Rule {

        private final RuleType type;
        private final Pattern pattern;

        public Rule(RuleType type, Pattern pattern) {
            this.type = type;
            this.pattern = pattern;
        }

        public boolean matches3(String url) {
            return (url != null) && pattern.matcher(url).matches();
        }
    }
}
