/*
 * Hosts the bookmark list. After inflation it finds the ListView, sets an empty-state view, adds a
 * header and footer, and fills the list through a BookmarkAdapter over the root folder's entries.
 * BookmarkManager's single instance handles both item clicks and long clicks.
 */
package com.opera.android.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeFrameLayout;

public class BookmarkView extends NightModeFrameLayout {
   private BookmarkAdapter adapter;

   private ListView listView;

   public BookmarkView(Context context) {
      super(context);
   }

   public BookmarkView(Context context, AttributeSet attrs) {
      super(context, attrs);
   }

   public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
   }

   public void onFinishInflate() {
      this.listView = ((ListView) findViewById(R.id.bookmarks_listview));
      View empty = findViewById(R.id.bookmarks_empty);
      this.listView.setEmptyView(empty);
      LayoutInflater inflater = LayoutInflater.from(getContext());
      View header = inflater.inflate(R.layout.bookmark_list_header, this.listView, false);
      View footer = inflater.inflate(R.layout.bookmark_list_footer, this.listView, false);
      // Header and footer are added before setAdapter and marked not selectable. Positions given
      // to the manager's listeners count the header, so the first entry arrives as position 1.
      this.listView.addHeaderView(header, null, false);
      this.listView.addFooterView(footer, null, false);
      this.adapter = new BookmarkAdapter(BookmarkManager.getInstance().rootFolder.getEntries());
      this.listView.setAdapter(this.adapter);
      this.listView.setSelectionAfterHeaderView();
      this.listView.setOnItemClickListener(BookmarkManager.getInstance());
      this.listView.setOnItemLongClickListener(BookmarkManager.getInstance());
   }
}
