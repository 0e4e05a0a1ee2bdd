/*
 * Holds a typed domain as a non-deletable TYPED suggestion. Its title is the bare text, and its
 * URL adds a scheme in front.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

public class TypedUrlSuggestion extends Suggestion {

	private String text;
	private int score;

	public TypedUrlSuggestion(String text, int score) {
		super(false);
		this.text = text;
		this.score = score;
	}

	@Override
	public Suggestion.Type getType() {
		return Suggestion.Type.TYPED;
	}

	@Override
	public String getTitle() {
		return text;
	}

	@Override
	public boolean isDeletable() {
		return false;
	}

	@Override
	public String getUrl() {
		return "http://" + text;
	}

	@Override
	public int getScoreValue() {
		return score;
	}
}
