/*
 * Builds popup menus listing a tab's back or forward history. getNavstackItems turns the entries
 * on one side of the current index into text views tagged with their distance from it. Both
 * builders hand those views to a popup menu. setupNavstackButtons wires the full-history button,
 * hides the exit button and divider, and installs a listener that turns a selected distance into a
 * BrowserNavigationOperation. The bubble variant also sets a caption, arrow icons chosen by
 * direction, RTL and night mode, and a gravity relative to the spawner view.
 */
package com.opera.android;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.browser.BrowserNavigationOperation;
import com.opera.android.browser.NavigationEntry;
import com.opera.android.browser.NavigationHistory;
import com.opera.android.browser.Tab;
import com.opera.android.custom_views.GravityPopupMenu;
import com.opera.android.custom_views.Popup;
import com.opera.android.custom_views.PopupMenu;
import com.opera.android.history.HistoryFragment;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.UrlUtils;
import com.drarino.browser.R;

import java.util.LinkedList;
import java.util.List;

public class NavstackMenu {

    /**
     * Maps which corners should be rounded, in the order left-top, right-top, right-bottom,
     * left-bottom, to a background drawable. Only nine combinations have one; any other returns 0
     * after a failing assert.
     */
    private static int getRoundedBackground(Context context, boolean leftTop, boolean rightTop, boolean rightBottom, boolean leftBottom) {
        if (leftTop && rightTop && rightBottom && leftBottom){
            return R.drawable.context_menu_rounded;
        } else if (!leftTop && rightTop && rightBottom && leftBottom){
            return R.drawable.context_menu_rounded_except_top_left;
        } else if (leftTop && !rightTop && !rightBottom && leftBottom){
            return R.drawable.context_menu_rounded_left;
        } else if (leftTop && rightTop && !rightBottom && !leftBottom){
            return R.drawable.context_menu_rounded_top;
        } else if (!leftTop && rightTop && rightBottom && !leftBottom){
            return R.drawable.context_menu_rounded_right;
        } else if (!leftTop && !rightTop && rightBottom && leftBottom){
            return R.drawable.context_menu_rounded_bottom;
        } else if (!leftTop && rightTop && !rightBottom && !leftBottom) {
            return R.drawable.context_menu_rounded_top_right;
        } else if (!leftTop && !rightTop && !rightBottom && leftBottom) {
            return R.drawable.context_menu_rounded_bottom_left;
        } else if (!leftTop && !rightTop && rightBottom && !leftBottom) {
            return R.drawable.context_menu_rounded_bottom_right;
        }else {
            assert false;
            return 0;
        }
    }

	/**
	 * Internal URLs get their own item layout. An empty title falls back to the formatted original
	 * URL, and the tag holds the step distance from the current entry.
	 */
	private static View createMenuItemView(
			LayoutInflater inflater, ViewGroup parent, NavigationEntry entry, int index) {
		final TextView view;
		if (UrlUtils.isInternalUrl(entry.getUrl()))
			view = (TextView)inflater.inflate(R.layout.navstack_internal_popup_menu_item, parent, false);
		else
			view = (TextView)inflater.inflate(R.layout.popup_menu_item, parent, false);

		String title = entry.getTitle();

		view.setText(TextUtils.isEmpty(title) ? UrlUtils.formatForDisplay(entry.getOriginalUrl()) : title);
		view.setTag(Integer.valueOf(index));
		return view;
	}

	/**
	 * Back menus sit at BOTTOM with decoration ABOVE, and forward menus at TOP with decoration
	 * BELOW. In LTR the back arrow goes on the caption's left for back and the forward arrow on
	 * its right for forward; RTL swaps the sides and the arrows. Night mode picks the night
	 * variant.
	 */
	public static PopupMenu createBubbleNavstackMenu(
			Context context, Tab tab, boolean isBack, View spawnerview) {

		GravityPopupMenu menu;

        int cancelIcon = R.drawable.forward_night_mode;
        int entranceIcon = R.drawable.back_night_mode;

        menu = new GravityPopupMenu(context);
        int titleId = R.string.nav_stack_back_title;
        boolean isRtl = menu.getContext().getResources().getBoolean(R.bool.language_is_rtl);
        final boolean nightMode = SettingsManager.getInstance().isNightMode();
        int bubbleLayoutId;
        GravityPopupMenu.Gravity gravity;
        Popup.DecorationPosition decorationPosition;
        if (isBack){
            if(isRtl){
                entranceIcon = 0;
            }else{
                entranceIcon = nightMode? R.drawable.back_night_mode : R.drawable.back;
            }
            cancelIcon = isRtl ? nightMode ? R.drawable.forward_night_mode :R.drawable.forward: 0;
            titleId = R.string.nav_stack_back_title;
            bubbleLayoutId = R.layout.navstack_previous;
            gravity  = GravityPopupMenu.Gravity.BOTTOM;
            decorationPosition = Popup.DecorationPosition.ABOVE;
        }else {
            if(isRtl){
                entranceIcon = nightMode?  R.drawable.back_night_mode : R.drawable.back;
            }
            else{
                entranceIcon = 0;
            }
            cancelIcon = isRtl ? 0:(nightMode ? R.drawable.forward_night_mode: R.drawable.forward);
            titleId = R.string.nav_stack_forward_title;
            bubbleLayoutId = R.layout.navstack_following;
            gravity = GravityPopupMenu.Gravity.TOP;
            decorationPosition = Popup.DecorationPosition.BELOW;
        }
        menu.setBubbleView(bubbleLayoutId);
        menu.setSpawnerView(spawnerview);
        // The items are built before the gravity call because the decoration is dropped to NONE
        // when the list is empty.
        List entryList = getNavstackItems(menu.getItemContainer(), tab, isBack);
        menu.setGravityAndDecoration(gravity,
                (entryList.size() > 0) ? decorationPosition : Popup.DecorationPosition.NONE);
        TextView captionTV = (TextView) menu.findViewById(R.id.caption_text);
        captionTV.setCompoundDrawablesWithIntrinsicBounds(entranceIcon,0,cancelIcon,0);
        captionTV.setText(titleId);
        setupNavstackButtons(menu, context, isBack, entryList);
		return menu;
	}

	/**
	 * Uses the same item list and buttons as the bubble menu, but with the navstack_arrowed layout
	 * placed by a Popup.Spawner and with no caption, icon or gravity setup.
	 */
	public static PopupMenu createArrowedNavstackMenu(
			Context context, Tab tab, boolean isBack, Popup.Spawner spawner) {

		PopupMenu menu;
		menu = new PopupMenu(context);
		menu.setBubbleView(R.layout.navstack_arrowed);
		menu.setSpawner(spawner);
		setupNavstackButtons(
				menu, context, isBack, getNavstackItems(menu.getItemContainer(), tab, isBack));
		return menu;
	}

	/**
	 * Turns a selected distance into a navigation of that many steps, e.g. 2 with isBack posts
	 * BACK with 2. A distance of 0 or less posts nothing.
	 */
	static class OnEntrySelectedListener implements PopupMenu.OnEntrySelectedListener{
		private final boolean isBack;
		public OnEntrySelectedListener(boolean isBack) {
			this.isBack = isBack;
		}

		@Override
		public void onEntrySelected(Object entry) {
			assert entry instanceof Integer;

			Integer index = (Integer)entry;
			assert index >= 0;
			if (index <= 0)
				return;

			BrowserNavigationOperation.NavigationType navType = isBack ?
					BrowserNavigationOperation.NavigationType.BACK :
						BrowserNavigationOperation.NavigationType.FORWARD;

			EventDispatcher.post(new BrowserNavigationOperation(navType, index));
		}
	}

	/**
	 * Back items run from the entry just before the current one down to the first, so the nearest
	 * comes first; forward items run from the next entry up to the last. With current index 3,
	 * back yields entries 2, 1, 0 tagged 1, 2, 3. An empty history gives an empty list. The raw
	 * list holds Views.
	 */
	public static List getNavstackItems(ViewGroup container, Tab tab, boolean isBack) {
		NavigationHistory navhist = tab.getNavigationHistory();

		List items = new LinkedList();
		if (navhist.getEntryCount() == 0)
			return items;

        LayoutInflater inf = LayoutInflater.from(container.getContext());
        int currentIndex = navhist.getCurrentIndex();

        if (isBack) {
            for (int i = currentIndex - 1; i >= 0; i--) {
                items.add(createMenuItemView(inf, container, navhist.getEntry(i), currentIndex - i));
            }
        } else {
            int maxIndex = navhist.getEntryCount() - 1;
            for (int i = currentIndex + 1; i <= maxIndex; i++) {
                items.add(createMenuItemView(inf, container, navhist.getEntry(i), i - currentIndex));
            }
        }
		return items;
	}

	/**
	 * Dismisses the menu before posting, and posts the same op object on every click.
	 */
	private static void setClickAction(View v, final PopupMenu menu, final Object op) {
		v.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						menu.dismiss();
						EventDispatcher.post(op);
					}
				});
	}

	/**
	 * Expects the menu layout to contain the full-history button, exit button, divider and
	 * navstack_content ids. With no items, the content area is hidden and the bubble falls back to
	 * the plain context_menu background.
	 */
	private static void setupNavstackButtons(
			PopupMenu menu, Context context, boolean isBack, List navstackItems) {

		final View fullHistoryButton = menu.findViewById(R.id.navstack_full_history_button);
		final View exitButton = menu.findViewById(R.id.navstack_exit_button);
		final boolean hasItems = navstackItems.size() > 0;
		//always hide the exit button
		exitButton.setVisibility(View.GONE);
		View divider = menu.findViewById(R.id.navstack_button_divider);
		divider.setVisibility(View.GONE);
		// With items, back rounds only the bottom corners (false, false, true, true gives
		// context_menu_rounded_bottom) and forward only the bottom-left; with no back items, all
		// four corners are rounded.
		fullHistoryButton.setBackgroundResource(getRoundedBackground(context, !hasItems, !hasItems ? true : false, isBack, true));

		if (!hasItems) {
			menu.findViewById(R.id.navstack_content).setVisibility(View.GONE);
			menu.getBubbleView().setBackgroundResource(R.drawable.context_menu);
		}

		menu.setOnEntrySelelectedListener(new OnEntrySelectedListener(isBack));
		menu.setViews(navstackItems);
		// The history fragment is created once, when the menu is set up, not on each click.
		setClickAction(
				fullHistoryButton,
				menu,
				new ShowFragmentOperation(HistoryFragment.newInstance()));
		setClickAction(
				exitButton,
				menu,
				new ExitOperation());
	}

	/**
	 * Checks only the side asked for, so a tab that can go forward but not back gives false when
	 * isBack is true.
	 */
	public static boolean hasNavigationEntries(Tab tab, boolean isBack) {
		return (isBack && tab.canGoBack()) || (!isBack && tab.canGoForward());
	}
}
