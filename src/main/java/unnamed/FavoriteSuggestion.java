/*
 * Presents a favorite grid item as a non-deletable FAVORITE suggestion with a fixed score. Its
 * title and URL are read from the item on each call.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

public class FavoriteSuggestion extends Suggestion {

	private final BaseGridItem favorite;
	private final int score;

	public FavoriteSuggestion(BaseGridItem favorite, int score) {
		// The two-argument form leaves prefill off.
		this(favorite, score, false);
	}

	public FavoriteSuggestion(BaseGridItem favorite, int score, boolean prefillFlag) {
		super(prefillFlag);
		this.favorite = favorite;
		this.score = score;
	}

	@Override
	public Suggestion.Type getType() {
		return Suggestion.Type.FAVORITE;
	}
	
	@Override
	public String getTitle() {
		return favorite.getTitle();
	}
	
	@Override
	public boolean isDeletable() {
		return false;
	}
	
	@Override
	public String getUrl() {
		return favorite.getUrl();
	}

	@Override
	public int getScoreValue() {
		return score;
	}
}
