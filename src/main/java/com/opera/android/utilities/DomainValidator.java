/*
 * Checks whether a string, lower-cased first, has the shape of a domain name or of a single host
 * label. The constructor rebuilds a shared TLD set from UrlValidatorData's section table plus
 * three local names. isValidDomain either tests the whole input against the one-label pattern, or
 * pulls the final label out with the domain pattern and passes it through stripLeadingDot and the
 * set lookup.
 */
package com.opera.android.utilities;

import java.util.HashSet;
import java.util.Locale;

class DomainValidator {
    private final RegexValidator domainRegex =
            new RegexValidator("^(?:[\\p{Alnum}\u4e00-\u9fa5](?>[\\p{Alnum}\\-\\_\u4e00-\u9fa5]{0,61}[\\p{Alnum}\u4e00-\u9fa5])?\\.)*(?:[\\p{Alnum}\u4e00-\u9fa5](?>[\\p{Alnum}\\-\u4e00-\u9fa5]{0,61}[\\p{Alnum}\u4e00-\u9fa5])?\\.)(?:[\\p{Alpha}\u4e00-\u9fa5](?>[\\p{Alnum}\\-\u4e00-\u9fa5]{0,28}[\\p{Alpha}\u4e00-\u9fa5])?\\.)?([\\p{Alpha}\u4e00-\u9fa5](?>[\\p{Alnum}\\-\u4e00-\u9fa5]{0,28}[\\p{Alpha}\u4e00-\u9fa5])?)$");

    /**
     * A single label of 1 to 63 characters with no dots.
     */
    private final RegexValidator hostnameRegex =
            new RegexValidator("[\\p{Alnum}\u4e00-\u9fa5](?>[\\p{Alnum}\\-\u4e00-\u9fa5]{0,61}[\\p{Alnum}\u4e00-\u9fa5])?");

    /**
     * Static, so every constructor call replaces the set all instances read.
     */
    private static HashSet<String> tlds;

    public DomainValidator() {
        tlds = new HashSet<String>();

        // total is the sum of column 1 (entry counts) over all sections.
        int total = 0;
        for (int j = 0; j < UrlValidatorData.tldSections.length; j++) {
            total += UrlValidatorData.tldSections[j][1];
        }

        // Each section holds the length of its entries and how many entries of that length follow
        int sectionCount = 0;
        int section = 0;
        int start = 0;
        for (int tldIndex = 0; tldIndex < total; ++tldIndex) {
            // Moves to the next section once its count is used up; with sections {2,3},{3,1},
            // entries 0 to 2 span 2 characters and entry 3 spans 3, so start runs 0, 2, 4, 6, 9.
            if (sectionCount >= UrlValidatorData.tldSections[section][1]) {
                section++;
                sectionCount = 0;
            }
            int end = UrlValidatorData.tldSections[section][0] + start;
            tlds.add(new String(new StringBuilder().append("", start, end)));
            sectionCount++;
            start = end;
        }
        // Added whatever the table holds.
        tlds.add("localhost");
        tlds.add("localdomain");
        tlds.add("proxy");
    }

    public boolean isValidDomain(String domain, boolean onlyTLD) {
        // A fixed locale keeps case folding the same on every device, e.g. under a Turkish locale.
        String lowerCase = domain.toLowerCase(Locale.ENGLISH);
        // When onlyTLD is set, the TLD set is never consulted.
        if (onlyTLD) {
            if (hostnameRegex.matches2(lowerCase))
                return true;
            else
                return false;
        }
        String[] groups = domainRegex.extractGroups(lowerCase);
        if (groups != null && groups.length > 0) {
            String tld = stripLeadingDot(groups[0]);
            return (tlds.contains(tld) || tld.startsWith(""));
        }
        return false;
    }

    /**
     * Removes at most one leading dot: ".com" becomes "com".
     */
    private String stripLeadingDot(String tld) {
        if (tld.startsWith(".")) {

            tld = tld.substring( 1 );
        }
        return tld;
    }
}
