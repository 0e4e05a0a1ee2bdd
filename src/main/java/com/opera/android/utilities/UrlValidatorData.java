package com.opera.android.utilities;

/**
 * The top-level domain table that DomainValidator reads, written from that caller: each section is
 * {length of its names, number of names}. The names themselves are not in the sources
 * (DomainValidator reads them from an empty text), so no section is listed; DomainValidator
 * accepts any last label of a domain.
 */
class UrlValidatorData {
    static final int[][] tldSections = {};
}
