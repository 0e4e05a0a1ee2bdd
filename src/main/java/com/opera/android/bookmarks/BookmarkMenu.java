/*
 * Shows a popup of actions for the current bookmark selection and runs the chosen one.
 * showMenu(true) asks BookmarkManager which label string ids apply, inflates a TextView for each
 * with separators between them, and fades the menu in. A click looks up the BookmarkMenuItem that
 * addItem registered under the view's tagged id, runs it, and fades the menu out. The menu view is
 * its own click listener, so clicks on the menu itself also hide it. onFinishInflate must run
 * before showMenu, because container comes from the inflated layout.
 */
package com.opera.android.bookmarks;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.R;
import com.opera.android.nightmode.NightModeFrameLayout;

import java.util.Iterator;
import java.util.List;

public class BookmarkMenu extends NightModeFrameLayout implements View.OnClickListener {
   private LinearLayout container;
   /**
    * Keyed by label string id. A view's tag holds the same id, so a BookmarkMenuItem's item id
    * must match the string used for its item.
    */
   private final SparseArray<BookmarkMenuItem> menuItems;

   public BookmarkMenu(Context context) {
      super(context);
      this.menuItems = new SparseArray();
   }

   public BookmarkMenu(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.menuItems = new SparseArray();
   }

   public BookmarkMenu(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      this.menuItems = new SparseArray();
   }

   /**
    * The label id is also stored as the view's tag, which onClick uses to find the action. Only
    * the sync-now item can be disabled: that happens when sync is unavailable or the manager
    * cannot sync.
    */
   private void addMenuItem(LayoutInflater inflater, int item) {
      boolean enabled = true;
      TextView text = (TextView) inflater.inflate(R.layout.bookmark_menu_item, this.container, false);
      text.setText(item);
      text.setTag(Integer.valueOf(item));
      if (item == R.string.bookmarks_sync_now) {
         BookmarkManager bm = BookmarkManager.getInstance();
         enabled = BookmarkManager.isSyncAvailable() && bm.canSync();
      }
      text.setEnabled(enabled);
      text.setOnClickListener(this);
      this.container.addView(text);
   }

   public final void addItem(BookmarkMenuItem item) {
      // A second action with the same item id replaces the first.
      this.menuItems.put(item.getItemId(), item);
   }

   /**
    * If the manager returns no actions, showing stops before any animation and visibility stays as
    * it was; hiding always animates.
    */
   public final void showMenu(final boolean show) {
      if (show) {
         this.container.removeAllViews();
         // The manager decides which items the current selection offers.
         List<Integer> strings = BookmarkManager.getInstance().getSelectionActions();
         boolean itemAdded = false;
         Iterator iterator = strings.iterator();
         if (iterator.hasNext()) {
            itemAdded = true;
            LayoutInflater inflater = LayoutInflater.from(getContext());
            // items are separated by divider views
            for (addMenuItem(inflater, ((Integer) iterator.next()).intValue()); iterator.hasNext(); addMenuItem(inflater, ((Integer) iterator.next()).intValue())) {
               inflater.inflate(R.layout.bookmark_item_separator, this.container, true);
            }
         }
         if (!itemAdded) {
            return;
         }
      }
      // Hiding waits for the animation end so the fade-out can be seen.
      final int visibility = show ? View.VISIBLE : View.GONE;
      int animId = show ? R.anim.bookmark_menu_fade_in : R.anim.bookmark_menu_fade_out;
      int duration = getResources().getInteger(R.integer.bookmark_menu_animation_duration);
      Animation anim = AnimationUtils.loadAnimation(getContext(), animId);
      anim.setAnimationListener(new Animation.AnimationListener() {
         public final void onAnimationEnd(Animation animation) {
            BookmarkMenu.this.setVisibility(visibility);
         }

         public final void onAnimationRepeat(Animation animation) {}

         public final void onAnimationStart(Animation animation) {}
      });
      anim.setDuration(duration);
      // Visibility is switched on in both directions so the animation is drawn; after a fade-in
      // the listener sets VISIBLE again, which changes nothing.
      setVisibility(View.VISIBLE);
      startAnimation(anim);
   }

   public void onClick(View v) {
      // A view with a null tag, or with an id that has no registered item, simply closes the menu.
      Integer tag = (Integer) v.getTag();
      if (tag != null) {
         BookmarkMenuItem item = (BookmarkMenuItem) this.menuItems.get(tag.intValue());
         if (item != null) {
            item.onSelected();
         }
      }
      showMenu(false);
   }

   public void onFinishInflate() {
      this.container = ((LinearLayout) findViewById(R.id.menu));
      setOnClickListener(this);
   }
}
