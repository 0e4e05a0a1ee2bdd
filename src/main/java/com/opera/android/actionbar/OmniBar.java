/*
 * OmniBar is the browser's address and search bar: a layout that holds an editable URL field, an
 * action icon (reload, stop or clear), a secure icon, a leading icon and a set of buttons. It has
 * two modes, Browse and Edit. setMode and setUrl swap the field's text between the typed URL and
 * the display text, then refreshLayout works out icon visibility, margins, the active button and
 * the hint icon from shared flags: mode, unfocused, isEmpty, isValidUrl, loading and
 * secureEnabled. Typing goes through onTextChanged, which updates search mode, the action label
 * and the listener. Enter or the action button then either runs performSearch, which also records
 * search statistics, or calls listener.onGo. initialize must run after inflation and before any
 * other call, because it looks up every child view and sets the listener.
 */
package com.opera.android.actionbar;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.ObservableEditText;
import com.opera.android.custom_views.PopupMenu;
import com.opera.android.nightmode.NightModeRelativeLayout;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.ClipboardUtils;
import com.opera.android.utilities.DailyLimitedTasks;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.ViewUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import unnamed.PopupClickListener;
import unnamed.SelectionActionCallback;
import unnamed.MainEventListener;
import unnamed.ButtonMode;
import unnamed.OmniBarListener;
import unnamed.OmniBarMode;
import unnamed.IconMode;
import unnamed.IconAnimationListener;
import unnamed.NavigationOrigin;
import unnamed.SelectionChangeListener;
import unnamed.FocusChangeListener;
import unnamed.EditActionListener;
import unnamed.PopupMenuItemListener;
import unnamed.ToastEvent;
import unnamed.SearchStatsCollector;
import unnamed.SearchStatsUploadCallback;
import unnamed.SearchStatsRecord;
import unnamed.StatsUploader;
import unnamed.StatsEntry;
import unnamed.SearchEntryPoint;
import unnamed.SearchEngine;
import unnamed.SearchEngines;
import unnamed.StatsLogger;
import unnamed.StatsEventName;
import unnamed.StatsCategory;
import unnamed.SearchStatsEvent;
import unnamed.DispatchThread;
import unnamed.AppToast;
import unnamed.SearchBoxClickedEvent;

/**
 * The bar is its own text watcher, click handler (for the clear button, dashboard button, action
 * icon and action button), editor-action listener for Enter, and focus, selection, edit-done and
 * paste observer for the ObservableEditText.
 */
public class OmniBar extends NightModeRelativeLayout implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, SelectionChangeListener, FocusChangeListener, EditActionListener, PopupMenuItemListener {
    /**
     * One listener instance is shared by all five clickable popup entries and is given this bar as
     * its target.
     */
    private final View.OnClickListener popupClickListener = new PopupClickListener(this);
    public ImageView actionIcon;
    public OmniBarListener listener;
    public View leadingIcon;
    public OmniBarMode mode;
    public ObservableEditText urlField;
    private ColorStateList browseColor;
    private View clearButton;
    private ColorStateList editColor;
    private boolean isEmpty;
    private boolean isValidUrl;
    private boolean showLeading;
    private boolean suggestionsEnabled;
    private boolean unfocused;
    protected ButtonMode buttonMode;
    protected IconMode iconMode;
    protected boolean secureEnabled;
    /**
     * Keyed by drawable resource id, so each icon is loaded from resources once and the same
     * instance is reused on later swaps.
     */
    private final SparseArray<Drawable> drawableCache = new SparseArray<>();
    /**
     * Restored by requestEditFocus when the field's input type is TYPE_NULL, then reset to 0.
     */
    private int savedInputType = 0;
    /**
     * Holds at most one animator per view; cancelAnimation ends the stored animator before a new
     * animation is started on that view.
     */
    private final HashMap<View, Animator> animations = new HashMap<>();
    /**
     * Remembers the last URL (or empty text) given to setUrlText; entering Edit mode puts it back
     * into the field unless a paste is in progress.
     */
    private String typedUrl = "";
    /**
     * Text shown while browsing; it is set only through setSecondaryText and rendered by
     * updateDisplayedUrl.
     */
    private String displayText = "";
    /**
     * One-shot flag: while false, the next onEditDone only hides the keyboard and sets it back to
     * true instead of notifying the listener.
     */
    private boolean editDoneEnabled = true;
    protected boolean isSearchMode;
    protected boolean loading;
    protected boolean initialized;
    private int animDuration;
    /**
     * Set by onPaste and cleared on every focus change; while it is true, switching to Edit mode
     * keeps the field's current text instead of overwriting it with typedUrl.
     */
    protected boolean pasting;
    private View actionButton;
    private PopupWindow popupWindow;
    private View popupView;

    public OmniBar(Context context) {
        super(context);
    }

    public OmniBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OmniBar(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Loads lazily. A miss reads the resource and stores it, so repeated calls with the same id
     * return the identical Drawable.
     */
    private Drawable getCachedDrawable(int id) {
        Drawable d = drawableCache.get(id);
        if (d == null) {
            d = getContext().getResources().getDrawable(id);
            drawableCache.put(id, d);
        }
        return d;
    }

    /**
     * Acts only when the mode changes: it hides the view for the old mode and shows the one for
     * the new mode. A null on either side skips that half, so the first call after initialize only
     * shows a view.
     */
    private void setButtonMode(ButtonMode newMode) {
        if (newMode != buttonMode) {
            if (buttonMode != null) {
                ViewUtils.setVisibility(getButtonView(buttonMode), 4);
            }
            if (newMode != null) {
                ViewUtils.setVisibility(getButtonView(newMode), 0);
            }
            buttonMode = newMode;
        }
    }

    /**
     * In Edit mode every request except Clear is ignored, so a loading change (Stop/Reload) cannot
     * replace the clear icon while the user types. For example, setLoading(true) during editing
     * leaves the icon as Clear.
     */
    private void setIconMode(IconMode mode) {
        if (this.mode != OmniBarMode.Edit || mode == IconMode.Clear) {
            // When the icon kind changes and the icon should not be shown under the current state,
            // it is hidden first.
            if (iconMode != mode && !isClearVisible()) {
                ViewUtils.setVisibility(actionIcon, 8);
            }
            if (mode != iconMode) {
                iconMode = mode;
                Drawable newIcon = null;
                switch (mode) {
                    case Reload:
                        newIcon = getCachedDrawable(2130838101);
                        break;
                    case Clear:
                        newIcon = getCachedDrawable(2130838051);
                        break;
                    case Stop:
                        newIcon = getCachedDrawable(2130837619);
                        break;
                }
                boolean wasVisible = actionIcon.getVisibility() == View.VISIBLE;
                boolean isVisible = isClearVisible();
                // If visibility stays the same, the drawable is swapped directly; otherwise the
                // change is animated, but only when shouldShowRefresh allows it.
                if (wasVisible == isVisible) {
                    actionIcon.setImageDrawable(newIcon);
                } else {
                    setIconWithAnimation(actionIcon, isVisible, newIcon, shouldShowRefresh());
                }
            }
        }
    }

    private void cancelAnimation(View view) {
        Animator animator = animations.get(view);
        if (animator != null) {
            animator.end();
        }
    }

    /**
     * Takes one of three paths: apply immediately when no animation is wanted, apply immediately
     * when the bar has no width yet, or fade. A null newDrawable keeps the current image in every
     * path.
     */
    private void setIconWithAnimation(ImageView icon, boolean visible, Drawable newDrawable, boolean needAnimation) {
        if (!needAnimation) {
            cancelAnimation(icon);
            if (newDrawable != null) {
                icon.setImageDrawable(newDrawable);
            }
            ViewUtils.setVisibility(icon, visible ? View.VISIBLE : View.GONE);
            return;
        }

        int visibility;
        if (visible) {
            visibility = View.VISIBLE;
        } else {
            visibility = View.GONE;
        }

        // Not laid out yet: apply the final state directly
        if (getWidth() == 0) {
            if (newDrawable != null) {
                icon.setImageDrawable(newDrawable);
            }
            ViewUtils.setVisibility(icon, visibility);
            return;
        }

        // An icon that was never measured (for example, one that was GONE) is measured
        // unconstrained so it has a size before it fades in.
        if (icon.getMeasuredWidth() == 0) {
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            icon.measure(spec, spec);
        }

        // Ending the previous animator first lets its end listener apply its final state before
        // the new animation begins.
        cancelAnimation(icon);

        if (icon.getVisibility() == visibility) {
            if (newDrawable != null) {
                if (visibility != View.VISIBLE) {
                    icon.setImageDrawable(newDrawable);
                } else {
                    // Cross-fade from the current image to the new one
                    Drawable target = icon.getDrawable();
                    // If an earlier cross-fade left a TransitionDrawable in place, its second
                    // layer (the image it was fading to) becomes the start image, so transitions
                    // are not nested inside each other.
                    if (target instanceof TransitionDrawable) {
                        target = ((TransitionDrawable) target).getDrawable(1);
                    }
                    TransitionDrawable transition = new TransitionDrawable(new Drawable[]{target, newDrawable});
                    transition.setCrossFadeEnabled(true);
                    icon.setImageDrawable(transition);
                    transition.startTransition(animDuration);
                }
            }
            return;
        }

        boolean showing = visibility == View.VISIBLE;

        // When showing, the new image and VISIBLE are applied before the fade, so the fade runs on
        // the new drawable. When hiding, the view stays visible during the fade and the listener
        // receives the final visibility and drawable.
        if (showing) {
            if (newDrawable != null) {
                icon.setImageDrawable(newDrawable);
            }
            icon.setVisibility(View.VISIBLE);
        }

        float alpha;
        if (showing) {
            alpha = 1.0f;
        } else {
            alpha = 0.0f;
        }

        // The alpha runs from 0 to 1 when showing and from 1 to 0 when hiding.
        Animator animator = ObjectAnimator.ofFloat(icon, "alpha", new float[]{1.0f - alpha, alpha}).setDuration(animDuration);
        animator.setDuration(animDuration);
        animator.addListener(new IconAnimationListener(this, icon, visibility, showing, newDrawable));

        animations.put(icon, animator);
        animator.start();
    }

    private void setIconVisible(ImageView icon, boolean visible, boolean needAnimation) {
        setIconWithAnimation(icon, visible, null, needAnimation);
    }

    /**
     * Replaces the selected range, or inserts at the cursor when start equals end. A -1 bound
     * means there is no selection, and nothing changes. Null text deletes the selection.
     */
    public static void replaceSelection(OmniBar bar, String text) {
        int start = bar.urlField.getSelectionStart();
        int end = bar.urlField.getSelectionEnd();
        if (start != -1 && end != -1) {
            bar.urlField.getText().replace(start, end, text == null ? "" : text);
        }
    }

    /**
     * URLs and empty text update typedUrl, which reaches the field only if the field is focused.
     * Any other text is written straight into the field and leaves typedUrl unchanged. For
     * example, an empty string resets typedUrl to "".
     */
    private void setUrlText(CharSequence url) {
        String surl = url.toString();
        if (UrlUtils.isUrl(surl)) {
            typedUrl = surl;
        } else if (TextUtils.isEmpty(surl)) {
            typedUrl = "";
        } else {
            urlField.setText(surl);
            return;
        }
        if (urlField.isFocused()) {
            urlField.setText(typedUrl);
        }
    }

    /**
     * In Edit mode the icon shows only when the field is focused and non-empty. In Browse mode it
     * is hidden for an empty page or when isValidUrl was set by UrlUtils.isSpecialUrl.
     */
    private boolean isClearVisible() {
        boolean visible = true;
        if (mode == OmniBarMode.Edit) {
            if (unfocused || urlField.length() <= 0) {
                visible = false;
            }
            return visible;
        }
        if (isEmpty || isValidUrl) {
            visible = false;
        }
        return visible;
    }

    public static boolean isSuggestionsEnabled(OmniBar bar) {
        return bar.suggestionsEnabled;
    }

    public static boolean setSuggestionsEnabled(OmniBar bar, boolean enabled) {
        bar.suggestionsEnabled = enabled;
        return bar.suggestionsEnabled;
    }

    /**
     * Search and Dashboard have their own views; every other mode, including Go, maps to the
     * remaining button view.
     */
    private View getButtonView(ButtonMode mode) {
        if (mode == ButtonMode.Search) {
            return findViewById(2131559227);
        }
        return mode == ButtonMode.Dashboard ? findViewById(2131559225) : findViewById(2131559226);
    }

    public static HashMap getAnimations(OmniBar bar) {
        return bar.animations;
    }

    /**
     * The secure icon appears only outside Edit mode and when secureEnabled is set. Edit mode uses
     * the Clear icon with its own width. Browse mode picks Stop while loading and Reload
     * otherwise, then updates the hint icon.
     */
    private void refreshLayout(boolean needAnim) {
        setIconVisible((ImageButton) findViewById(2131559238), (mode != OmniBarMode.Edit && secureEnabled) ? true : false, needAnim);
        updateLayoutMargins();
        Resources res = getResources();
        if (mode == OmniBarMode.Edit) {
            actionIcon.getLayoutParams().width = res.getDimensionPixelSize(2131492967);
            setIconMode(IconMode.Clear);
        } else {
            IconMode newIconMode;
            actionIcon.getLayoutParams().width = res.getDimensionPixelSize(2131492966);
            if (loading) {
                newIconMode = IconMode.Stop;
            } else {
                newIconMode = IconMode.Reload;
            }
            // setIconMode does nothing when the kind is unchanged, so in that case only the icon's
            // visibility is refreshed here.
            if (iconMode == newIconMode) {
                setIconVisible(actionIcon, isClearVisible(), shouldShowRefresh());
            } else {
                setIconMode(newIconMode);
            }
        }
        updateHintIcon();
    }

    public static boolean setEditDoneEnabled(OmniBar bar, boolean enabled) {
        bar.editDoneEnabled = enabled;
        return bar.editDoneEnabled;
    }

    public static PopupWindow getPopupWindow(OmniBar bar) {
        return bar.popupWindow;
    }

    /**
     * The query goes to the listener first, then the search is logged for the active omnibar
     * engine. If statistics collection is enabled, a record is queued and uploaded.
     */
    private void performSearch(String query) {
        listener.onSearch(query);
        StatsLogger.log(StatsCategory.UI, StatsEventName.SEARCH_IN_OMNIBAR.getString(), SearchEngines.forEntry(SearchEntryPoint.OMNI_BAR).getActiveSearchEngine().getId());
        SearchEngine engine = SearchEngines.forEntry(SearchEntryPoint.OMNI_BAR).getActiveSearchEngine();
        DrarinoStatsReporter.report(new SearchStatsEvent(engine.getId(), SearchStatsEvent.getEngineType(engine), query));
        SearchStatsCollector collector = SearchStatsCollector.getInstance();
        if (!collector.isDisabled()) {
            collector.refresh();
            DailyLimitedTasks.getInstance().markDone(SearchStatsCollector.dailyTaskKey("drarino_ac_s_"));
            collector.pendingRecords.add(new SearchStatsRecord(collector.session.id, (byte) 0));
            // After the add, pending is never empty, so the real gate is that no earlier upload is
            // still outstanding. A second search made while sentRecords is non-empty stays
            // pending. When StatsUploader accepts a batch, the pending records move to
            // sentRecords.
            if (!collector.pendingRecords.isEmpty() && collector.sentRecords.isEmpty()) {
                List<StatsEntry> entries = new ArrayList<>();
                for (SearchStatsRecord record : collector.pendingRecords) {
                    entries.add(new StatsEntry(record.key, record.value));
                }
                if (StatsUploader.upload(entries, new SearchStatsUploadCallback(collector))) {
                    collector.sentRecords.addAll(collector.pendingRecords);
                    collector.pendingRecords.clear();
                }
            }
        }
    }

    /**
     * Icon animations run only when the icon would be visible or the page is not empty.
     */
    private boolean shouldShowRefresh() {
        return isClearVisible() || !isEmpty;
    }

    /**
     * The bar is in search mode whenever the trimmed field text is not recognised as a URL.
     */
    private void updateSearchMode() {
        isSearchMode = !UrlUtils.isUrl(getUrlText().trim());
    }

    /**
     * Edit mode always shows the leading icon with the narrow margin and offers Search or Go
     * depending on isSearchMode. Browse mode shows the Dashboard button, and the leading icon only
     * when showLeading is set.
     */
    private void updateLayoutMargins() {
        Resources res = getResources();
        if (mode == OmniBarMode.Edit) {
            leadingIcon.setVisibility(View.VISIBLE);
            setButtonMode(isSearchMode ? ButtonMode.Search : ButtonMode.Go);
            ((LinearLayout.LayoutParams) urlField.getLayoutParams()).leftMargin = res.getDimensionPixelSize(2131492964);
        } else {
            if (showLeading) {
                leadingIcon.setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams) urlField.getLayoutParams()).leftMargin = res.getDimensionPixelSize(2131492964);
            } else {
                leadingIcon.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) urlField.getLayoutParams()).leftMargin = res.getDimensionPixelSize(2131492965);
            }
            setButtonMode(ButtonMode.Dashboard);
        }
    }

    /**
     * The hint drawable and the clearButton are shown together, only in Browse mode, when not
     * loading and when the action icon is hidden. Otherwise both are removed, so the clickable
     * area exists only while the hint is visible.
     */
    private void updateHintIcon() {
        boolean isVisible;
        if (mode == OmniBarMode.Edit || loading || isClearVisible()) {
            isVisible = false;
        } else {
            isVisible = true;
        }
        if (isVisible) {
            Drawable drawable = getResources().getDrawable(2130838131);
            urlField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            ViewUtils.setVisibility(clearButton, 0);
            return;
        }
        urlField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        ViewUtils.setVisibility(clearButton, 8);
    }

    /**
     * If a context menu or text action mode is open on the field, the selection is dropped and
     * each one is closed. The references are nulled so later checks see them as gone.
     */
    private void clearEditorState() {
        boolean hasContextMenu;
        boolean hasActionMode = true;
        if (urlField.contextMenu != null) {
            hasContextMenu = true;
        } else {
            hasContextMenu = false;
        }
        if (urlField.actionMode == null) {
            hasActionMode = false;
        }
        if (hasContextMenu || hasActionMode) {
            Selection.removeSelection(urlField.getText());
            ObservableEditText observableEditText;
            if (urlField.contextMenu != null) {
                observableEditText = urlField;
                observableEditText.contextMenu.close();
                observableEditText.contextMenu = null;
            }
            if (urlField.actionMode != null) {
                observableEditText = urlField;
                observableEditText.actionMode.finish();
                observableEditText.actionMode = null;
            }
        }
    }

    private boolean isEditing() {
        return mode == OmniBarMode.Edit;
    }

    /**
     * The label follows what onClick will do. The default label is for Go; in search mode an empty
     * field gets a second label (the tap only ends editing), and non-empty text gets a third label
     * (the tap searches).
     */
    private void updateActionLabel() {
        int iconText = 2131427556;
        if (isSearchMode) {
            if (TextUtils.isEmpty(getUrlText())) {
                iconText = 2131427557;
            } else {
                iconText = 2131427558;
            }
        }
        ((TextView) actionButton).setText(getResources().getString(iconText));
    }

    /**
     * Runs only outside Edit mode. A URL is shown unchanged, while other text is ellipsized at the
     * end to the field's measured width. Before the field is measured (width 0), the text is not
     * truncated.
     */
    private void updateDisplayedUrl() {
        if (!isEditing()) {
            urlField.setTextColor(browseColor);
            ObservableEditText observableEditText = urlField;
            String text = displayText;
            if (TextUtils.isEmpty(text)) {
                text = "";
            } else if (!UrlUtils.isUrl(text)) {
                int maxwidth = urlField.getMeasuredWidth();
                if (maxwidth > 0) {
                    text = TextUtils.ellipsize(text, urlField.getPaint(), (float) maxwidth, TextUtils.TruncateAt.END).toString();
                }
            }
            observableEditText.setText(text);
        }
    }

    /**
     * Must be called once after inflation. It resets the state to Browse mode with null button and
     * icon modes, so the first setButtonMode or setIconMode call always takes effect. It also
     * registers a main-thread event listener whose messages arrive in onMessage.
     */
    public void initialize(OmniBarListener aListener) {
        editColor = getResources().getColorStateList(2131362186);
        browseColor = getResources().getColorStateList(2131362185);
        urlField = (ObservableEditText) findViewById(2131559236);
        clearButton = findViewById(2131559237);
        clearButton.setOnClickListener(this);
        leadingIcon = findViewById(2131559224);
        actionIcon = (ImageView) findViewById(2131559239);
        animDuration = getResources().getInteger(2131623952);
        SettingsManager.getInstance();
        suggestionsEnabled = SettingsManager.isSuggestionsEnabled();
        listener = aListener;
        mode = OmniBarMode.Browse;
        buttonMode = null;
        iconMode = null;
        secureEnabled = false;
        urlField.listener = this;
        urlField.setOnEditorActionListener(this);
        urlField.addTextChangedListener(this);
        urlField.setCustomSelectionActionModeCallback(new SelectionActionCallback(urlField));
        findViewById(2131559225).setOnClickListener(this);
        actionIcon.setOnClickListener(this);
        initialized = true;
        EventDispatcher.register(new MainEventListener(this, (byte) 0), DispatchThread.Main);
        actionButton = findViewById(2131558602);
        actionButton.setOnClickListener(this);
        urlField.editListener = this;
        updateHintText();
    }

    /**
     * Leaving Edit mode with non-empty text passes that text through setUrlText, so a typed URL is
     * kept in typedUrl. mode is assigned before the display update because every later step reads
     * it.
     */
    public final void setMode(final OmniBarMode newMode) {
        if (mode != newMode) {
            if (mode == OmniBarMode.Edit) {
                String url = getUrlText();
                if (!TextUtils.isEmpty(url)) {
                    setUrlText(url);
                }
            }
            mode = newMode;
            // unfocused starts true in Browse mode and false in Edit mode; onFocusChange then
            // keeps it in step with real focus.
            unfocused = mode != OmniBarMode.Edit;
            if (isEditing()) {
                urlField.setTextColor(editColor);
                if (!pasting) {
                    urlField.setText(typedUrl);
                }
            } else {
                updateDisplayedUrl();
            }
            updateSearchMode();
            refreshLayout(false);
        }
    }

    @Override
    public final void onSelectionChanged(View view, int selStart, int selEnd) {
        // Reacts only to a real range selection in the field. Because updateDisplayedUrl returns
        // early in Edit mode, this re-renders the display text only while browsing.
        if (selStart != selEnd && view == urlField) {
            updateDisplayedUrl();
        }
    }

    /**
     * With needReset set, isEmpty is recomputed, and isValidUrl is recomputed only for non-empty
     * text; for empty text it keeps its old value, which does not matter because isEmpty already
     * hides the icon. The cursor moves to the end if the field is focused, the layout refreshes
     * with animation, and the label updates while focused.
     */
    public final void setUrl(CharSequence text, boolean needReset) {
        if (needReset) {
            isEmpty = TextUtils.isEmpty(text.toString());
            if (!isEmpty) {
                isValidUrl = UrlUtils.isSpecialUrl(text.toString());
            }
        }
        setUrlText(text);
        if (urlField.isFocused()) {
            Selection.setSelection(urlField.getText(), urlField.length());
        }
        refreshLayout(true);
        if (!unfocused) {
            updateActionLabel();
        }
    }

    @Override
    public final void onMessage(Object message) {
        AppToast.makeText(getContext(), ((ToastEvent) message).getText(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Text equal to the current displayText or a blank URL is ignored, so a blank page keeps the
     * previous display text.
     */
    public final void setSecondaryText(String text) {
        if (!displayText.equals(text) && !UrlUtils.isBlankUrl(text)) {
            displayText = text;
            updateDisplayedUrl();
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * The hint is formatted with the active omnibar search engine's name, so it needs calling
     * again after that engine changes.
     */
    public void updateHintText() {
        setHint(getResources().getString(2131427684, SearchEngines.forEntry(SearchEntryPoint.OMNI_BAR).getActiveSearchEngine().getName()));
    }

    public final void setHint(String text) {
        urlField.setHint(text);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public final ObservableEditText getEditText() {
        return urlField;
    }

    /**
     * On focus, the keyboard edit mode is entered before the listener hears about it and the
     * cursor moves to the end. On blur, the cursor goes to the start, the window returns to
     * adjust-resize and open menus close. The paste flag is cleared in both cases.
     */
    @Override
    public void onFocusChange(boolean hasFocus) {
        Activity activity;
        unfocused = !hasFocus;
        activity = (Activity) getContext();
        if (hasFocus) {
            IMEController.enterEditMode(activity.getWindow());
        }
        Selection.setSelection(urlField.getText(), hasFocus ? urlField.length() : 0);
        listener.onOmniFocus(hasFocus);
        if (!hasFocus) {
            IMEController.setKeyboardMode(activity.getWindow(), IMEController.KeyboardMode.ADJUST_RESIZE);
            clearEditorState();
        }
        pasting = false;
    }

    /**
     * The keyboard is shown first. Emptying the text then triggers onTextChanged, which hides the
     * clear icon while focused.
     */
    public final void clearText() {
        IMEController.showKeyboard(urlField);
        urlField.setText("");
    }

    public final void setShowSecureButton(boolean enabled) {
        if (secureEnabled != enabled) {
            secureEnabled = enabled;
            setIconVisible((ImageButton) findViewById(2131559238), enabled, true);
        }
    }

    /**
     * If the field's input type was set to TYPE_NULL, the saved type is restored before the
     * keyboard is shown and the cursor is made visible.
     */
    public final void requestEditFocus() {
        if (urlField.getInputType() == InputType.TYPE_NULL) {
            urlField.setInputType(savedInputType);
            savedInputType = 0;
            urlField.setCursorVisible(true);
        }
        IMEController.showKeyboard(urlField);
        urlField.setCursorVisible(true);
    }

    /**
     * Updates the button and hint along with the icon. In Edit mode the Stop/Reload request is
     * dropped by setIconMode.
     */
    public final void setLoading(boolean loading) {
        this.loading = loading;
        updateLayoutMargins();
        setIconMode(loading ? IconMode.Stop : IconMode.Reload);
        updateHintIcon();
    }

    public final void showPopupMenu() {
        clearEditorState();
        String textFromClipboard;
        if (ClipboardUtils.hasText()) {
            textFromClipboard = ClipboardUtils.getText().trim();
        } else {
            textFromClipboard = "";
        }
        boolean omnibarTextEmpty = TextUtils.isEmpty(getUrlText());
        boolean clipboardEmpty = TextUtils.isEmpty(textFromClipboard);

        if (!omnibarTextEmpty || !clipboardEmpty) {
            if (popupView == null) {
                popupView = inflate(getContext(), 2130903278, null);
                popupView.findViewById(2131559340).setOnClickListener(popupClickListener);
                popupView.findViewById(2131559342).setOnClickListener(popupClickListener);
                popupView.findViewById(2131559344).setOnClickListener(popupClickListener);
                popupView.findViewById(2131559346).setOnClickListener(popupClickListener);
                popupView.findViewById(2131559348).setOnClickListener(popupClickListener);
            }

            popupView.findViewById(2131559340).setVisibility(omnibarTextEmpty ? View.GONE : View.VISIBLE);
            popupView.findViewById(2131559341).setVisibility(omnibarTextEmpty ? View.GONE : View.VISIBLE);
            popupView.findViewById(2131559342).setVisibility(omnibarTextEmpty ? View.GONE : View.VISIBLE);
            popupView.findViewById(2131559343).setVisibility(omnibarTextEmpty ? View.GONE : View.VISIBLE);
            popupView.findViewById(2131559346).setVisibility(omnibarTextEmpty ? View.GONE : View.VISIBLE);
            popupView.findViewById(2131559345).setVisibility(!omnibarTextEmpty && !clipboardEmpty ? View.VISIBLE : View.GONE);
            popupView.findViewById(2131559344).setVisibility(clipboardEmpty ? View.GONE : View.VISIBLE);
            popupView.findViewById(2131559347).setVisibility(clipboardEmpty ? View.GONE : View.VISIBLE);
            popupView.findViewById(2131559348).setVisibility(!clipboardEmpty ? View.VISIBLE : View.GONE);

            TextView goOrSearch = (TextView) popupView.findViewById(2131559348);
            // The go-or-search entry's label depends on whether the clipboard text is a URL.
            goOrSearch.setText(UrlUtils.isUrl(textFromClipboard) ? 2131427412 : 2131427413);

            if (popupWindow == null) {
                // The window is full-width (-1, MATCH_PARENT) and as tall as its content (-2,
                // WRAP_CONTENT), with a transparent background and outside touches enabled.
                popupWindow = new PopupWindow(popupView, -1, -2);
                // Window type 1002 is TYPE_APPLICATION_SUB_PANEL; the setter is called by reflection
                ReflectUtils.invoke(popupWindow, "setWindowLayoutType", new Class[]{Integer.TYPE}, new Object[]{Integer.valueOf(1002)});
                popupWindow.setBackgroundDrawable(new ColorDrawable(0));
                popupWindow.setOutsideTouchable(true);
            }
            popupWindow.showAsDropDown(urlField);
        }
    }

    public final void setBlocked(boolean blocked) {
        if (initialized != blocked) {
            initialized = blocked;
        }
    }

    /**
     * Any open popup is dismissed first. A disabled edit-done consumes exactly this one event: the
     * keyboard hides and the flag re-arms.
     */
    @Override
    public final void onEditDone() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }
        if (editDoneEnabled) {
            listener.onOmniEditDone();
        } else {
            IMEController.hideKeyboard(urlField);
            editDoneEnabled = true;
        }
    }

    /**
     * The flag stays set until the next focus change, so a paste that switches into Edit mode
     * keeps the pasted text.
     */
    @Override
    public final void onPaste() {
        pasting = true;
        listener.onOmniTextPaste();
    }

    public final boolean isEditingSearch() {
        return mode == OmniBarMode.Edit && isSearchMode;
    }

    public final String getUrlText() {
        return urlField.getText().toString();
    }

    public final boolean isUrlEmpty() {
        return TextUtils.isEmpty(getUrlText());
    }

    /**
     * Dispatches on the clicked view's id. The action icon acts according to iconMode. The action
     * button ends editing, searches or navigates to the trimmed text. The dashboard button works
     * only while it is the active button, and the clear button posts SearchBoxClickedEvent.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == 2131559239) {
            switch (iconMode) {
                case Stop:
                    listener.onStopLoading();
                    StatsLogger.log(StatsCategory.UI, StatsEventName.OMNI_BAR_STOP.getString());
                    return;
                case Reload:
                    listener.onReload();
                    StatsLogger.log(StatsCategory.UI, StatsEventName.OMNI_BAR_REFRESH.getString());
                    return;
                case Clear:
                    clearText();
                    return;
                default:
                    return;
            }
        } else if (id == 2131558602) {
            if (isSearchMode) {
                if (TextUtils.isEmpty(getUrlText())) {
                    listener.onOmniEditDone();
                } else {
                    performSearch(getUrlText());
                }
            } else {
                listener.onGo(getUrlText().trim(), NavigationOrigin.Typed);
            }
        } else if (id == 2131559225 && buttonMode == ButtonMode.Dashboard) {
            Rect anchor = PopupMenu.getScreenRect(leadingIcon);
            // The anchor is the leading icon's screen rectangle, shrunk on the right and bottom by
            // two dimension resources before it is passed to the listener.
            anchor.right -= getContext().getResources().getDimensionPixelSize(2131493008);
            anchor.bottom -= getContext().getResources().getDimensionPixelSize(2131493007);
            listener.onDashboard(anchor);
        } else if (id == 2131559237) {
            EventDispatcher.post(new SearchBoxClickedEvent(true));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (event != null) {
            switch (event.getKeyCode()) {
                // Both down and up are consumed, but only ACTION_UP acts, so
                // one press runs one search or navigation. A null event (IME action) or any other
                // key returns false.
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (isSearchMode) {
                            performSearch(v.getText().toString());
                        } else {
                            listener.onGo(v.getText().toString().trim(), NavigationOrigin.Typed);
                        }
                    }
                    return true;
            }
        }
        return false;
    }

    /**
     * Ignored while unfocused, so text written programmatically during browsing does not change
     * the search mode or label. In Edit mode the clear icon fades with emptiness: typing the first
     * character makes the length 1, isClearVisible becomes true and the icon fades in. The text is
     * then forwarded to the listener.
     */
    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        if (!unfocused) {
            updateSearchMode();
            updateActionLabel();
            updateLayoutMargins();
            if (mode == OmniBarMode.Edit) {
                if (iconMode == IconMode.Clear) {
                    setIconVisible(actionIcon, isClearVisible(), true);
                }
                listener.onOmniTextChange(text);
            }
        }
    }
}
