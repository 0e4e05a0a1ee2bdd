/*
 * Builds popups that list a tab's back or forward history, so the user can jump several steps at
 * once. Both popup builders fill the list through buildHistoryItems, which tags each row with its
 * step distance from the current entry. bindNavStackButtons then wires the buttons and installs a
 * NavStackListener, which turns a chosen tag into a HistoryNavigation event. createNavStackView
 * also picks the caption arrows, the layout and the anchor placement from the direction, night
 * mode and text direction.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

import java.util.LinkedList;
import java.util.List;

public class NavStackViews {

    /**
     * previous selects the check: true asks whether the tab can go back, false whether it can go
     * forward.
     */
    public static boolean isNavAvailable(Tab tab, boolean previous) {
        return previous && tab.canGoBack() || !previous && tab.canGoForward();
    }

    /**
     * A simpler builder: a MenuPopup anchored through the given rect provider, without the
     * caption, icon and placement logic of createNavStackView.
     */
    public static MenuPopup createNavStackPopup(Context context, Tab tab, boolean previous,
                                                AnchoredPopup.AnchorRectProvider anchorRectProvider) {
        MenuPopup navStackPopup = new MenuPopup(context);
        navStackPopup.setAnchorLayout(R.layout.navstack_arrowed);
        navStackPopup.setRectProvider(anchorRectProvider);

        List<View> historyItems = buildHistoryItems(navStackPopup.getItemContainer(), tab, previous);
        bindNavStackButtons(navStackPopup, context, previous, historyItems);
        return navStackPopup;
    }

    public static MenuPopup createNavStackView(Context context, Tab tab, boolean previous, View anchor) {
        ClampedPopup popup = new ClampedPopup(context);

        int captionText = previous ? R.string.nav_stack_back_title : R.string.nav_stack_forward_title;
        int contentLayout;
        ClampedPopup.PopupSide popupSide;
        AnchoredPopup.Placement placement;

        boolean isRtl = popup.getContext().getResources().getBoolean(R.bool.language_is_rtl);
        boolean isNightMode = SettingsManager.getInstance().isNightMode();
        int rightIcon = R.drawable.forward_night_mode;
        int leftIcon = R.drawable.back_night_mode;
        // The arrow sits on the side the navigation points to, mirrored for right-to-left layouts.
        if (previous) {
            // Example: a back list in left-to-right day mode ends with the left icon set to back
            // and the right icon 0. In right-to-left day mode it gives left 0 and right forward.
            // In night mode the night drawables set above are kept.
            if (isRtl) leftIcon = 0;
            else if (!isNightMode) leftIcon = R.drawable.back;
            if (isRtl) {
                if (!isNightMode) rightIcon = R.drawable.forward;
            } else {
                rightIcon = 0;
            }

            contentLayout = R.layout.navstack_previous;
            // The back list uses the bottom side and sits above the anchor; the forward list uses
            // the top side and sits below it.
            popupSide = ClampedPopup.PopupSide.BOTTOM;
            placement = AnchoredPopup.Placement.ABOVE;
        } else {
            if (isRtl) {
                if (!isNightMode) leftIcon = R.drawable.back;
            } else {
                leftIcon = 0;
            }
            if (isRtl) rightIcon = 0;
            else if (!isNightMode) rightIcon = R.drawable.forward;

            contentLayout = R.layout.navstack_following;
            popupSide = ClampedPopup.PopupSide.TOP;
            placement = AnchoredPopup.Placement.BELOW;
        }


        popup.setAnchorLayout(contentLayout);
        popup.setAnchorView(anchor);
        ViewGroup content = popup.getItemContainer();

        List<View> historyItems = buildHistoryItems(content, tab, previous);
        // With no history rows, the popup gets no placement relative to the anchor.
        popup.setAnchor(popupSide,
                (historyItems.size() > 0) ? placement : AnchoredPopup.Placement.NONE);

        TextView captionView = (TextView) popup.findViewById(R.id.caption_text);
        captionView.setCompoundDrawablesWithIntrinsicBounds(leftIcon, 0, rightIcon, 0);
        captionView.setText(captionText);

        bindNavStackButtons(popup, context, previous, historyItems);

        return popup;
    }

    private static void bindNavStackButtons(final MenuPopup popup, Context context, boolean previous,
                                            List<View> items) {
        View fullHistoryButton = popup.findViewById(R.id.navstack_full_history_button);
        View exitMenuView = popup.findViewById(R.id.navstack_exit_button);
        boolean hasHistory = items.size() > 0;
        // The exit button and its divider are always hidden here, though the exit button is still
        // bound below.
        exitMenuView.setVisibility(View.GONE);
        popup.findViewById(R.id.navstack_button_divider).setVisibility(View.GONE);
        // The full-history background passes !hasHistory for both neighbour flags. With rows and
        // previous true, this is (false, false, true, true), giving the bottom-rounded drawable.
        // With rows and previous false, it gives bottom-left. Without rows and previous true, it
        // gives fully rounded.
        fullHistoryButton.setBackgroundResource(getBackgroundRes(context, !hasHistory, !hasHistory, previous, true));
        if (!hasHistory) {

            // Without rows, the list area is hidden and the whole anchor gets the plain menu
            // background.
            popup.findViewById(R.id.navstack_content).setVisibility(View.GONE);
            popup.getAnchorView().setBackgroundResource(R.drawable.context_menu);
        }
        popup.setItemListener(new NavStackListener(previous));
        popup.setItems(items);
        // The fragment and the exit event are created once here, and the same objects are posted
        // on every click.
        bindClick(fullHistoryButton, popup, new ActionEvent(new BookmarkHistoryFragment()));
        bindClick(exitMenuView, popup, new ExitEvent());
    }

    private static void bindClick(final View view, final MenuPopup menu, final Object item) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is dismissed before the event is posted.
                menu.dismiss();
                EventDispatcher.post(item);
            }
        });
    }

    /**
     * Picks a background from the four flags. Only nine combinations are mapped; any other
     * combination reaches Check.fail and returns 0.
     */
    private static int getBackgroundRes(Context context, boolean hasPrevious, boolean hasForward, boolean prev, boolean hasHist) {
        int res;
        if (hasPrevious && hasForward && prev && hasHist) {
            res = R.drawable.context_menu_rounded;
        }else if (!hasPrevious && hasForward && prev && hasHist) {
            res = R.drawable.context_menu_rounded_except_top_left;
        }else if (hasPrevious && !hasForward && !prev && hasHist) {
            res = R.drawable.context_menu_rounded_left;
        } else if (hasPrevious && hasForward && !prev && !hasHist) {
            res = R.drawable.context_menu_rounded_top;
        } else if (!hasPrevious && hasForward && prev && !hasHist) {
            res = R.drawable.context_menu_rounded_right;
        } else if (!hasPrevious && !hasForward && prev && hasHist) {
            res = R.drawable.context_menu_rounded_bottom;
        } else if (!hasPrevious && hasForward && !prev && !hasHist) {
            res = R.drawable.context_menu_rounded_top_right;
        } else if (!hasPrevious && !hasForward && !prev && hasHist) {
            res = R.drawable.context_menu_rounded_bottom_left;
        } else if (!hasPrevious && !hasForward && prev && !hasHist) {
            res = R.drawable.context_menu_rounded_bottom_right;
        }  else {
            Check.fail();
            res = 0;
        }
        return res;
    }

    /**
     * Rows are ordered nearest first. Going back from selected index 3 adds entries 2, 1, 0 with
     * offsets 1, 2, 3. Going forward with 5 entries and index 1 adds entries 2, 3, 4 with offsets
     * 1, 2, 3. An empty history returns an empty list without inflating anything.
     */
    public static List<View> buildHistoryItems(ViewGroup parent, Tab tab, boolean backward) {
        PageList list2 = tab.getHistory();
        List<View> items = new LinkedList<>();
        int size = list2.size();
        if (size == 0) {
            return items;
        }
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (backward) {
            int currentIndex = list2.getSelectedIndex();
            for (int i = currentIndex - 1; i >= 0; --i) {
                items.add(createHistoryItem(inflater, parent, list2.getEntry(i), currentIndex - i));
            }
        } else {
            int currentIndex = list2.getSelectedIndex();
            for (int i = currentIndex + 1; i <= size - 1; ++i) {
                items.add(createHistoryItem(inflater, parent, list2.getEntry(i), i - currentIndex));
            }
        }
        return items;
    }

    private static View createHistoryItem(LayoutInflater inflater, ViewGroup parent,
                                          PageEntry entry, int offset) {
        TextView menuItem = null;
        // A title that is an internal UI URL gets the internal-item layout.
        if(UrlUtils.isOperaUiUrl(entry.getTitle())) {
            menuItem = (TextView) inflater.inflate(R.layout.navstack_internal_popup_menu_item, parent, false);
        }
        else {
            menuItem = (TextView) inflater.inflate(R.layout.popup_menu_item, parent, false);
        }
        String title = entry.getDescription();
        // Falls back to the canonicalized URL when the description is empty.
        menuItem.setText(TextUtils.isEmpty(title) ? UrlUtils.canonicalizeUrl(
                entry.getUrl()) : title);
        // The tag holds the step offset as an Integer, which NavStackListener casts back.
        menuItem.setTag(offset);
        return menuItem;
    }

    /**
     * Keeps the direction chosen when the popup was built and maps a selected row's offset to a
     * history navigation event.
     */
    static class NavStackListener implements MenuPopup.ItemListener {

        private final boolean backward;

        public NavStackListener(final boolean isBackward) {
            this.backward = isBackward;
        }

        @Override
        public void onItemSelected(Object tag) {
            int offset = (Integer) tag;
            // Offsets below 1 are ignored; buildHistoryItems only produces offsets of 1 or more.
            if (offset <= 0) return;

            HistoryNavigation.Direction direction =
                    (backward ? HistoryNavigation.Direction.BACK :
                            HistoryNavigation.Direction.FORWARD);
            EventDispatcher.post(new HistoryNavigation(direction, offset));
        }
    }
}
