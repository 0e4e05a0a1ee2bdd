package com.opera.android.autocomplete;

/**
 * One entry of the suggestion lists (omnibox, search view, bookmark and history search).
 * Suggestions order by score, highest first; two suggestions are equal in that order only when
 * they have the same score, type and URL, so a sorted set keeps one of each. Subclasses name
 * their text getTitle or getText and their score getScore or getScoreValue: each pair answers
 * alike.
 */
public abstract class Suggestion implements Comparable<Suggestion> {

    public enum Type {
        SEARCH_SUGGESTION, SEARCH_HISTORY, TYPED, HISTORY, FAVORITE, HOT_WORDS, CLIPBOARD_SUGGESTION,
        WEATHER_SUGGESTION, NOVEL_SUGGESTION, LOTTERY_SUGGESTION, FAMOUS_WEBSITE_SUGGESTION, ADD_FAVORITE,
        BOOKMARK_HISTORY_SEARCH_EMPTY, DRARINO_APPSTORE, DRARINO_BOOKMARK, DRARINO_TOPURL,
        DRARINO_SEARCH_HISTORY_DELETE,
        DRARINO_SEARCH_URL
    }

    /**
     * Where the suggestions are asked for.
     */
    public enum Origin {
        OMNIBAR, DRARINO_SEARCH_VIEW
    }

    /**
     * Score bands of the providers: the clipboard's text comes first; a match on a URL outranks
     * a match on content; within each, the user's own favorites and bookmarks outrank top
     * sites and history, which outrank search suggestions; hot words come last.
     */
    public enum ScoreThreshold {
        HOT_WORDS_BASE(50),
        SEARCH_CONTENT_BASE(100),
        HISTORY_CONTENT_BASE(150),
        TOP_URL_CONTENT_BASE(200),
        FAVORITE_HISTORY_CONTENT_BASE(250),
        BOOKMARK_CONTENT_BASE(300),
        BOOKMARK_CONTENT_MAX(399),
        FAVORITE_CONTENT_BASE(400),
        FAVORITE_CONTENT_MAX(499),
        DRARINO_FAVORITE_CONTENT_BASE(400),
        DRARINO_FAVORITE_CONTENT_MAX(499),
        SEARCH_URL_BASE(1000),
        HISTORY_URL_BASE(1050),
        TOP_URL_BASE(1100),
        BOOKMARK_URL_BASE(1200),
        BOOKMARK_URL_MAX(1299),
        APPSTORE_BASE(1500),
        CLIPBOARD_BASE(2000);

        private final int value;

        ScoreThreshold(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Gets the user's choice of a suggestion: a click opens it, go fills it in.
     */
    public interface SuggestionClickListener {
        void onSuggestionClick(Suggestion suggestion);

        void onSuggestionGo(Suggestion suggestion);
    }

    private final boolean saved;
    private boolean resolvingText;
    private boolean resolvingScore;

    /**
     * @param saved a saved suggestion (such as an answer of the search server) stays in the list
     *     when the query changes, until it is replaced
     */
    protected Suggestion(boolean saved) {
        this.saved = saved;
    }

    public abstract Type getType();

    public abstract String getUrl();

    public boolean isSaved() {
        return saved;
    }

    public boolean isDeletable() {
        return false;
    }

    public String getTitle() {
        if (resolvingText) {
            return null;
        }
        resolvingText = true;
        try {
            return getText();
        } finally {
            resolvingText = false;
        }
    }

    public String getText() {
        if (resolvingText) {
            return null;
        }
        resolvingText = true;
        try {
            return getTitle();
        } finally {
            resolvingText = false;
        }
    }

    public int getScore() {
        if (resolvingScore) {
            return 0;
        }
        resolvingScore = true;
        try {
            return getScoreValue();
        } finally {
            resolvingScore = false;
        }
    }

    public int getScoreValue() {
        if (resolvingScore) {
            return 0;
        }
        resolvingScore = true;
        try {
            return getScore();
        } finally {
            resolvingScore = false;
        }
    }

    /**
     * The text put into the input field when the suggestion is filled in: its URL.
     */
    public String getFillText() {
        return getUrl();
    }

    public String getDisplayUrl() {
        return getUrl();
    }

    public String getDescription() {
        return null;
    }

    public String getChannelName() {
        return null;
    }

    public String getSourceName() {
        return null;
    }

    /**
     * Whether opening the suggestion searches for it rather than going to a URL.
     */
    public boolean isSearch() {
        Type type = getType();
        return type == Type.SEARCH_SUGGESTION || type == Type.SEARCH_HISTORY;
    }

    @Override
    public int compareTo(Suggestion other) {
        int byScore = Integer.compare(other.getScore(), getScore());
        if (byScore != 0) {
            return byScore;
        }
        int byType = getType().compareTo(other.getType());
        if (byType != 0) {
            return byType;
        }
        String url = getUrl() == null ? "" : getUrl();
        String otherUrl = other.getUrl() == null ? "" : other.getUrl();
        return url.compareTo(otherUrl);
    }

    public int compareScore(Suggestion other) {
        return compareTo(other);
    }
}
