/*
 * List row that shows one BookmarkEntry: the constructor inflates the row layout into this view
 * and keeps the icon, title and URL views, and setData fills them for a folder or a bookmark.
 */
package com.opera.android.bookmarks;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.opera.android.nightmode.NightModeLinearLayout;
import com.drarino.browser.R;

public class BookmarkItemView extends NightModeLinearLayout {

    private final ImageView icon;
    private final TextView title;
    private final TextView url;
    private BookmarkEntry entry = null;

    public BookmarkItemView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.bookmark_item_view, this, true);
        icon = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        url = (TextView) findViewById(R.id.url);
    }

    public BookmarkEntry getData() {
        return this.entry;
    }

    /**
     * Folders get the folder icon, a hidden and cleared URL line and a vertically centred title;
     * any other entry is cast to Bookmark and shows its URL under a bottom-aligned title. Both
     * paths set the icon, URL text, URL visibility and title gravity, so a reused row keeps
     * nothing from its previous entry.
     */
    public void setData(BookmarkEntry entry) {
        this.entry = entry;

        if (entry instanceof BookmarkFolder) {
            this.icon.setImageResource(R.drawable.folder_icon);
            this.url.setVisibility(View.GONE);
            this.url.setText("");
            this.title.setGravity(Gravity.CENTER_VERTICAL);
        } else {
            Bookmark bookmark = (Bookmark) entry;
            this.icon.setImageResource(R.drawable.web_omnibar);
            this.url.setText(bookmark.getUrl());
            this.url.setVisibility(View.VISIBLE);
            this.title.setGravity(Gravity.BOTTOM);
        }

        this.title.setText(entry.getTitle());
    }
}
