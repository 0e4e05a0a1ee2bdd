/*
 * Hosts a search panel whose query text, when clicked, places a separate SearchBar (inflated into
 * the activity's AnimationSurface) at the text's position and opens a SuggestionPopup fed by a
 * SuggestionProvider. Typing refreshes suggestions through searchInTab. A submit or a suggestion
 * click goes through submitQuery, which swaps the header for a backdrop and posts events carrying
 * a URL built from the selected engine. Cancel and close requests run resetSearchState or
 * animateOpen to return the bar to IDLE. The fields expanded, animating, suggestionPopup and
 * pendingLayout carry state between these paths, and onFinishInflate must run first because it
 * looks up the views and registers the listeners.
 */
package com.opera.android.search;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.opera.android.OperaMainActivity;
import com.opera.android.R;
import com.opera.android.settings.SettingsManager;

import unnamed.DisplayUtils;
import com.opera.android.EventDispatcher;
import unnamed.ExitOverlayModeEvent;
import unnamed.ImageLoader;
import unnamed.IoUtils;
import unnamed.NewsClickEvent;
import unnamed.NewsSource;
import unnamed.SearchBarListener;
import unnamed.SearchBarState;
import unnamed.SearchEngine;
import unnamed.SearchEngineListener;
import unnamed.SearchEngineManager;
import unnamed.SearchEvent;
import unnamed.SearchScope;
import unnamed.SearchViewEventHandler;
import com.opera.android.autocomplete.Suggestion;
import unnamed.SuggestionClickEvent;
import unnamed.SuggestionListener;
import unnamed.SuggestionOrigin;
import unnamed.SuggestionPopup;
import unnamed.SuggestionProvider;
import unnamed.SurfaceListener;
import unnamed.Tab;
import unnamed.UrlUtils;
import unnamed.o;
import unnamed.uh;
import unnamed.ve;
import unnamed.vg;
import unnamed.vk;

public class SearchView extends FrameLayout
        implements SuggestionListener, View.OnClickListener, SurfaceListener,
                   SearchEngineListener, SearchBarListener {
    /**
     * Holds a copy of the previous engine icon while onSearchEngineChanged swaps icons; that
     * method's end callback hides it again along with iconBadge.
     */
    ImageView iconOverlay;
    ImageView iconBadge;
    /**
     * Looked up lazily from the root view in submitQuery; restoreMainView touches it only when it
     * is non-null.
     */
    private View backdropView;
    private View headerView;
    /**
     * Looked up lazily by getMainUi and can stay null if the root has no main_content, which is
     * why setBackgroundAlpha and animateOpen check for null.
     */
    private View mainUiView;

    private View dragArea;
    private View contentPanel;
    private TextView queryText;
    /**
     * Set by setPendingLayout; the next onAttachedToWindow then runs updateLayoutForOrientation,
     * which clears it again.
     */
    private boolean pendingLayout;
    private HotSearchView hotSearchView;
    /**
     * Last engine applied by onSearchEngineChanged; startHotSearchCycle posts nothing while it is
     * null.
     */
    private SearchEngine searchEngine;
    SearchBar searchBar;
    ImageView searchIcon;
    AnimationSurface animationSurface;
    /**
     * True from onCloseRequested until resetSearchState; it blocks a second close and makes
     * submitQuery skip its own collapse.
     */
    private boolean animating;
    /**
     * Orientation recorded when a reveal starts, so the reveal's end callback can detect a
     * rotation that happened in between.
     */
    int orientation;
    /**
     * False while a reveal runs and true once the bar is ACTIVE; onCloseRequested only acts when
     * it is true.
     */
    boolean expanded;
    /**
     * Background alpha animator created by animateBackgroundAlpha; null when none is held, and
     * setOrientation checks it before calling b().
     */
    ve animator;
    /**
     * Created lazily in revealSearchBar and nulled by its own dismiss listener, so every user
     * checks it for null first.
     */
    SuggestionPopup suggestionPopup;

    public SearchView(Context context) {
        super(context);
    }

    public SearchView(Context context, AttributeSet attributes) {
        super(context, attributes);
    }

    public SearchView(Context context, AttributeSet attributes, int defaultStyleAttribute) {
        super(context, attributes, defaultStyleAttribute);
    }

    /**
     * Returns only the y part of the offset from ImageLoader.getOffsetInAncestor.
     */
    private static int getRelativeTop(View descendant, View ancestor) {
        Point point = ImageLoader.getOffsetInAncestor(descendant, ancestor);
        return point.y;
    }

    /**
     * Clears any view animation first so the values set here are not overridden; callers pass (0,
     * 0.4, 0.4) for the revealed icon and (1, 1, 1) for the idle icon.
     */
    final void setIconTransform(float alpha, float sx, float sy) {
        searchIcon.clearAnimation();

        IoUtils.setAlpha(searchIcon, alpha);
        IoUtils.setScaleX(searchIcon, sx);
        IoUtils.setScaleY(searchIcon, sy);
    }

    /**
     * Each update passes animation.h(), cast to Float, to setBackgroundAlpha. The end listener
     * applies the target value exactly, nulls the animator field and runs onEnd if one is given.
     * revealSearchBar uses it for 1 to 0 over 300 ms on compact screens, and animateOpen uses it
     * to return to 1.
     */
    final void animateBackgroundAlpha(float from, final float to, int duration, final Runnable onEnd) {
        animator = ve.b(from, to);
        animator.d(duration);
        animator.a(new vg() {
            @Override
            public final void a(ve animation) {
                setBackgroundAlpha((Float) animation.h());
            }
        });
        animator.a(new o() {
            @Override
            public final void b(uh animation) {
                setBackgroundAlpha(to);
                animator = null;
                if (onEnd != null) onEnd.run();
            }
        });
        animator.a();
    }

    /**
     * Only marks the flag and always returns true; the relayout itself happens on the next
     * onAttachedToWindow.
     */
    public static boolean setPendingLayout(SearchView view) {
        view.pendingLayout = true;
        return true;
    }

    public static void resumeHotSearch(SearchView view) {
        view.startHotSearchCycle();
    }

    private void submitQuery(final String query, boolean isUserInput) {
        // The views come from the root view, so they are found only when this view sits under a
        // root that contains these ids; once found, they are cached.
        if (backdropView == null) {
            backdropView = getRootView().findViewById(R.id.toolbar_backup);
        }
        if (headerView == null) {
            headerView = getRootView().findViewById(R.id.header);
        }
        backdropView.setVisibility(View.VISIBLE);

        // Sizes the backdrop to the icon's height and centers it in the header: for example, a 112
        // px header and a 48 px icon give a topMargin of 56 - 24 = 32.
        LayoutParams params = (LayoutParams) backdropView.getLayoutParams();
        params.height = searchIcon.getHeight();
        SettingsManager.getInstance();
        SettingsManager.getToolbarMode();
        params.topMargin = (int) (headerView.getHeight() * 0.5f)
                - params.height / 2;

        // Night mode fades the engine icon in the backdrop with factor 0.48 instead of 0.18.
        boolean isNightMode = SettingsManager.getInstance().getBoolean("night_mode");
        float factor = isNightMode ? 0.48f : 0.18f;
        Drawable understrapIcon = IoUtils.createFadedDrawable(getResources(),
                searchEngine.getIcon(getResources()), factor);
        ((ImageView) backdropView.findViewById(R.id.toolbar_backup_icon))
                .setImageDrawable(understrapIcon);

        // The header stays hidden while the backdrop stands in for it; restoreMainView reverses
        // both.
        headerView.setVisibility(View.GONE);
        // When a close is already animating, its own animateOpen is running, so the keyboard hide
        // and the immediate zero-duration collapse are skipped.
        if (!animating) {
            searchBar.hideKeyboard(null);
            animateOpen(0);
        }
        animationSurface.setVisibility(View.GONE);

        // Only user input (a typed submit or a search suggestion) is reported as a SearchEvent,
        // tagged with the selected engine's id.
        if (isUserInput) {
            EventDispatcher.post(new SearchEvent(
                    "searchtab", query, SearchEngineManager.forScope(SearchScope.SEARCH_VIEW).getSelectedEngine().getId()));
        }
        // When isUserInput is true the text always becomes a search URL, even if it looks like a
        // URL; otherwise it is kept as-is only when UrlUtils.isValidUrl accepts it. buildSearchUrl
        // gets false as its second argument in private mode.
        String url = query;
        if (isUserInput || !UrlUtils.isValidUrl(url)) {
            url = SearchEngineManager.forScope(SearchScope.SEARCH_VIEW).getSelectedEngine().buildSearchUrl(query,
                    !SettingsManager.getInstance().getBoolean("private_mode"));
        }

        // The URL is only posted as a NewsClickEvent with source SearchQuery; this view does not
        // load it.
        EventDispatcher.post(new NewsClickEvent(url, NewsSource.SearchQuery));
    }

    /**
     * Dereferences suggestionPopup directly, so callers must check it for null first.
     */
    private void searchInTab(String userInput) {
        getActiveTab();
        suggestionPopup.updateSuggestions(
                userInput, SuggestionOrigin.DRARINO_SEARCH_VIEW);
    }

    public static void pauseHotSearch(SearchView view) {
        view.stopHotSearchCycle();
    }

    /**
     * Undoes the header and backdrop swap made by submitQuery; either view may be null if
     * submitQuery never ran.
     */
    public static void restoreMainView(SearchView view) {
        if (view.backdropView != null) {
            view.backdropView.setVisibility(View.GONE);
        }
        if (view.headerView != null) {
            view.headerView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assumes the context is an OperaMainActivity; the cast throws otherwise.
     */
    final Tab getActiveTab() {
        return ((OperaMainActivity) getContext()).tabManager
                .getActiveTab();
    }

    final View getDragArea() {
        if (dragArea == null) {
            dragArea = getRootView().findViewById(R.id.drag_area);
        }

        return dragArea;
    }

    private View getMainUi() {
        if (mainUiView == null) {
            mainUiView = getRootView().findViewById(R.id.main_content);
        }

        return mainUiView;
    }

    /**
     * Gives the toolbars' vertical offset inside the drag area; it is the reveal target on
     * non-compact screens and the bar's top position in setOrientation.
     */
    final int getTopToMainView() {
        View toolbars = getRootView().findViewById(R.id.toolbars);
        Point point = ImageLoader.getOffsetInAncestor(toolbars, getDragArea());
        return point.y;
    }

    /**
     * Treats the screen as compact in landscape (width greater than height), when the height is
     * under 800 px, or before Honeycomb; for example, 1080x1920 on a newer API is not compact, but
     * 1920x1080 is.
     */
    static boolean isCompactScreen() {
        Point size = DisplayUtils.getScreenSize();
        return size.x > size.y
               || size.y < 800
               || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Returns to the idle panel: the surface is hidden and detached, the bar is IDLE, the hot list
     * is refreshed and the query text is visible again. Clearing animating at the end re-enables
     * onCloseRequested.
     */
    final void resetSearchState() {
        animationSurface.setVisibility(View.GONE);
        animationSurface.setConsumeBackKey(false);
        animationSurface.attach(null, 0);

        searchBar.clearAnimation();
        searchBar.setState(SearchBarState.IDLE);

        hotSearchView.refresh();
        queryText.setVisibility(View.VISIBLE);
        // Non-empty bar text is copied so the panel shows the last query; otherwise the text is
        // cleared so the hint shows.
        if (!TextUtils.isEmpty(searchBar.getText())) {
            queryText.setText(searchBar.getText());
        } else {
            queryText.setText(null);
            // keep placeholder color
            ColorStateList hintColor = queryText.getHintTextColors();
            queryText.setHintTextColor(hintColor);
        }

        animating = false;
    }

    /**
     * Dismissing fires the listener set in revealSearchBar, which nulls suggestionPopup, so the
     * next reveal builds a new popup.
     */
    private void clearSuggestions() {
        if (suggestionPopup != null) {
            suggestionPopup.dismiss();
        }
    }

    /**
     * Places the bar over queryText and hides the panel views right away, then runs the rest in a
     * posted Runnable after the current message.
     */
    final void revealSearchBar() {
        expanded = false;
        animationSurface.setVisibility(View.VISIBLE);
        // Subtracts the bar's top padding so its content lines up with queryText: for example,
        // queryText 40 px below the surface top with padding 8 gives 32.
        AnimationSurface.moveTo(searchBar, getRelativeTop(queryText, animationSurface)
                - searchBar.getPaddingTop());

        hotSearchView.setVisibility(View.INVISIBLE);
        queryText.setVisibility(View.INVISIBLE);
        searchBar.setState(SearchBarState.TRANSITION);

        post(new Runnable() {
            @Override
            public void run() {
                // The surface consumes the back key from here until the reveal's end callback
                // releases it.
                animationSurface.setConsumeBackKey(true);
                orientation = getResources().getConfiguration().orientation;

                if (suggestionPopup == null) {
                    suggestionPopup = SuggestionPopup.create(getContext(),
                            new SuggestionProvider(SearchView.this, SearchEngineManager.forScope(SearchScope.SEARCH_VIEW)), false);
                    suggestionPopup.setGravity(
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB ?
                                    33 : 49);
                    suggestionPopup.prepare();

                    suggestionPopup.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                            searchBar.hideKeyboard(null);
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem,
                                             int visibleItemCount, int totalItemCount) {
                        }
                    });
                    // Nulling the field on dismiss lets the next reveal create a fresh popup and
                    // keeps the null checks elsewhere meaningful.
                    suggestionPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            suggestionPopup = null;
                        }
                    });
                }

                // Non-compact screens use the toolbars' offset as the target. Compact screens use
                // 0, fade the main UI from 1 to 0 over 300 ms and set the scrim drawable on the
                // drag area.
                int revealTopMargin;
                if (!isCompactScreen()) {
                    revealTopMargin = getTopToMainView();
                } else {
                    revealTopMargin = 0;
                    animateBackgroundAlpha(1.0f, 0.0f, 300, null);
                    getDragArea().setBackgroundResource(R.drawable.scrim_drawable);
                }

                searchBar.clearAnimation();
                vk.a(searchBar).a(300L).b(revealTopMargin).a(new o() {
                    @Override
                    public void b(uh animation) {
                        animationSurface.setConsumeBackKey(false);
                        searchBar.clearAnimation();

                        // Before Honeycomb the final position is also written into the top margin,
                        // using the same compact rule.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                            ((MarginLayoutParams) searchBar.getLayoutParams())
                                    .topMargin = !isCompactScreen() ? getTopToMainView() : 0;
                        }

                        expanded = true;
                        searchBar.setState(SearchBarState.ACTIVE);
                        // Anchoring and the first suggestion query are posted, and the Runnable
                        // checks the popup again because it may be dismissed in between.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (suggestionPopup != null) {
                                    suggestionPopup.anchorTo(searchBar);
                                    searchInTab(searchBar.getText());
                                    SearchView searchView = SearchView.this;
                                    if (!isCompactScreen()) {
                                        animationSurface.attach(searchView,
                                                getResources().getDimensionPixelSize(
                                                        R.dimen.toolbar_height));
                                    }
                                }
                            }
                        });

                        // A rotation during the reveal is handled here, after the bar is ACTIVE,
                        // so the ACTIVE branch of setOrientation applies.
                        if (orientation != getResources().getConfiguration().orientation) {
                            updateLayoutForOrientation();
                        }
                    }
                }).a();

                // scale around the icon's horizontal center
                IoUtils.setPivotX(searchIcon, IoUtils.getX(searchIcon) + searchIcon.getWidth() / 2);
                // The completion callback pins the icon at alpha 0 and scale 0.4 through
                // setIconTransform.
                vk.a(searchIcon).a(300L).f(0.0F).d(0.4F).e(0.4F)
                        .a(new o() {
                            @Override
                            public final void b(uh animation) {
                                setIconTransform(0.0f, 0.4f, 0.4f);
                            }
                        }).a();
            }
        });
    }

    /**
     * Changes the alpha of the main content view, not this view; does nothing when main_content is
     * not found.
     */
    final void setBackgroundAlpha(float value) {
        if (getMainUi() != null) {
            IoUtils.setAlpha(getMainUi(), value);
        }
    }

    /**
     * Landscape stops the hot-search cycle and hides the list. Portrait restarts it and refreshes
     * the list only when the bar is IDLE. Runs on attach with pendingLayout set, on configuration
     * changes and after a reveal that saw a rotation.
     */
    final void updateLayoutForOrientation() {
        boolean landscapeOrientation =
                getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;
        if (landscapeOrientation) {
            stopHotSearchCycle();
            hotSearchView.setVisibility(View.INVISIBLE);
        } else {
            startHotSearchCycle();
            if (searchBar.getState() == SearchBarState.IDLE) {
                hotSearchView.refresh();
            }
        }

        setOrientation(!landscapeOrientation);
        updatePadding();

        ((PopupSearchEngineGridView) findViewById(R.id.hotlist)).refreshLayout(true);
        // Clearing the flag means a later attach only starts the cycle.
        pendingLayout = false;
    }

    /**
     * Sets the toolbar button padding on the left and right of both the bar and the panel, keeping
     * their top and bottom padding.
     */
    private void updatePadding() {
        int padding = getResources().getDimensionPixelSize(R.dimen.toolbar_button_padding);
        searchBar.setPadding(padding,
                searchBar.getPaddingTop(),
                padding,
                searchBar.getPaddingBottom());
        contentPanel.setPadding(
                padding,
                contentPanel.getPaddingTop(),
                padding,
                contentPanel.getPaddingBottom());
    }

    private void setOrientation(boolean portrait) {
        vk.a(searchBar).b();
        vk.a(searchIcon).b();
        if (animator != null) {
            animator.b();
        }

        // Only an ACTIVE bar on a non-compact screen is repositioned. Portrait shows the main UI
        // at alpha 1 with no scrim and puts the bar at the toolbars' offset; landscape uses alpha
        // 0, the scrim and offset 0.
        int additionalTopMargin = 0;
        // Before Honeycomb, an ACTIVE bar switches the window to resize for the soft keyboard.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                && searchBar.getState() == SearchBarState.ACTIVE) {
            ((Activity) getContext()).getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        Point size = DisplayUtils.getScreenSize();
        // This compact rule differs from isCompactScreen because both sides must be under 800 px;
        // for example, 1280x720 is not compact here, though isCompactScreen calls it compact.
        boolean compact = size.x < 800 && size.y < 800 || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
        if (!compact
                && searchBar.getState() == SearchBarState.ACTIVE) {
            setBackgroundAlpha(portrait ? 1.0f : 0.0f);
            getDragArea().setBackgroundResource(portrait ?
                    0 : R.drawable.scrim_drawable);

            if (portrait) {
                additionalTopMargin = getTopToMainView();
            }
            // Before Honeycomb the offset is a layout margin; on later versions the Y position is
            // set through IoUtils.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                ((MarginLayoutParams) searchBar.getLayoutParams())
                        .topMargin = additionalTopMargin;
            } else {
                IoUtils.setY(searchBar, additionalTopMargin);
            }

            // Portrait attaches the surface to this view at the new offset; landscape detaches it
            // with null.
            animationSurface.attach(portrait ? this : null, additionalTopMargin);
        }
    }

    /**
     * Posts the HotSearchView itself as a Runnable: after 10 ms while its enabled flag is set,
     * otherwise after 8000 ms. The flag is then cleared, so only the first call uses the short
     * delay.
     */
    public final void startHotSearchCycle() {
        if (searchEngine != null && hotSearchView != null) {
            HotSearchView hotSearchView = this.hotSearchView;
            boolean first = hotSearchView.enabled;
            long delay = first ? 10L : 8000L;
            hotSearchView.postDelayed(hotSearchView, delay);
            hotSearchView.enabled = false;
        }
    }

    /**
     * Removes the list's pending posts of itself; called on detach, in landscape and through
     * pauseHotSearch.
     */
    public final void stopHotSearchCycle() {
        if (hotSearchView != null) {
            HotSearchView hotSearchView = this.hotSearchView;
            hotSearchView.removeCallbacks(hotSearchView);
        }
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / Container callbacks //////////////////////////////////////////////////////////////////// /
    // ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onTextChanged(CharSequence text) {
        // Suggestions update only while a popup exists, that is, after a reveal and before a
        // dismissal.
        if (suggestionPopup != null) {
            searchInTab(text.toString());
        }
    }

    @Override
    public final void onSubmit(String url) {
        // Typed submits always count as user input, so they are reported and always turned into a
        // search URL.
        submitQuery(url, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A relayout requested while detached runs here; in portrait, updateLayoutForOrientation
        // restarts the cycle itself.
        if (pendingLayout) {
            updateLayoutForOrientation();
        } else {
            startHotSearchCycle();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // If the active tab is in overlay mode, an ExitOverlayModeEvent is posted and the
            // reveal is retried 20 ms later, only when the tab has left overlay mode and has a
            // content view. Otherwise the tap is dropped.
            case R.id.search_bar_text:
                Tab tab = getActiveTab();
                if
                 (tab
                                .isInOverlayMode()) {
                    EventDispatcher.post(new
                                    ExitOverlayModeEvent());
                     postDelayed(

                            new Runnable() {
                                @Override
                                public void run() {
                                     Tab tab =
                                             getActiveTab();
                                     if (!tab.isInOverlayMode()                                                && tab
                                                    .getContentView() !=
                                                    null) {
                                         revealSearchBar();
                                    }
                                }
                            }, 20L);
                    return;
                }
                revealSearchBar();
                 break;
        }

    }

    @Override
    protected void onConfigurationChanged(Configuration configuration) {
        // Any configuration change reruns the orientation layout, whether or not the orientation
        // itself changed.
        updateLayoutForOrientation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops pending hot-search posts so nothing stays queued on the detached list.
        stopHotSearchCycle();
    }

    // ///////////////////////////////////////////////////////////////////////////////////////////
    // / Listener callbacks //////////////////////////////////////////////////////////////////// /
    // ///////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public final void onSearchEngineChanged() {
        // Acts only when the selected engine is a different object from the stored one. With an
        // IDLE bar and this view on screen, the old icon is copied into iconOverlay with the badge
        // shown, and the new icon goes to searchIcon before both are handed to vk. Otherwise the
        // new icon is simply set.
        SearchEngine selected = SearchEngineManager.forScope(SearchScope.SEARCH_VIEW).getSelectedEngine();
        if (searchEngine != selected) {
            searchEngine = selected;
            hotSearchView.setQuery(searchEngine.getId());
            if (searchBar.getState() == SearchBarState.IDLE
                    && ImageLoader.isShownOnScreen(this)) {
                iconOverlay.setImageDrawable(searchIcon.getDrawable());
                iconOverlay.setVisibility(View.VISIBLE);
                iconBadge.setVisibility(View.VISIBLE);

                Drawable icon = searchEngine.getIcon(getResources());
                // The icon's alpha is restored to 255 and any color filter is removed before it is
                // shown.
                icon.setAlpha(255);
                icon.clearColorFilter();
                searchIcon.setImageDrawable(icon);

                // The new icon starts one icon height lower, for example 48 px for a 48 px icon,
                // while the overlay starts at offset 0 with alpha 1.
                IoUtils.setTranslationY(searchIcon, searchIcon.getHeight());

                vk.a(searchIcon).c(0.0F).a(210L).a();

                IoUtils.setTranslationY(iconOverlay, 0.0F);
                IoUtils.setAlpha(iconOverlay, 1.0F);

                vk ani = vk.a(iconOverlay).c(-searchIcon.getHeight()).f(0.0F).a(210L);
                ani.a(new o() {
                    @Override
                    public final void b(uh animation) {
                        // The end callback hides the overlay and the badge again, leaving only the
                        // new icon.
                        ImageLoader.setVisibility(iconOverlay, View.INVISIBLE);
                        iconBadge.setVisibility(View.INVISIBLE);
                    }
                });
                ani.a();

            } else {
                Drawable icon = searchEngine.getIcon(getResources());
                icon.setAlpha(255);
                icon.clearColorFilter();
                searchIcon.setImageDrawable(icon);
            }
        }
    }

    @Override
    public final boolean isInScope(SearchScope context) {
        // Claims only scopes that match SEARCH_VIEW.
        return context.matches(SearchScope.SEARCH_VIEW);
    }

    @Override
    public final void onCancel() {
        // Resets at once without a collapse: suggestions close, the bar goes IDLE and the icon
        // returns to full size and opacity; the keyboard is hidden unless the activity is exiting.
        clearSuggestions();
        resetSearchState();

        setIconTransform(1.0f, 1.0f, 1.0f);

        if (!((OperaMainActivity) getContext()).isExiting()) {
            searchBar.hideKeyboard(null);
        }
    }

    @Override
    public final void onSuggestionSelected(Suggestion item) {
        // Only copies the text into the bar; nothing is submitted until a click.
        this.searchBar.setText(item.getText());
    }

    @Override
    public final void onSuggestionClicked(Suggestion item) {
        // isSearch decides whether the text is forced through the engine or may pass through as a
        // URL.
        submitQuery(item.getText(), item.isSearch());
        EventDispatcher.post(new SuggestionClickEvent(item));
    }

    @Override
    public final void onCloseRequested() {
        // Runs only after a completed reveal and when no close is in progress; animating is set
        // immediately, so repeated requests are ignored until resetSearchState clears it.
        if (expanded && !animating) {
            // collapse once the keyboard has been hidden
            searchBar.hideKeyboard(new Runnable() {
                @Override
                public void run() {
                    animateOpen(300);
                }
            });

            animating = true;

            searchBar.setState(SearchBarState.TRANSITION);
        }
    }

    /**
     * Returns the bar toward the query text: the back key is consumed, suggestions close and the
     * main UI alpha goes from its current value to 1 before the drag-area scrim is cleared. The
     * bar's end callback runs resetSearchState. submitQuery passes a duration of 0 and
     * onCloseRequested passes 300.
     */
    private void animateOpen(int duration) {
        animationSurface.setConsumeBackKey(true);
        clearSuggestions();

        View mainUi = getMainUi();
        // Starting from the current alpha avoids a jump when a collapse begins mid-fade; 1 is used
        // when there is no main UI.
        float alpha = mainUi == null ? 1.0f : IoUtils.getAlpha(mainUi);
        animateBackgroundAlpha(alpha, 1.0f, duration, new Runnable() {
            @Override
            public void run() {
                getDragArea().setBackgroundResource(0);
            }
        });

        // Mirrors the starting offset used by revealSearchBar, but is measured against the drag
        // area.
        int toBarHeight = getRelativeTop(queryText, getDragArea())
                - searchBar.getPaddingTop();
        vk.a(searchBar).a(duration).b(toBarHeight).a(new o() {
            @Override
            public final void b(uh animation) {
                resetSearchState();
            }
        }).a();

        // scale around the icon's horizontal center
        IoUtils.setPivotX(searchIcon, IoUtils.getX(searchIcon) + searchIcon.getWidth() / 2);
        // The completion callback pins the icon at alpha 1 and scale 1.
        vk.a(searchIcon).a(duration).f(1.0F).d(1.0F)
                .e(1.0F).a(new o() {
            @Override
            public void b(uh animation) {
                setIconTransform(1.0f, 1.0f, 1.0f);
            }
        }).a();
    }

    @Override
    public final void onLayoutChanged() {
        // Re-anchors after the current layout pass and checks again because the popup may be
        // dismissed before the Runnable runs.
        if (suggestionPopup != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (suggestionPopup != null) suggestionPopup.anchorTo(searchBar);
                }
            });
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views are looked up here, so the other methods depend on this having run.
        searchIcon = (ImageView) findViewById(R.id.toolbar_search_icon);
        iconOverlay = (ImageView) findViewById(R.id.toolbar_icon_to_consume);
        iconBadge = (ImageView) findViewById(R.id.toolbar_icon_to_badge);
        queryText = (TextView) findViewById(R.id.search_bar_text);
        queryText.setOnClickListener(this);
        hotSearchView = (HotSearchView) findViewById(R.id.hot_list);

        contentPanel = findViewById(R.id.search_content);

        // The surface comes from the activity, so the activity's layout must already contain
        // animation_surface when inflation finishes.
        animationSurface =
                (AnimationSurface) ((Activity) getContext()).findViewById(R.id.animation_surface);
        // Inflated with attachToRoot false, so addView below applies the full-width, top-left
        // params created here.
        searchBar = (SearchBar) LayoutInflater.from(getContext()).inflate(R.layout.search_bar,
                animationSurface, false);
        RelativeLayout.LayoutParams layout =
                new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        layout.topMargin = 0;
        layout.leftMargin = 0;
        animationSurface.addView(searchBar, layout);
        searchBar.setListener(this);
        searchBar.setState(SearchBarState.IDLE);

        // Registers this view as an engine listener and, through SearchViewEventHandler, on the
        // Main event group; searchEngine stays null until onSearchEngineChanged runs.
        SearchEngineManager.getInstance().addListener(this);
        EventDispatcher.register(new SearchViewEventHandler(this, (byte) 0),
                EventDispatcher.Group.Main);
        updatePadding();
    }
}
