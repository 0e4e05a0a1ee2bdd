/*
 * Lays out hot-word labels in at most four rows that fit the view's width. layoutWords rebuilds
 * the rows when a different suggestion is bound, when the width changes or when the refresh button
 * is pressed, and it starts at a random word each time. Clicking a label stores its URL, kept as
 * the view's tag, in the suggestion and hands the click to the base class.
 */
package com.opera.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.utilities.DisplayUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import unnamed.AbstractSuggestionView;
import unnamed.HotWordSuggestion;
import unnamed.HotWordsParser;
import com.opera.android.autocomplete.Suggestion;

public class HotWordsSuggestionView extends AbstractSuggestionView implements View.OnClickListener {

    private static final Random random = new Random();

    private final int itemsInterval = getResources().getDimensionPixelSize(R.dimen.sug_hot_word_items_interval);
    private final int rowsInterval = getResources().getDimensionPixelSize(R.dimen.sug_hot_word_rows_interval);
    /**
     * Holds the words not yet placed, sorted shortest label first; each one is removed when it is
     * placed or dropped.
     */
    private final List<HotWordsParser.HotWord> hotWords = new LinkedList<HotWordsParser.HotWord>();
    private int remainingWidth;
    private LinearLayout container;

    public HotWordsSuggestionView(Context context) {
        super(context);
    }

    public HotWordsSuggestionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public HotWordsSuggestionView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bind(Suggestion.SuggestionClickListener listener, final Suggestion data, final boolean highlight) {
        this.listener = listener;
        container = (LinearLayout) findViewById(R.id.container);

        // Rebinding the same suggestion object keeps the current arrangement.
        if (this.suggestion != data) {
            this.suggestion = data;
            layoutWords(getWidth());
        }
        findViewById(R.id.hotword_refresh).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press lays the words out again from a new random start.
                layoutWords(getWidth());
            }
        });
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The rows are rebuilt only when the width differs from the last measured width.
        if (getMeasuredWidth() != width) {
            layoutWords(width);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void layoutWords(int width) {
        container.removeAllViews();
        hotWords.clear();
        List<HotWordsParser.HotWord> words = ((HotWordSuggestion) this.suggestion).getHotWords();

        // Before the first layout getWidth returns 0, so the screen width is used.
        if (width <= 0) {
            width = DisplayUtil.getScreenSize().x;
        }
        if (width > 0 && !words.isEmpty()) {
            hotWords.addAll(words);
            Collections.sort(hotWords, lengthComparator);
            int i = hotWords.size();
            // The non-empty check keeps the bound of nextInt positive.
            int seed = random.nextInt(i);
            TextView wordView = null;
            int rowsCount = 1;
            int rowWidth = remainingWidth = availableWidth(width);
            LinearLayout currentRow = null;
            // Each pass takes the word at seed and tries the current row, then the shortest
            // remaining word in that row, then a new row; a word too wide for any row is dropped.
            for (int j = 0; j < i; j++) {
                HotWordsParser.HotWord word = hotWords.get(seed);
                // A new view is inflated only after the previous one was placed; a view that was
                // not placed is reused.
                if (wordView == null) {
                    wordView = (TextView) inflate(getContext(), R.layout.hot_word_view, null);
                    wordView.setOnClickListener(this);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
                    wordView.setLayoutParams(params);
                }
                if (currentRow != null) {
                    if (addToRow(word, wordView, currentRow)) {
                        wordView = null;
                    } else if (seed > 0) {
                        if (addToRow(hotWords.get(0), wordView, currentRow)) {
                            wordView = null;
                            // Removing index 0 shifts later words down one, so seed is decreased
                            // to keep naming the same word.
                            seed--;
                        }
                    }
                }
                if (wordView != null) {
                    // rowsCount starts at 1 and grows with each new row, so this stops the loop
                    // once four rows exist.
                    if (rowsCount > 4) {
                        break;
                    }
                    LinearLayout newRow = addToNewRow(word, wordView, rowWidth);
                    if (newRow != null) {
                        currentRow = newRow;
                        wordView = null;
                        rowsCount++;
                    } else {
                        hotWords.remove(word);
                    }
                }
                // Removals shift the next word onto seed; past the end, seed wraps to the shortest
                // word.
                if (seed == hotWords.size()) {
                    seed = 0;
                }
            }
        }
        requestLayout();
        setVisibility(width <= 0 || container.getChildCount() <= 0 ? View.GONE : View.VISIBLE);
    }

    private int availableWidth(int width) {
        // Example: width 1080 with 16 padding on each side of both views leaves 1080 − 64 = 1016.
        return width - getPaddingLeft() - getPaddingRight() - container.getPaddingLeft() - container.getPaddingRight();
    }

    private int measureWord(HotWordsParser.HotWord word, TextView wordView) {
        wordView.setText(word.getLabel());
        wordView.setTag(word.getUrl());
        int widthSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        wordView.measure(widthSpec, widthSpec);
        return wordView.getMeasuredWidth();
    }

    private boolean addToRow(HotWordsParser.HotWord word, TextView wordView, LinearLayout currentRow) {
        int wordWidth = measureWord(word, wordView);
        // A word fits only if strictly more than the spacing is left. Example: 300 left, spacing
        // 20, word 250: 50 > 20, so it is added and 300 − 270 = 30 remains.
        if ((remainingWidth - wordWidth) > itemsInterval) {
            currentRow.addView(wordView);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wordView.getLayoutParams();
            params.leftMargin = itemsInterval;
            remainingWidth -= wordWidth + params.leftMargin;
            hotWords.remove(word);
            return true;
        }
        return false;
    }

    private LinearLayout addToNewRow(HotWordsParser.HotWord word, TextView wordView, int width) {
        int wordWidth = measureWord(word, wordView);
        LinearLayout currentRow = null;
        // A word starts a row only if it fits the whole row; otherwise null is returned and
        // nothing is added.
        if (wordWidth <= width) {
            currentRow = new LinearLayout(getContext());
            currentRow.addView(wordView);
            container.addView(currentRow);
            if (container.getChildCount() > 1) {
                ((LinearLayout.LayoutParams) currentRow.getLayoutParams()).topMargin = rowsInterval;
            }
            // The first word in a row has no left margin, so only its width is taken off.
            remainingWidth = width - wordWidth;
            hotWords.remove(word);
        }
        if (container.getChildCount() > 1) {
            container.requestLayout();
        }
        return currentRow;
    }

    @Override
    public void onClick(View v) {
        // The tag is the URL set by measureWord; an empty or missing URL makes the click do
        // nothing.
        String url = (String) v.getTag();
        if (!TextUtils.isEmpty(url)) {
            ((HotWordSuggestion) this.suggestion).setText(url);
            super.onClick(v);
        }
    }

    private static final Comparator<HotWordsParser.HotWord> lengthComparator = new Comparator<HotWordsParser.HotWord>() {
        @Override
        public int compare(HotWordsParser.HotWord lhs, HotWordsParser.HotWord rhs) {
            return lhs.getLabel().length() - rhs.getLabel().length();
        }
    };
}
