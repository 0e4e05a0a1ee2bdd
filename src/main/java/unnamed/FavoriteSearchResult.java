/*
 * An autocomplete entry of type ADD_FAVORITE that returns the url, title and score it was given,
 * and cannot be deleted from the list.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

class FavoriteSearchResult extends Suggestion {
    private String url;
    private String title;
    private int priority;

    FavoriteSearchResult(String url, String title, int priority) {
        super(false);
        this.url = url;
        this.title = title;
        this.priority = priority;
    }

    @Override
    public Suggestion.Type getType() {
        return Suggestion.Type.ADD_FAVORITE;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getScoreValue() {
        // This is the priority passed in by the provider.
        return priority;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }
}
