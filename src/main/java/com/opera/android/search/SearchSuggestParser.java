/*
 * Contract for turning a raw suggestion response body into suggestion strings.
 */
package com.opera.android.search;

import java.util.ArrayList;

public interface SearchSuggestParser {

    public abstract ArrayList<String> parse(String suggestResponse);
}
