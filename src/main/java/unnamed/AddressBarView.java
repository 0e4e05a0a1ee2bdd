/*
 * Drives a browser address bar that switches between Browse mode, where the field shows the page's
 * display URL in the hint color beside padlock, reload/stop and barcode-scan buttons, and Edit
 * mode, where typed text decides between opening a URL and running a search. setup must run first:
 * it wires the child views, installs this view as their listener and registers event-bus handlers,
 * which attach and detach keep paired. setMode, setLoading, setUrlText and the text and focus
 * callbacks all feed the shared flags mode, notEditing, searchMode, loading and urlEmpty, which
 * updateControls and its helpers read to decide what each button shows. User actions go out
 * through an AddressBarListener. Icon show and hide changes are crossfaded, with one tracked
 * animator per view.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.view.inputmethod.InputMethodManager;

import com.opera.android.search.Location;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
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
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.ObservableEditText;
import com.opera.android.custom_views.WrappingPopupMenu;
import com.opera.android.nightmode.NightModeRelativeLayout;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.ClipboardUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.ReflectUtils;
import com.opera.android.utilities.UrlUtils;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.util.HashMap;
import java.util.Locale;

public class AddressBarView extends NightModeRelativeLayout implements MenuPopup.ItemListener, TextWatcher,
        View.OnClickListener, TextView.OnEditorActionListener, ObservableEditText.EditorListener,
        ObservableEditText.PasteListener, View.OnLayoutChangeListener {

    /**
     * Callbacks through which the bar reports focus, typed text, paste requests, navigation,
     * search, reload and stop to its owner.
     */
    public interface AddressBarListener {

        void onOmniFocus(boolean focused);

        void onOmniTextChange(CharSequence text);

        void onOmniTextPaste();

        void onOmniEditDone();

        void onDashboard(Rect anchor);

        void onReload();

        void onStopLoading();

        void onGo(CharSequence address, BrowserController.OpenSource source);

        void onSearch(String query);
    }

    /**
     * Browse shows the current page address; Edit is active while the user types in the field.
     */
    public enum UrlBarMode {
        Browse, Edit
    }

    /**
     * Icon and click action of the mode button: Stop and Reload in Browse mode, Clear in Edit
     * mode.
     */
    public enum ModeButtonState {
        Stop, Reload, Clear
    }

    /**
     * Which of three left icon views is visible; see getLeftIconView for the mapping.
     */
    public enum LeftIconState {
        Search, Go, Dashboard
    }

    /**
     * Must run after the layout is inflated, because every view is looked up by id here.
     * leftIconState and modeButtonState start as null so that the first setLeftIconState or
     * setModeButtonState call is never skipped as unchanged. The handler object is created once,
     * and the registered flag stops a second setup call, or an earlier attach, from registering it
     * twice.
     */
    public void setup(AddressBarListener listener) {
        textColor = getResources().getColorStateList(R.color.action_bar_url_text_field_text_color);
        hintColor = getResources().getColorStateList(R.color.action_bar_url_text_field_hint);
        urlField = (ObservableEditText) findViewById(R.id.url_field);

        barcodeButton = findViewById(R.id.action_bar_start_page_barcode_scan_button);
        barcodeButton.setOnClickListener(this);

        leftStateButton = findViewById(R.id.left_state_button);

        modeButton = (ImageView) findViewById(R.id.mode_button);
        animationDuration = getResources().getInteger(R.integer.action_bar_mode_animation_duration);

        navigationBarAtTop = SettingsManager.getInstance().isNavigationBarAtTop();

        this.listener = listener;
        mode = UrlBarMode.Browse;
        leftIconState = null;
        modeButtonState = null;
        padlockEnabled = false;

        urlField.setEditorListener(this);
        urlField.setOnEditorActionListener(this);
        urlField.addTextChangedListener(this);
        installSelectionCallback(urlField);

        findViewById(R.id.dashboard_button).setOnClickListener(this);
        modeButton.setOnClickListener(this);

        ready = true;

        if (eventHandlers == null) {
            eventHandlers = new EventHandlers();
        }
        if (!eventHandlersRegistered) {
            EventDispatcher.register(eventHandlers, EventDispatcher.Group.Main);
            eventHandlersRegistered = true;
        }

        actionButton = findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);

        urlField.setPasteListener(this);
        urlField.addOnLayoutChangeListener(this);

        updateHint();
    }

    public ObservableEditText getUrlField() {
        return urlField;
    }

    /**
     * Makes the keyboard drop its state for the field (composing text, suggestions) and start
     * again.
     */
    private void restartInput() {
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.restartInput(urlField);
        }
    }

    /**
     * The keyboard is restarted before the text is emptied, so no stale composing text is written
     * back into the emptied field.
     */
    public void clearUrlField() {
        restartInput();
        urlField.setText("");
    }

    /**
     * A selection start or end of -1 means the field has no cursor, so nothing is replaced. A null
     * replacement deletes the selected range.
     */
    private void replaceSelectedText(String replacement) {
        int st = urlField.getSelectionStart();
        int en = urlField.getSelectionEnd();
        if ((st == -1) || (en == -1)) {
            return;
        }
        urlField.getText().replace(st, en, (replacement == null) ? "" : replacement);
    }

    /**
     * Only when isUpdateUrl is true are urlEmpty and urlIsWeb refreshed, and urlIsWeb only for
     * non-empty text; the clipboard paths pass false, so their writes leave both flags as they
     * were. When focused, the cursor is moved to the end of the new text. The action button label
     * is refreshed only while editing.
     */
    public void setUrlText(CharSequence text, boolean isUpdateUrl) {
        if (isUpdateUrl) {
            urlEmpty = TextUtils.isEmpty(text.toString());
            if (!urlEmpty) {
                urlIsWeb = UrlUtils.isSavedPageUrl(text.toString());
            }
        }

        applyText(text);

        if (urlField.isFocused()) {
            Selection.setSelection(urlField.getText(), urlField.length());
        }

        updateControls(true);
        if (!notEditing) {
            updateActionButtonText();
        }
    }

    /**
     * Web URLs are kept in typedText, the text Edit mode restores, and written to the field only
     * while it has focus. Other non-empty text goes straight into the field and leaves typedText
     * unchanged; empty text clears typedText.
     */
    private void applyText(CharSequence text) {
        String textStr = text.toString();
        if (UrlUtils.isWebUrl(textStr)) {
            typedText = textStr;
        } else if (!TextUtils.isEmpty(textStr)) {
            urlField.setText(textStr);
            return;
        } else {
            typedText = "";
        }
        if (urlField.isFocused()) {
            urlField.setText(typedText);
        }
    }

    /**
     * The previous icon is made INVISIBLE, not GONE, so the slot keeps its space while the new one
     * is shown.
     */
    private void setLeftIconState(LeftIconState state) {
        if (state == leftIconState) {
            return;
        }

        if (leftIconState != null) {
            ViewUtils.setVisibility(getLeftIconView(leftIconState), View.INVISIBLE);
        }
        if (state != null) {
            ViewUtils.setVisibility(getLeftIconView(state), View.VISIBLE);
        }
        leftIconState = state;
    }

    private Drawable getModeIcon(ModeButtonState state) {
        Drawable modeIcon = null;
        switch (state) {
            case Reload:
                modeIcon = getCachedDrawable(R.drawable.reload);
                break;
            case Stop:
                modeIcon = getCachedDrawable(R.drawable.bottom_navigation_bar_stop);
                break;
            case Clear:
                modeIcon = getCachedDrawable(R.drawable.drarino_clear);
                break;
        }
        return modeIcon;
    }

    /**
     * In Edit mode the button (Clear) shows only while editing and the field holds text. In Browse
     * mode it shows only when the last URL set through setUrlText was non-empty and
     * UrlUtils.isSavedPageUrl did not accept it.
     */
    protected boolean shouldShowModeButton() {
        return (mode == UrlBarMode.Edit) ? (!notEditing && urlField.length() > 0)
                : !urlEmpty && !urlIsWeb;
    }

    /**
     * Used as the animate flag: icon changes are faded only when this is true, otherwise applied
     * at once.
     */
    private boolean isModeButtonShown() {
        return shouldShowModeButton() || !urlEmpty;
    }

    /**
     * Edit mode accepts only Clear, so loading updates cannot replace the clear button while
     * typing. On a state change the button is hidden at once if it should not show. A drawable is
     * swapped in place when the visibility is already right; otherwise setModeIcon changes both.
     * Example: in Browse mode with a visible Reload button, setLoading(true) passes Stop; the
     * visibility already matches, so only the drawable is replaced.
     */
    protected void setModeButtonState(ModeButtonState state) {
        if (mode == UrlBarMode.Edit && state != ModeButtonState.Clear) {
            return;
        }
        if (modeButtonState != state && !shouldShowModeButton()) {
            ViewUtils.setVisibility(modeButton, View.GONE);
        }
        if (state == this.modeButtonState) {
            return;
        }
        this.modeButtonState = state;
        Drawable modeIcon = getModeIcon(state);
        boolean wasVisible = modeButton.getVisibility() == View.VISIBLE;
        boolean shouldShow = shouldShowModeButton();
        if (wasVisible == shouldShow) {
            modeButton.setImageDrawable(modeIcon);
        } else {
            setModeIcon(modeButton, shouldShow, modeIcon, isModeButtonShown());
        }
    }

    /**
     * One Drawable instance per resource id is kept for the life of this view and handed out on
     * every call, so all callers share it.
     */
    protected Drawable getCachedDrawable(int resId) {
        Drawable drawable = drawableCache.get(resId);
        if (drawable == null) {
            drawable = getContext().getResources().getDrawable(resId);
            drawableCache.put(resId, drawable);
        }
        return drawable;
    }

    /**
     * Leaving Edit mode pushes the typed text through applyText, so a typed web URL is kept in
     * typedText. notEditing is set before refreshTextColor, so the display-text write made on
     * leaving Edit mode does not run the editing branch of onTextChanged. The padlock then changes
     * without animation.
     */
    public void setMode(UrlBarMode newMode) {
        if (mode == newMode) {
            return;
        }

        if (mode == UrlBarMode.Edit) {
            String urlText = getUrlText();
            if (!TextUtils.isEmpty(urlText)) {
                applyText(urlText);
            }
        }
        mode = newMode;

        // Text changes are ignored outside of edit mode.
        notEditing = (mode != UrlBarMode.Edit);

        refreshTextColor();
        updateSearchMode();

        updateControls(false);
    }

    /**
     * Repeated calls with the same value do nothing; a change fades the padlock in or out.
     */
    public void setPadlockEnabled(boolean enabled) {
        if (padlockEnabled == enabled) {
            return;
        }
        padlockEnabled = enabled;
        ImageButton padlockButton = (ImageButton) findViewById(R.id.padlock_button);
        setModeIconShown(padlockButton, enabled);
    }

    /**
     * The left icon, the Stop/Reload state and the scan button all depend on loading, so all three
     * are refreshed.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
        updateLeftButton();
        setModeButtonState(loading ? ModeButtonState.Stop : ModeButtonState.Reload);
        updateScanButton();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        // The click action follows the current modeButtonState, not the drawable on screen.
        if (id == R.id.mode_button) {
            switch (modeButtonState) {
                case Stop:
                    listener.onStopLoading();
                    EventLogger.log(EventLogger.Scope.UI, EventLogger.EventName.OMNI_BAR_STOP.getString());
                    break;
                case Reload:
                    listener.onReload();
                    EventLogger.log(EventLogger.Scope.UI, EventLogger.EventName.OMNI_BAR_REFRESH.getString());
                    break;
                case Clear:
                    clearUrlField();
                    break;
            }
        }
        else if (id == R.id.action_button) {
            // Matches updateActionButtonText: in search mode an empty field is the Cancel button
            // and ends editing; non-empty text is searched. Otherwise the trimmed text is opened
            // as typed input.
            if (searchMode) {
                if (isUrlEmpty()) {
                    listener.onOmniEditDone();
                } else {
                    String urlText = getUrlText();
                    performSearch(urlText);
                }
            } else {
                listener.onGo(getUrlText().trim(), BrowserController.OpenSource.Typed);
            }
        }
        else if (id == R.id.dashboard_button && leftIconState == LeftIconState.Dashboard) {
            Rect anchorRect = MenuPopup.getScreenRect(leftStateButton);
            Resources res = getContext().getResources();
            anchorRect.right -= res.getDimensionPixelSize(R.dimen.dashboard_button_inset_right);
            anchorRect.bottom -= res.getDimensionPixelSize(R.dimen.omni_dashboard_intrusion);
            listener.onDashboard(anchorRect);
        } else if (id == R.id.action_bar_start_page_barcode_scan_button) {
            EventDispatcher.post(new BarcodeScanEvent(true));
        }
    }

    /**
     * Reports the query to the listener, logs it with the active omnibar engine's id, sends a
     * stats event built from that engine, and then submits a search task to TimeBoxManager.
     */
    private void performSearch(String query) {
        listener.onSearch(query);
        EventLogger.logText(EventLogger.Scope.UI,
                EventLogger.EventName.SEARCH_IN_OMNIBAR.getString(),
                SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine().getId());

        SearchEngineInfo engine = SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine();
        DrarinoStatsReporter.logEvent(new SearchEvent(engine.getId(),
                SearchEvent.getBaiduSearchFrom(engine), query));

        TimeBoxManager.getInstance().submitSearchTask();
    }

    /**
     * Shows the chosen menu item's title as a short toast; the item must be a
     * WrappingPopupMenu.MenuItem2 or the cast fails.
     */
    @Override
    public void onItemSelected(Object item) {
        WrappingPopupMenu.MenuItem2 item1 = (WrappingPopupMenu.MenuItem2) item;
        OpThemedToast.makeText(getContext(), item1.getTitle(), Toast.LENGTH_SHORT).show();
    }

    protected boolean ready;
    /**
     * At most one running fade per icon view; entries are removed when a fade ends, so a new fade
     * can end the old one first.
     */
    private final HashMap<View, Animator> animators = new HashMap<View, Animator>();
    /**
     * Text restored into the field on entering Edit mode; filled only with web URLs by applyText.
     */
    private String typedText = "";
    /**
     * Page address shown while browsing; compared with new values to skip repeated updates.
     */
    private String displayUrl = "";
    /**
     * Set to false by an edit-lock event in Edit mode; then the next back press only hides the
     * keyboard.
     */
    private boolean omniEditDone = true;
    protected AddressBarListener listener;

    protected ObservableEditText urlField;
    protected View leftStateButton;
    protected ImageView modeButton;
    public UrlBarMode mode;
    protected LeftIconState leftIconState;
    protected ModeButtonState modeButtonState;
    protected boolean padlockEnabled;
    protected boolean loading;
    protected boolean searchMode;
    /**
     * Set when a paste is requested, so entering Edit mode does not overwrite the field with
     * typedText; cleared on each focus change.
     */
    protected boolean pastePending;
    /**
     * True outside Edit mode and while the field lacks focus; onTextChanged then ignores changes,
     * including the bar's own text writes.
     */
    private boolean notEditing;

    private int animationDuration;
    private boolean navigationBarAtTop;
    /**
     * Input type saved while input is disabled; 0 is InputType.TYPE_NULL, meaning nothing is
     * saved.
     */
    private int savedInputType = 0;

    private boolean urlEmpty;
    private boolean urlIsWeb;

    private final SparseArray<Drawable> drawableCache = new SparseArray<Drawable>();

    private ColorStateList textColor;
    private ColorStateList hintColor;

    public AddressBarView(Context context) {
        super(context);
    }

    public AddressBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddressBarView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * searchMode is recomputed first because the action button label and the left icon read it. In
     * Edit mode the clear button is faded in or out as the field gains or loses its last
     * character, and the new text goes to the listener.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (notEditing) {
            return;
        }

        updateSearchMode();
        updateActionButtonText();
        updateLeftButton();

        if (mode == UrlBarMode.Edit) {
            if (modeButtonState == ModeButtonState.Clear) {
                setModeIconShown(modeButton, shouldShowModeButton());
            }
            listener.onOmniTextChange(s);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Only Enter key events are handled; a null event, as sent by some IME action buttons, returns
     * false for default handling. Both the down and up events are consumed, but the search or go
     * runs only on ACTION_UP, so one key press acts once.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent e) {
        if (e == null || e.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (e.getAction() == KeyEvent.ACTION_UP) {
            if (searchMode) {
                performSearch(v.getText().toString());
            } else {
                listener.onGo(v.getText().toString().trim(), BrowserController.OpenSource.Typed);
            }
        }
        return true;
    }
    /**
     * Any trimmed text that UrlUtils.isWebUrl rejects is treated as a search query.
     */
    protected void updateSearchMode() {
        searchMode = !UrlUtils.isWebUrl(getUrlText().trim());
    }

    private void setModeIconShown(ImageView view, boolean shown) {
        setModeIconShownAnimated(view, shown, true);
    }

    private void setModeIconShownAnimated(ImageView view, boolean shown, boolean animated) {
        setModeIcon(view, shown, null, animated);
    }

    /**
     * Unanimated changes first end any running fade, so its end callback cannot later overwrite
     * the visibility set here.
     */
    private void setModeIcon(ImageView view, boolean shown, Drawable newDrawable, boolean animated) {
        if (!animated) {
            cancelAnimation(view);
            if (newDrawable != null) {
                view.setImageDrawable(newDrawable);
            }
            ViewUtils.setVisibility(view, shown ? View.VISIBLE : View.GONE);
        } else {
            crossfadeModeIcon(view, shown ? View.VISIBLE : View.GONE, newDrawable);
        }
    }

    private void cancelAnimation(final View view) {
        Animator alphaAnimation = animators.get(view);
        if (alphaAnimation != null) {
            alphaAnimation.end();
        }
    }

    /**
     * Before the bar has width, nothing is animated and the end state is applied at once. An
     * unmeasured icon is measured unbounded first. When visibility is unchanged and the icon stays
     * visible, the new drawable crossfades in from the old one.
     */
    private void crossfadeModeIcon(final ImageView view, final int visibility, final Drawable newDrawable) {
        if (getWidth() == 0) {
            if (newDrawable != null) {
                view.setImageDrawable(newDrawable);
            }
            ViewUtils.setVisibility(view, visibility);
            return;
        }

        if (view.getMeasuredWidth() == 0) {
            int spec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
        }

        cancelAnimation(view);

        // If the current drawable is itself a transition, its second layer, the image it was
        // fading to, becomes the start image, so transitions never nest.
        if (view.getVisibility() == visibility) {
            if (newDrawable != null) {
                if (visibility == View.VISIBLE) {
                    Drawable oldDrawable = view.getDrawable();
                    if (oldDrawable instanceof TransitionDrawable) {
                        oldDrawable = ((TransitionDrawable) oldDrawable).getDrawable(1);
                    }
                    Drawable[] drawables = {oldDrawable, newDrawable};
                    TransitionDrawable transition = new TransitionDrawable(drawables);
                    transition.setCrossFadeEnabled(true);
                    view.setImageDrawable(transition);
                    transition.startTransition(animationDuration);
                } else {
                    view.setImageDrawable(newDrawable);
                }
            }
            return;
        }

        // True when the target is VISIBLE: the view is made visible with its new drawable first
        // and faded from 0 to 1. Otherwise it fades from 1 to 0 and gets its visibility and new
        // drawable only when the fade ends, so the old icon stays on screen while it fades.
        boolean hide = visibility == View.VISIBLE;

        if (hide) {
            if (newDrawable != null) {
                view.setImageDrawable(newDrawable);
            }
            view.setVisibility(View.VISIBLE);
        }

        final float opacityNew = hide ? 1 : 0;
        Animator fade = ObjectAnimator
                .ofFloat(view, "alpha", 1.0f - opacityNew, opacityNew)
                .setDuration(animationDuration);

        fade.setDuration(animationDuration);
        final boolean hideFinal = hide;
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animators.remove(view);
                ViewUtils.setVisibility(view, visibility);
                if (!hideFinal && newDrawable != null) {
                    view.setImageDrawable(newDrawable);
                }
            }
        });

        animators.put(view, fade);
        fade.start();
    }

    /**
     * When true, Browse mode keeps the left button visible with the web page margin; otherwise it
     * is GONE and the narrower margin applies.
     */
    private boolean hasLeftButton;

    /**
     * The padlock is shown only in Browse mode with padlockEnabled; useAnimation controls only the
     * padlock, while the other buttons choose their own animation.
     */
    private void updateControls(boolean useAnimation) {
        ImageButton padlockButton = (ImageButton) findViewById(R.id.padlock_button);
        setModeIconShownAnimated(padlockButton, mode != UrlBarMode.Edit && padlockEnabled,
                useAnimation);
        updateLeftButton();
        updateModeButton();
        updateScanButton();
    }

    /**
     * Edit mode always shows the left button with the Search or Go icon per searchMode; Browse
     * mode always selects the Dashboard icon. The field's left margin is changed in place on its
     * LinearLayout parameters.
     */
    private void updateLeftButton() {
        Resources res = getResources();

        if (mode == UrlBarMode.Edit) {
            leftStateButton.setVisibility(View.VISIBLE);
            setLeftIconState(searchMode ? LeftIconState.Search : LeftIconState.Go);
            ((LinearLayout.LayoutParams) urlField.getLayoutParams()).leftMargin = res
                    .getDimensionPixelSize(R.dimen.action_bar_url_field_web_page_left_margin);
        } else {
            if (hasLeftButton) {
                leftStateButton.setVisibility(View.VISIBLE);
                ((LinearLayout.LayoutParams) urlField.getLayoutParams()).leftMargin = res
                        .getDimensionPixelSize(R.dimen.action_bar_url_field_web_page_left_margin);
            } else {
                leftStateButton.setVisibility(View.GONE);
                ((LinearLayout.LayoutParams) urlField.getLayoutParams()).leftMargin = res
                        .getDimensionPixelSize(R.dimen.action_bar_url_field_web_page_left_margin_no_left_button);
            }
            setLeftIconState(LeftIconState.Dashboard);
        }
    }

    /**
     * In Browse mode, when the Stop/Reload state is unchanged, only the button's visibility is
     * refreshed, animated when isModeButtonShown is true; a changed state goes through
     * setModeButtonState.
     */
    private void updateModeButton() {
        Resources res = getResources();
        if (mode == UrlBarMode.Edit) {
            modeButton.getLayoutParams().width = res
                    .getDimensionPixelSize(R.dimen.action_bar_mode_button_width_edit_mode);
            setModeButtonState(ModeButtonState.Clear);
        } else {
            modeButton.getLayoutParams().width = res
                    .getDimensionPixelSize(R.dimen.action_bar_mode_button_width_browser_mode);

            ModeButtonState state = loading ? ModeButtonState.Stop : ModeButtonState.Reload;
            if (modeButtonState == state) {
                setModeIconShownAnimated(modeButton, shouldShowModeButton(), isModeButtonShown());
            } else {
                setModeButtonState(state);
            }
        }
    }

    /**
     * The scan button appears only in Browse mode, when not loading and when the mode button is
     * hidden, so the two never show together there.
     */
    private void updateScanButton() {
        if (mode == UrlBarMode.Edit) {
            setScanButtonVisible(false);
        } else if (loading) {
            setScanButtonVisible(false);
        } else {
            setScanButtonVisible(!shouldShowModeButton());
        }
    }

    /**
     * While the scan button shows, a search icon is placed as the field's left compound drawable;
     * hiding the button removes all compound drawables.
     */
    private void setScanButtonVisible(boolean visibility) {

        if (visibility) {
            Drawable searchBoxIcon = getResources().getDrawable(R.drawable.search_omnibar_in_web_page_d);
            urlField.setCompoundDrawablesWithIntrinsicBounds(searchBoxIcon,
                    null, null, null);
            ViewUtils.setVisibility(barcodeButton, View.VISIBLE);
        } else {
            urlField.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
                    null);
            ViewUtils.setVisibility(barcodeButton, View.GONE);
        }

    }

    public void focusUrlField() {
        setUrlInputEnabled(true);
        restartInput();
        urlField.setCursorVisible(true);
    }

    /**
     * The guards stop a second disable from saving TYPE_NULL over the real type, and make enabling
     * do nothing unless input was disabled.
     */
    public void setUrlInputEnabled(boolean enabled) {
        if (!enabled) {
            if (urlField.getInputType() != InputType.TYPE_NULL) {
                savedInputType = urlField.getInputType();
                urlField.setInputType(InputType.TYPE_NULL);
                urlField.setCursorVisible(false);
            }
        } else {
            if (urlField.getInputType() == InputType.TYPE_NULL) {
                urlField.setInputType(savedInputType);
                savedInputType = InputType.TYPE_NULL;
                urlField.setCursorVisible(true);
            }
        }
    }

    /**
     * Only the ready flag changes; no views are updated here.
     */
    public void setInitialized(boolean isReady) {
        if (ready == isReady) {
            return;
        }
        ready = isReady;
    }

    /**
     * Clears selection, composition and highlight only when one of them is active.
     */
    private void resetUrlSelection() {
        if (urlField.hasActiveSelection() || urlField.isComposing()) {
            Selection.removeSelection(urlField.getText());
            urlField.clearComposition();
            urlField.clearSelectionHighlight();
        }
    }

    private View clipboardMenuView;
    private PopupWindow clipboardPopup;

    /**
     * Nothing is shown when both field and clipboard are empty. Copy, cut and select appear only
     * with field text; the paste entries only with clipboard text; the separator between the two
     * groups only with both. The paste-and-go label says Go for a web URL and Search otherwise.
     * The view and popup are built once and reused.
     */
    public void showClipboardMenu() {
        resetUrlSelection();
        String clip = ClipboardUtils.hasText() ? ClipboardUtils.getText().trim() : "";
        boolean urlEmpty = isUrlEmpty();
        boolean clipEmpty = TextUtils.isEmpty(clip);

        if (urlEmpty && clipEmpty) {
            return;
        }

        if (clipboardMenuView == null) {
            clipboardMenuView = View.inflate(getContext(),
                    R.layout.popup_clipboard_shortcuts, null);
            clipboardMenuView.findViewById(R.id.clipboard_copy).setOnClickListener(clipboardClickListener);
            clipboardMenuView.findViewById(R.id.clipboard_cut).setOnClickListener(clipboardClickListener);
            clipboardMenuView.findViewById(R.id.clipboard_paste).setOnClickListener(clipboardClickListener);
            clipboardMenuView.findViewById(R.id.clipboard_select).setOnClickListener(clipboardClickListener);
            clipboardMenuView.findViewById(R.id.clipboard_paste_go_or_search).setOnClickListener(clipboardClickListener);
        }

        clipboardMenuView.findViewById(R.id.clipboard_copy).setVisibility(urlEmpty ? View.GONE : View.VISIBLE);
        clipboardMenuView.findViewById(R.id.clipboard_separator_1).setVisibility(urlEmpty ? View.GONE : View.VISIBLE);
        clipboardMenuView.findViewById(R.id.clipboard_cut).setVisibility(urlEmpty ? View.GONE : View.VISIBLE);
        clipboardMenuView.findViewById(R.id.clipboard_separator_2).setVisibility(urlEmpty ? View.GONE : View.VISIBLE);
        clipboardMenuView.findViewById(R.id.clipboard_select).setVisibility(urlEmpty ? View.GONE : View.VISIBLE);
        clipboardMenuView.findViewById(R.id.clipboard_separator_3).setVisibility((urlEmpty || clipEmpty) ? View.GONE : View.VISIBLE);
        clipboardMenuView.findViewById(R.id.clipboard_paste).setVisibility(clipEmpty ? View.GONE : View.VISIBLE);
        clipboardMenuView.findViewById(R.id.clipboard_separator_4).setVisibility(clipEmpty ? View.GONE : View.VISIBLE);
        clipboardMenuView.findViewById(R.id.clipboard_paste_go_or_search).setVisibility(clipEmpty ? View.GONE : View.VISIBLE);
        ((TextView) clipboardMenuView.findViewById(R.id.clipboard_paste_go_or_search)).setText(
                UrlUtils.isWebUrl(clip) ? R.string.ctx_menu_paste_go : R.string.ctx_menu_paste_search);

        if (clipboardPopup == null) {
            // The popup spans the parent's width, its window layout type is set by reflection, and
            // its background is fully transparent.
            clipboardPopup = new PopupWindow(clipboardMenuView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ReflectUtils.invokeMethod(clipboardPopup, "setWindowLayoutType",
                    new Class<?>[]{Integer.TYPE},
                    1002);
            clipboardPopup.setBackgroundDrawable(new ColorDrawable(0));
            clipboardPopup.setOutsideTouchable(true);
        }
        clipboardPopup.showAsDropDown(urlField);
    }

    /**
     * The clipboard is read again on each click, so it reflects its content at click time. Each
     * action dismisses the popup afterwards.
     */
    private final View.OnClickListener clipboardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            String url = getUrlText();
            String clipboard = ClipboardUtils.getText().trim();
            if (id == R.id.clipboard_copy) {
                ClipboardUtils.setText(url);
            } else if (id == R.id.clipboard_cut) {
                ClipboardUtils.setText(url);
                setUrlText("", false);
            } else if (id == R.id.clipboard_paste) {
                replaceSelectedText(clipboard);
            } else if (id == R.id.clipboard_select) {
                // The field is tagged true before the long click that opens text selection.
                urlField.setTag(true);
                urlField.performLongClick();
            } else if (id == R.id.clipboard_paste_go_or_search) {
                // Pasted web URLs open with source UiLink rather than Typed; other clipboard text
                // is searched directly without performSearch's logging.
                setUrlText(clipboard, false);
                if (UrlUtils.isWebUrl(clipboard)) {
                    listener.onGo(clipboard, BrowserController.OpenSource.UiLink);
                } else {
                    listener.onSearch(clipboard);
                }
            }
            clipboardPopup.dismiss();
        }
    };

    /**
     * Any clipboard popup is closed first. When edits are locked, the first back press hides the
     * keyboard and re-arms omniEditDone, so the next press ends editing.
     */
    @Override
    public void onBackPressedInField() {
        if (clipboardPopup != null) {
            clipboardPopup.dismiss();
        }

        if (omniEditDone) {
            listener.onOmniEditDone();
        } else {
            IMEController.hideKeyboard(urlField);
            omniEditDone = true;
        }
    }

    @Override
    public void onUrlFocusChanged(boolean hasFocus) {
        notEditing = !hasFocus;
        Activity activity = (Activity) getContext();

        if (hasFocus) {
            // The window keeps its size under the keyboard while the address is edited.
            IMEController.overrideKeyboardMode(activity.getWindow());
        }

        Selection.setSelection(urlField.getText(), hasFocus ? urlField.length() : 0);
        listener.onOmniFocus(hasFocus);

        if (!hasFocus) {
            IMEController.setKeyboardMode(activity.getWindow(),
                    IMEController.KeyboardMode.ADJUST_RESIZE);

            resetUrlSelection();
        }
        pastePending = false;
    }

    private boolean isEditing() {
        return (mode == UrlBarMode.Edit);
    }

    /**
     * Edit mode restores typedText in the normal text color unless a paste is pending; Browse mode
     * shows the display URL.
     */
    private void refreshTextColor() {
        if (isEditing()) {
            urlField.setTextColor(textColor);

            if (!pastePending) {
                urlField.setText(typedText);
            }
        } else {
            updateDisplayText();
        }
    }

    @Override
    public void onPasteRequested() {
        pastePending = true;
        listener.onOmniTextPaste();
    }

    public boolean isSearchEditing() {
        return mode == UrlBarMode.Edit && searchMode;
    }

    /**
     * onCreateActionMode returns true so the selection mode starts, and onPrepareActionMode
     * returns false since the menu is left as is. Each one-pixel scroll down and back leaves the
     * scroll offset where it was.
     */
    private static void installSelectionCallback(final EditText editText) {
        editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                editText.scrollBy(0, -1);
                editText.scrollBy(0, 1);
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                editText.scrollBy(0, -1);
                editText.scrollBy(0, 1);
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }
        });
    }

    protected String getUrlText() {
        return urlField.getText().toString();
    }

    public boolean isUrlEmpty() {
        return TextUtils.isEmpty(getUrlText());
    }

    private View actionButton;

    /**
     * Search mode shows Cancel for an empty field and Search otherwise; web URLs show Go.
     */
    private void updateActionButtonText() {
        int id;

        if (searchMode) {
            id = isUrlEmpty() ? R.string.drarino_action_button_cancel : R.string.drarino_action_button_search;
        } else {
            id = R.string.drarino_action_button_go;
        }

        String text = getResources().getString(id);
        TextView buttonView = (TextView) actionButton;
        buttonView.setText(text);
    }

    /**
     * Web URLs are returned whole. Other text is cut at the end to the field's measured width;
     * before measurement it is returned unchanged, and onLayoutChange redoes it once the field has
     * width.
     */
    private String ellipsizeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        if (UrlUtils.isWebUrl(url)) {
            return url;
        }
        int measuredWidth = urlField.getMeasuredWidth();
        if (measuredWidth <= 0) {
            return url;
        }
        return TextUtils.ellipsize(url, urlField.getPaint(), measuredWidth, TextUtils.TruncateAt.END).toString();
    }

    /**
     * Go maps to the URL icon view.
     */
    private View getLeftIconView(LeftIconState state) {
        return (state == LeftIconState.Search) ? findViewById(R.id.search_engine_button)
                : (state == LeftIconState.Dashboard) ? findViewById(R.id.dashboard_button)
                : findViewById(R.id.url_icon);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
            int oldTop, int oldRight, int oldBottom) {
        // Runs only for the URL field and only when its new width is non-zero.
        if (left != right && v == urlField) {
            updateDisplayText();
        }
    }

    /**
     * Repeating the current URL or passing an internal UI URL leaves the field unchanged.
     */
    public void setDisplayUrl(String url) {
        if (displayUrl.equals(url) || UrlUtils.isInternalUiUrl(url)) {
            return;
        }
        displayUrl = url;

        updateDisplayText();
    }

    /**
     * Edit mode is skipped so the user's typing is never replaced by the display URL.
     */
    private void updateDisplayText() {
        if (isEditing()) {
            return;
        }
        urlField.setTextColor(hintColor);
        urlField.setText(ellipsizeUrl(displayUrl));
    }

    /**
     * The hint is a string resource formatted with the active omnibar search engine's name,
     * refreshed on engine change.
     */
    protected void updateHint() {
        setHintText(getResources().getString(R.string.address_bar,
                SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine().getName()));
    }

    public void setHintText(String text) {
        urlField.setHint(text);
    }

    /**
     * Event-bus handlers registered in setup and onAttachedToWindow and unregistered in
     * onDetachedFromWindow.
     */
    class EventHandlers {
        private EventHandlers() {
        }

        @Subscribe
        public void onTextInsertEvent(TextInsertEvent event) {
            CharSequence replacement = event.text;
            if (replacement != null) {
                int st = urlField.getSelectionStart();
                int en = urlField.getSelectionEnd();
                Editable text = urlField.getText();
                int newPosition = 0;
                int replacementLastExtraChar = 0;
                if (st > 0) {
                    CharSequence textBeforeReplacement = text.subSequence(0, st);
                    String typedStr = textBeforeReplacement.toString();
                    char charBeforeReplacement = text.charAt(st - 1);
                    char lastRepacementChar = replacement.charAt(0);
                    // Skip a doubled '.'; a typed "www." prefix is replaced as a whole.
                    if (charBeforeReplacement == '.' &&
                            lastRepacementChar == '.') {
                        newPosition = st;
                        replacementLastExtraChar = 1;
                    } else {
                        if (replacement.toString().equals("www.")
                                && "www.".startsWith(typedStr.toLowerCase(Locale.US))) {
                            newPosition = 0;
                        } else {
                            newPosition = st;
                        }
                    }
                } else {
                    newPosition = st;
                }
                text.replace(newPosition, en, replacement, replacementLastExtraChar,
                        replacement.length());
                Selection.setSelection(urlField.getText(), replacement.length() + ((newPosition > 0) ? newPosition : 0) - replacementLastExtraChar);
            }
        }

        @Subscribe
        public void onSettingChanged(SettingChangedEvent event) {
            // The cached flag is flipped on every change of this setting key, not read again from
            // the settings.
            if (event.key.equals("navigation_bar_placement")) {
                navigationBarAtTop = !navigationBarAtTop;
            }
        }

        @Subscribe
        public void onEditLockEvent(EditLockEvent event) {
            // Edit lock events count only in Edit mode; a lock makes the next back press only hide
            // the keyboard.
            if (mode == UrlBarMode.Edit) {
                omniEditDone = !event.locked;
            }
        }

        @Subscribe
        public void onFullscreenEvent(BooleanFlag event) {
            modeButton.setClickable(!event.enabled);
            leftStateButton.setClickable(!event.enabled);
        }

        @Subscribe
        public void onSearchEngineChangedEvent(SearchEngineManager.EngineChangedEvent event) {
            if (event.location == Location.OMNI_BAR) {
                updateHint();
            }
        }
    }

    private View barcodeButton;

    private EventHandlers eventHandlers;
    private boolean eventHandlersRegistered;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (eventHandlers != null && !eventHandlersRegistered) {
            EventDispatcher.register(eventHandlers, EventDispatcher.Group.Main);
            eventHandlersRegistered = true;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (eventHandlersRegistered) {
            EventDispatcher.unregister(eventHandlers);
            eventHandlersRegistered = false;
        }
        super.onDetachedFromWindow();
    }

}
