/*
 * Converts one string input, such as a fetched response body, into suggestions.
 */
package unnamed;

import java.util.ArrayList;

public interface SuggestionSource2 {
    ArrayList<String> getSuggestions(String input);
}
