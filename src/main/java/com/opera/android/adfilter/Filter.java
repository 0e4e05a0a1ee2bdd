/*
 * Holds one blocking or exception rule and tests requests against it, compiling lazily on the
 * first matches call. parsePattern splits a trailing "$" option list from the rule, turning type
 * names into a bitmask, "third-party" into a party mask and "domain=" into a domain table, then
 * converts the rest into a URL regex. matches rejects by type mask, then party, then first-party
 * domain, and finally runs the regex with find.
 */
package com.opera.android.adfilter;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Filter {

    /**
     * Matches a "$" followed by comma-separated options at the end of the text, each optionally
     * "~"-negated and optionally "=value", e.g. "$script,~third-party" in
     * "ads$script,~third-party".
     */
    private static final Pattern optionsPattern = Pattern.compile("\\$~?[\\w\\-]+(?:=[^,\\s]+)?(?:,~?[\\w\\-]+(?:=[^,\\s]+)?)*$");
    private static final Map typeOptions = new HashMap();
    /**
     * Stays false until parsePattern runs on the first matches call.
     */
    private boolean compiled = false;
    /**
     * Rule text with the option suffix removed.
     */
    private String pattern;
    private boolean exception = false;
    /**
     * Null when the rule has no "domain=" option; maps a domain to whether the rule applies there.
     */
    private Map domainOptions;
    private final String rawText;
    // Bit 1: first-party requests, bit 2: third-party requests
    private int partyMask;
    private int typeMask;
    private Pattern urlPattern;

    static {
        // Assigns bits in list order: script 1, image 2, stylesheet 4, and so on up to donottrack
        // 4096; "all" is -1, every bit set.
        int i = 0;
        String[] optionNames = new String[]{"script", "image", "stylesheet", "object", "subdocument", "media", "document", "elemhide", "object-subrequest", "font", "other", "xmlhttprequest", "donottrack"};
        while (i < optionNames.length) {
            typeOptions.put(optionNames[i], Integer.valueOf(1 << i));
            i++;
        }
        typeOptions.put("all", Integer.valueOf(-1));
    }

    public Filter(String text, boolean isException) {
        this.rawText = text;
        this.exception = isException;
    }

    static int getTypeMask(String typeOptionName) {
        // The name must be a key of typeOptions; an unknown name unboxes null and throws
        // NullPointerException.
        return ((Integer) typeOptions.get(typeOptionName)).intValue();
    }

    private void parsePattern(String unparsedText) {
        String options = null;
        int mask = 0;
        this.partyMask = 0;
        int excludedTypes = 0;
        int includedTypes = 0;
        Matcher matcher = optionsPattern.matcher(unparsedText);
        // Without an option suffix the whole text is the pattern, the type mask becomes all and
        // partyMask stays 0.
        if (!matcher.find()) {
            this.pattern = unparsedText;
        } else {
            options = matcher.group();
            // E.g. "||ads.com^$script" gives pattern "||ads.com^" and options "$script".
            this.pattern = unparsedText.substring(0, unparsedText.length() - options.length());
            String[] optionItems = options.substring(1).toLowerCase(Locale.US).split(",");
            for (String option : optionItems) {
                if (!TextUtils.isEmpty(option)) {
                    if (option.startsWith("domain=")) {
                        // A later "domain=" option replaces an earlier one.
                        this.domainOptions = parseDomains(option.substring("domain=".length()));
                    } else {
                        boolean negated = option.charAt(0) == '~';
                        if (negated) {
                            option = option.substring(1);
                        }
                        if (typeOptions.containsKey(option)) {
                            if (negated) {
                                excludedTypes |= ((Integer) typeOptions.get(option)).intValue();
                            } else {
                                includedTypes |= ((Integer) typeOptions.get(option)).intValue();
                            }
                        } else if (option.equals("third-party")) {
                            // "third-party" sets bit 2 and "~third-party" bit 1; both together
                            // give 3, which allows either party, and unknown options are ignored.
                            this.partyMask = (negated ? 1 : 2) | this.partyMask;
                        }
                    }
                }
            }
        }
        // With no positive type option the rule starts from all types before exclusions are
        // removed.
        if (includedTypes != 0) {
            mask = includedTypes;
        } else {
            mask = ((Integer) typeOptions.get("all")).intValue();
        }
        // x ^ -1 is bitwise NOT, so "$~image,~script" gives -1 & ~3, every type except image and
        // script.
        this.typeMask = mask & (excludedTypes ^ -1);
        // '*' becomes ".*", leading '|' characters and a trailing '^' are dropped, and a trailing
        // '|' becomes '$'. Every other '^' becomes a separator class and all other characters are
        // matched literally. The prefix anchors the rule right after the scheme with any
        // subdomains, e.g. "ads.com^" becomes "://([^/]+\.)?ads\.com".
        unparsedText = this.pattern;
        while (unparsedText.startsWith("|")) {
            unparsedText = unparsedText.substring(1);
        }
        if (unparsedText.endsWith("^")) {
            unparsedText = unparsedText.substring(0, unparsedText.length() - 1);
        }
        unparsedText = "://([^/]+\\.)?" + (unparsedText.endsWith("|") ? toRegex(unparsedText.substring(0, unparsedText.length() - 1)) + "$" : toRegex(unparsedText));
        this.urlPattern = Pattern.compile(unparsedText);
        this.compiled = true;
    }

    private static String toRegex(String text) {
        StringBuilder regex = new StringBuilder();
        // Quotes each character separately, e.g. "a*b" becomes \Qa\E.*\Qb\E.
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '*') {
                regex.append(".*");
            } else if (c == '^') {
                // Matches one character other than '-', '.', '%', an ASCII letter or a digit.
                regex.append("[^\\-.%a-zA-Z0-9]");
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return regex.toString();
    }

    /**
     * Turns "example.com|~ads.example.com" into {example.com: true, ads.example.com: false, "":
     * true}; the "" entry is true only if some domain was negated.
     */
    private Map parseDomains(String domainsText) {
        Map domains = new HashMap();
        // Empty text yields an empty map, which matchesDomain treats as no restriction.
        if (!TextUtils.isEmpty(domainsText)) {
            String[] domainItems = domainsText.split("\\|");
            boolean domainsExcluded = false;
            for (String domainText : domainItems) {
                if (!TextUtils.isEmpty(domainText)) {
                    boolean excluded;
                    if (domainText.charAt(0) == '~') {
                        domainsText = domainText.substring(1);
                    } else {
                        domainsText = domainText;
                    }
                    if (domainText.charAt(0) == '~') {
                        excluded = true;
                    } else {
                        excluded = false;
                    }
                    domains.put(domainsText, Boolean.valueOf(!excluded));
                    domainsExcluded = domainsExcluded || excluded;
                }
            }
            // Fallback for domains not listed: match only if the list holds exclusions
            domains.put("", Boolean.valueOf(domainsExcluded));
        }
        return domains;
    }

    /**
     * Walks up dot-separated suffixes: "a.b.com" tries "a.b.com", "b.com", "com", then falls back
     * to the "" entry.
     */
    private boolean matchesDomain(String url) {
        if (this.domainOptions == null || this.domainOptions.size() == 0) {
            return true;
        }
        if (TextUtils.isEmpty(url)) {
            return ((Boolean) this.domainOptions.get("")).booleanValue();
        }
        while (true) {
            if (this.domainOptions.containsKey(url)) {
                return ((Boolean) this.domainOptions.get(url)).booleanValue();
            }
            // 46 is the character '.'.
            int dot = url.indexOf(46);
            if (dot == -1) {
                return ((Boolean) this.domainOptions.get("")).booleanValue();
            }
            url = url.substring(dot + 1);
        }
    }

    String getRawText() {
        return this.rawText;
    }

    boolean matches(String url, int type, String firstPartyUrl, boolean isThirdParty) {
        boolean result = true;
        // Encodes the request party in the same bits as partyMask: 2 for third-party, 1 for
        // first-party.
        int thirdParty = isThirdParty ? 2 : 1;
        if (!this.compiled) {
            parsePattern(this.rawText);
        }
        // Rejects when the type bits don't overlap, or when partyMask is set and lacks the
        // request's party bit; a partyMask of 0 accepts both parties.
        if (!((this.typeMask & type) == 0 || (this.partyMask != 0 && (this.partyMask & thirdParty) == 0))) {
            // Checks the domain table before running the regex.
            if (!matchesDomain(firstPartyUrl) || !this.urlPattern.matcher(url).find()) {
                result = false;
            }
            return result;
        }
        return false;
    }
}
