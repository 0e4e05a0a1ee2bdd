package com.opera.android.utilities;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>Perform validation using regular expressions.</p>
 *
 * <p>
 * To create the validator, provide a regular expression pattern.
 * You can then use the matches2 method to check if
 * the string matches the regular expression.
 * </p>
 *
 * <p> To extract parts of the string using the groups, perform the match using the
 * {@code extractGroups} method.  This will extract each group (identified by ())
 * into an array</p>
 *
 */
class RegexValidator {

    /**
     * Kept as an array, and every method loops over it, although the only constructor fills one
     * pattern.
     */
    private Pattern[] patterns;

    /**
     * <p>Construct a validator for a single regular expression.</p>
     *
     * @param regex The regular expression this validator will validate against
     */
    public RegexValidator(String regex) {
        String[] regexs = {regex};
        patterns = new Pattern[regexs.length];
        for (int i = 0; i < regexs.length; i++) {
            // A null or empty regex is rejected. The index in the message is always 0.
            if (regexs[i] == null || regexs[i].length() == 0) {
                throw new IllegalArgumentException("Regular expression[" + i + "] is missing");
            }
            // Flags 0 means default matching. An invalid regex throws PatternSyntaxException here.
            patterns[i] = Pattern.compile(regexs[i], 0);
        }
    }

    /**
     * <p>Validate a value against the set of regular expressions.</p>
     *
     * @param value The value to validate.
     * @return true if the value is valid
     * otherwise false.
     */
    public boolean matches2(String value) {
        if (value == null) {
            return false;
        }
        for (int i = 0; i < patterns.length; i++) {
            // matches() requires the whole value to match, not just a substring.
            if (patterns[i].matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * <p>Validate a value against the set of regular expressions
     * returning the array of the groups.</p>
     *
     * @param value The value to validate.
     * @return String array of the groups if the
     * value is valid, otherwise {@code null}
     */
    public String[] extractGroups(String value) {
        if (value == null) {
            return null;
        }
        for (int i = 0; i < patterns.length; i++) {
            Matcher matcher = patterns[i].matcher(value);
            if (matcher.matches()) {
                // Group 0, the whole match, is left out, and an optional group that did not take
                // part gives null. For example, "(\\d+)-(\\d+)?" on "12-" gives ["12", null].
                String[] groups = new String[matcher.groupCount()];
                for (int j = 0; j < groups.length; j++) {
                    groups[j] = matcher.group(j+1);
                }
                return groups;
            }
        }
        return null;
    }
}
