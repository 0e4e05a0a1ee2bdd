/*
 * Lottery result suggestion that exposes its JSON fields and splits the luckyNumber string at the
 * first '|' into main and secondary numbers.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

public class LotterySuggestion extends JsonSuggestionItem {

    public LotterySuggestion(String data, int priority) {
        super(data, priority);
    }

    @Override
    public Suggestion.Type getType() {
        return Suggestion.Type.LOTTERY_SUGGESTION;
    }

    /**
     * Splits the text before the first '|', or all of it, on single spaces; for example, "1 2 3|4
     * 5" gives [1, 2, 3].
     */
    public String[] getLuckyNumbers() {
        String lucky = getJsonString("luckyNumber");
        int idx = lucky.indexOf('|');
        if (idx >= 0) {
            lucky = lucky.substring(0, idx);
        }
        return lucky.split(" ");
    }

    /**
     * Gives [4, 5] for the example above; returns null when there is no '|' or it is the first
     * character.
     */
    public String[] getSecondaryNumbers() {
        String lucky = getJsonString("luckyNumber");
        int idx = lucky.indexOf('|');
        if (idx > 0) {
            return lucky.substring(idx + 1).split(" ");
        }
        return null;
    }

    public String getPhase() {
        return getJsonString("phase");
    }

    public String getPhaseType() {
        return getJsonString("phaseType");
    }

    public String getTimeDraw() {
        return getJsonString("timeDraw");
    }

    public String getSjh() {
        return getJsonString("sjh");
    }
}
