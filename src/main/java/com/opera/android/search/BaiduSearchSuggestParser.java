/*
 * Extracts search suggestions from a text response by parsing the span from the first '{' to the
 * last '}' as a JSON object and collecting the strings in its "s" array.
 */
package com.opera.android.search;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaiduSearchSuggestParser implements SearchSuggestParser {

    @Override
    public ArrayList<String> parse(String response) {
        ArrayList<String> suggestions = new ArrayList<String>();
        int begin = response.indexOf('{');
        int end = response.lastIndexOf('}');
        if (begin >= 0 && end > begin) {
            try {
                // Incrementing end makes the closing brace part of the substring, since substring
                // excludes its end index.
                JSONObject suggestionObject = new JSONObject(response.substring(begin, ++end));
                JSONArray jArray = suggestionObject.getJSONArray("s");
                for (int i = 0; i < jArray.length() ; i++) {
                    String suggestion = jArray.optString(i, null);
                    if (suggestion != null) {
                        suggestions.add(suggestion);
                    }
                }
            } catch (Exception e) {
                // Any parse failure yields an empty list rather than the suggestions gathered
                // before the error.
                suggestions.clear();
            }
        }
        return suggestions;
    }
}
