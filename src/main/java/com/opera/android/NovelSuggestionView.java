/*
 * Displays a novel suggestion: bind fills the title, status, author, chapter and data-source
 * description from the item cast to NovelSuggestion and makes the whole row clickable, and a click
 * turns the bound item's name and detail URL into reader arguments.
 */
package com.opera.android;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import unnamed.HighlightableSuggestionView;
import unnamed.JsonSuggestionItem;
import unnamed.NovelSuggestion;
import unnamed.UrlDispatcher2;
import com.opera.android.autocomplete.Suggestion;

/**
 * Shows a novel suggestion. A click opens the reader through UrlDispatcher2 instead of the
 * listener.
 */
public class NovelSuggestionView extends HighlightableSuggestionView implements View.OnClickListener {
    private Suggestion.SuggestionClickListener listener;
    protected NovelSuggestion data;

    public NovelSuggestionView(Context context) {
        super(context);
    }

    public NovelSuggestionView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public NovelSuggestionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void bind(final Suggestion.SuggestionClickListener listener, Suggestion data, boolean highlight) {
        this.listener = listener;
        this.data = (NovelSuggestion) data;

        bindTitle();
        // Status, author and chapter are shown as the item gives them, without formatting.
        setTextAt(R.id.novel_suggestion_status, this.data.getStatus());
        setTextAt(R.id.novel_suggestion_author_name, this.data.getAuthor());
        setTextAt(R.id.novel_suggestion_chapter, this.data.getChapter());
        int resourceId = R.id.novel_suggestion_datasource;
        bindDescription(resourceId);

        setOnClickListener(this);

    }


    @Override
    public void onClick(View view) {
        openReader();
    }

    @Override
    public JsonSuggestionItem getItem() {
        return data;
    }

    @Override
    public TextView getTitleView() {
        return (TextView)findViewById(R.id.novel_suggestion_title);
    }

    private void openReader() {
        Bundle bundle = new Bundle();
        // The novel name is passed under the key bookId.
        String bookId = this.data.getNovelName();
        // Null values are left out, so the reader sees the key as absent rather than null.
        if (bookId != null) {
            bundle.putString("bookId", bookId);
        }
        String detailPageUrl = this.data.getDetail();
        if (detailPageUrl != null) {
            bundle.putString("detailPageUrl", detailPageUrl);
        }

        UrlDispatcher2.getInstance().openUrlWithArgs("action://reader", bundle);
    }
}
