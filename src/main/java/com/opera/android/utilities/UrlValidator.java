package com.opera.android.utilities;

import org.apache.commons.validator.routines.InetAddressValidator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web address check that UrlUtils.isWebUrl asks, written from that caller: an address as typed
 * or linked, with or without its scheme (http, https or ftp), whose host is a domain name
 * (DomainValidator) or an IPv4 address, with an optional port, path, query and fragment. Words
 * without a scheme or a domain are no address.
 */
class UrlValidator {
    private static final Pattern URL_PATTERN =
            Pattern.compile("((?:https?|ftp)://)?([^/?#:@\\s]+)(?::\\d{1,5})?(?:[/?#]\\S*)?");

    private static UrlValidator instance;

    private final DomainValidator domainValidator = new DomainValidator();

    public static synchronized UrlValidator getInstance() {
        if (instance == null) {
            instance = new UrlValidator();
        }
        return instance;
    }

    public boolean isValid(String url) {
        Matcher matcher = URL_PATTERN.matcher(url);
        if (!matcher.matches()) {
            return false;
        }
        String host = matcher.group(2);
        // After a scheme, a host name of one label (localhost) is a host too.
        return domainValidator.isValidDomain(host, false)
                || (matcher.group(1) != null && domainValidator.isValidDomain(host, true))
                || InetAddressValidator.getInstance().isValidInet4Address(host);
    }
}
