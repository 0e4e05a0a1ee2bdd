/*
 * Wraps a history entry as a non-deletable HISTORY suggestion with a fixed score. It shows the
 * entry's title, or its canonicalized URL when the title is empty.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import android.text.TextUtils;

import com.opera.android.utilities.UrlUtils;

public class HistorySuggestion extends Suggestion {
    private final HistoryEntry entry;
    private final int score;

    public HistorySuggestion(HistoryEntry entry, int score) {
        // Prefill stays off unless the three-argument constructor is used.
        this(entry, score, false);
    }

    public HistorySuggestion(HistoryEntry entry, int score, boolean prefillFlag) {
        super(prefillFlag);
        this.entry = entry;
        this.score = score;
    }

    @Override
    public Suggestion.Type getType() {
        return Suggestion.Type.HISTORY;
    }

    @Override
    public String getTitle() {
        String title = this.entry.getTitle();
        // TextUtils.isEmpty treats null and "" alike, so both fall back to the canonicalized URL.
        return TextUtils.isEmpty(title) ? UrlUtils.canonicalizeUrl(this.entry.getUrl()) : title;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public String getUrl() {
        return this.entry.getUrl();
    }

    @Override
    public int getScoreValue() {
        return this.score;
    }
}
