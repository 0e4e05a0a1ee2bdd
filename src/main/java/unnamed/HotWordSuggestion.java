/*
 * Carries a whole list of hot words as one HOT_WORDS suggestion. It has an empty title, no fill
 * text, and a URL that is whatever setText last stored.
 */
package unnamed;

import com.opera.android.autocomplete.Suggestion;

import java.util.List;

public class HotWordSuggestion extends Suggestion {
	
	private final List<HotWordsParser.HotWord> hotWords;
	private final int score;
	/**
	 * Starts empty, so getUrl returns "" until setText is called.
	 */
	private String text = "";
	
	public HotWordSuggestion(List<HotWordsParser.HotWord> hotWords, int score) {
		super(false);
		this.hotWords = hotWords;
		this.score = score;
	}
	
	public List<HotWordsParser.HotWord> getHotWords() {
		return hotWords;
	}

	@Override
	public Suggestion.Type getType() {
		return Suggestion.Type.HOT_WORDS;
	}

	@Override
	public String getTitle() {
		return "";
	}

	@Override
	public boolean isDeletable() {
		return false;
	}
	
	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String getUrl() {
		return text;
	}

	@Override
	public int getScoreValue() {
		return score;
	}

	@Override
	public String getFillText() {
		return null;
	}

}
