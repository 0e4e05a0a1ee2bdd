/*
 * Full-screen bookmark screen that, on creating its view, registers with the BookmarkManager
 * singleton, inflates the container, and adds a BookmarkView plus a BookmarkMenu with its toggle
 * button. Back, OK, remove and menu clicks, and handleBack, become manager calls such as
 * clearSelection, deleteSelected and setCurrentFolder, while package-level setters update the
 * title, edit mode and menu-button visibility. Attach and detach are announced with a
 * BookmarkFragmentEvent on EventDispatcher, and close pops the back stack and unregisters from the
 * manager. rootView and bookmarkManager are only set in onCreateView, so the setters assume the
 * view exists.
 */
package com.opera.android.bookmarks;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.FullscreenFragment;
import com.drarino.browser.R;

public class BookmarkFragment extends FullscreenFragment
    implements View.OnClickListener {

    private View rootView;
    private BookmarkManager bookmarkManager;
    private BookmarkMenu bookmarkMenu;
    /**
     * Tracks which action-bar layout is showing, so setEditMode can skip switches to the mode
     * already shown.
     */
    private boolean editMode = false;

    private void addBookmarkView(LayoutInflater inflater, View rootView) {
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container);
        // Inflated with no parent, so the layout's own root layout params are not applied before
        // it is added.
        container.addView((BookmarkView) inflater.inflate(R.layout.bookmark_view, null, false));
    }

    /**
     * Adds the menu, shows the menu-button container with this fragment as the button's click
     * listener, and then hands the menu to the manager through setupMenu.
     */
    private void addBookmarkMenu(LayoutInflater inflater, View rootView) {
        ViewGroup container = (ViewGroup) rootView.findViewById(R.id.container);
        bookmarkMenu = (BookmarkMenu) inflater.inflate(R.layout.bookmark_menu, container, false);
        container.addView(bookmarkMenu);

        FrameLayout menuContainer = (FrameLayout) rootView.findViewById(R.id.menu_button_container);
        menuContainer.setVisibility(View.VISIBLE);
        View menuButton = inflater.inflate(R.layout.bookmark_menu_button, menuContainer, false);
        menuContainer.addView(menuButton);
        menuButton.setOnClickListener(this);

        bookmarkManager.setupMenu(rootView.getContext(), bookmarkMenu);
    }

    /**
     * Pops the back stack at once, then clears the manager's fragment reference that onCreateView
     * set.
     */
    void close() {
        getFragmentManager().popBackStackImmediate();
        bookmarkManager.setFragment((BookmarkFragment) null);
    }

    void setTitle(String title) {
        TextView titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(title);
    }

    /**
     * Switches the action bar between browse mode (back button, action-bar background) and edit
     * mode (OK, remove and two separators, main background). The title is refreshed from the
     * manager before editMode is stored.
     */
    void setEditMode(boolean isEditMode) {
        if (isEditMode == editMode) {
            return;
        }

        rootView.findViewById(R.id.back).setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.ok).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.left_separator)
                .setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.remove).setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        rootView.findViewById(R.id.action_bar_separator)
                .setVisibility(isEditMode ? View.VISIBLE : View.GONE);

        rootView.findViewById(R.id.bookmarks_CAB).setBackgroundResource(
                isEditMode ? R.drawable.main_bg : R.drawable.actionbar_bg);

        setTitle(bookmarkManager.getTitle());
        this.editMode = isEditMode;
    }

    /**
     * Back priority: an open menu is closed first, then edit mode is left by clearing the
     * selection, then, away from the root, setCurrentFolder is called with null; only at the root
     * is the fragment closed. E.g. with the menu open inside a subfolder, the first back only
     * hides the menu.
     */
    public void handleBack() {
        if (bookmarkMenu.getVisibility() == View.VISIBLE) {
            bookmarkMenu.showMenu(false);
        } else if (editMode) {
            bookmarkManager.clearSelection();
        } else if (!bookmarkManager.isAtRoot()) {
            bookmarkManager.setCurrentFolder((BookmarkFolder) null, false);
        } else {
            close();
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout, and disabling it stops
     * clicks while it is hidden.
     */
    void setMenuButtonVisible(boolean visible) {
        rootView.findViewById(R.id.bookmarks_menu_button).setEnabled(visible);
        rootView.findViewById(R.id.bookmarks_menu_button).setVisibility(visible ? View.VISIBLE
                : View.INVISIBLE);
    }

    /**
     * Only GONE counts as closed, so an INVISIBLE menu is asked to hide rather than to show.
     */
    public void toggleMenu() {
        bookmarkMenu.showMenu(bookmarkMenu.getVisibility() == View.GONE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Posted with this fragment; onDetach posts the matching event with null and false.
        EventDispatcher.post(new BookmarkFragmentEvent(this, true));
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.back) {
            if (bookmarkMenu.getVisibility() == View.VISIBLE) {
                bookmarkMenu.showMenu(false);
            }
            if (!bookmarkManager.isAtRoot()) {
                bookmarkManager.setCurrentFolder((BookmarkFolder) null, false);
            } else {
                close();
            }
        } else if (viewId == R.id.ok) {
            if (bookmarkMenu.getVisibility() == View.VISIBLE) {
                bookmarkMenu.showMenu(false);
            }
            bookmarkManager.clearSelection();
        } else if (viewId == R.id.remove) {
            if (bookmarkMenu.getVisibility() == View.VISIBLE) {
                bookmarkMenu.showMenu(false);
            }
            bookmarkManager.deleteSelected();
        } else if (viewId == R.id.bookmarks_menu_button) {
            toggleMenu();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
        // Registers with the manager before any view exists; setTitle below already reads the
        // manager's title.
        bookmarkManager = BookmarkManager.getInstance();
        bookmarkManager.setFragment(this);

        rootView = inflater.inflate(R.layout.bookmark_fragment_container, container, false);

        rootView.findViewById(R.id.back).setOnClickListener(this);
        rootView.findViewById(R.id.ok).setOnClickListener(this);
        rootView.findViewById(R.id.remove).setOnClickListener(this);

        setTitle(bookmarkManager.getTitle());

        addBookmarkView(inflater, rootView);
        addBookmarkMenu(inflater, rootView);

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        EventDispatcher.post(new BookmarkFragmentEvent(null, false));
    }
}
