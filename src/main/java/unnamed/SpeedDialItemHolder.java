/*
 * Holds one autocomplete suggestion for a speed dial item.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

public class SpeedDialItemHolder {
    public final Suggestion suggestion;

    public SpeedDialItemHolder(Suggestion suggestion) {
        this.suggestion = suggestion;
    }

}
