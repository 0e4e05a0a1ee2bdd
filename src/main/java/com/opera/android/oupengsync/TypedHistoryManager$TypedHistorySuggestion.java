/*
 * Wraps one typed-history entry as an autocomplete suggestion of type TYPED, with a fixed score
 * and no delete option.
 */
package com.opera.android.oupengsync;

import com.opera.android.autocomplete.Suggestion;
import com.opera.android.autocomplete.Suggestion.Type;

class TypedHistoryManager$TypedHistorySuggestion extends Suggestion {
    private final TypedContent content;
    private final int score;

    public TypedHistoryManager$TypedHistorySuggestion(TypedContent item, int score) {
        super(false);
        this.content = item;
        this.score = score;
    }

    @Override
    public Suggestion.Type getType() {
        return Suggestion.Type.TYPED;
    }

    @Override
    public String getText() {
        // String concatenation turns a null URL into the text "null" rather than returning null.
        return "" + getUrl();
    }

    @Override
    public String getUrl() {
        return this.content.getUrl();
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public int getScore() {
        return this.score;
    }
}
