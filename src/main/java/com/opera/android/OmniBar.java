/*
 * Implements the URL/search bar. It has an edit field, a left button that shows a plus image, a
 * spinner, a search icon or a go icon, a right mode button that shows stop, reload or clear, and a
 * padlock. setListener doubles as initialization: it resolves the child views, attaches this
 * object as the field's listeners and the buttons' click handler, and builds the plus image, and
 * most other methods depend on those fields. Typed text is classified as URL or search, which
 * picks the left icon and decides on Enter whether to search or navigate. Loading, secure and mode
 * setters funnel into refreshButtons and updateLeftState. Every icon or visibility change goes
 * through setImageWithAnimation, which fades or cross-fades and records each view's pending
 * listener in animationListeners.
 */
package com.opera.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.browser.UrlSource;
import com.opera.android.custom_views.ObservableEditText;
import com.opera.android.custom_views.OmniBarCallbacks;
import com.opera.android.custom_views.PriceBubble;
import com.opera.android.custom_views.ToastMessage;
import com.opera.android.custom_views.UrlFieldListener;
import com.opera.android.utilities.ClipboardUtils;
import com.opera.android.utilities.SoftInputAdjust;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.ViewAnimations;
import com.drarino.browser.R;

import java.util.HashMap;

public class OmniBar extends LinearLayout implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener, OmniBarCallbacks, UrlFieldListener {

    protected OmniBarListener listener;
    protected LeftButtonState leftState;
    protected ImageButton plusButton;
    protected ImageButton modeButton;
    protected View progressSpinner;
    protected RightButtonState rightState;
    protected boolean secure;
    protected boolean searchMode;
    protected OmniBarEditMode mode;
    protected boolean loading;
    /**
     * Maps each animated ImageView to the VisibilityAnimationListener of its latest fade, so the
     * next change to that view can cancel it first.
     */
    final HashMap animationListeners = new HashMap();
    protected ObservableEditText urlField;

    private Drawable plusDrawable;
    private int animationDuration;
    /**
     * Changed only by setUrl with setAsDefaultText true. hasUrlText, and through it the mode
     * button, reads this flag rather than the field's live text.
     */
    private boolean urlEmpty;
    private boolean starable;
    /**
     * Lets the spinner appear while loading even though urlEmpty is true.
     */
    private boolean forceSpinner;
    /**
     * Holds the field's input type while setIMEPopup(false) has set it to TYPE_NULL;
     * setIMEPopup(true) restores it and resets this to 0.
     */
    private int savedInputType = 0;

    public OmniBar(Context context) {
        super(context);
    }

    public OmniBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OmniBar(Context context, AttributeSet attrs, int defStyle) {
        // defStyle is dropped; the assertion expects callers to pass 0.
        this(context, attrs);
        assert(defStyle == 0);
    }

    /**
     * Draws the resource into a new ARGB_8888 bitmap of exactly w by h, so the result has a fixed
     * pixel size whatever the source's intrinsic size.
     */
    private Drawable rasterizeDrawable(int resId, int w, int h) {
        Drawable d = getContext().getResources().getDrawable(resId);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        d.setBounds(0, 0, w, h);
        d.draw(new Canvas(bm));
        return new BitmapDrawable(getContext().getResources(), bm);
    }

    private Drawable createPlusButtonDrawable() {
        int sz = (int)getContext().getResources().getDimension(R.dimen.omnibar_height);
        int padding = getPaddingTop() + getPaddingBottom();
        // Images are omnibar_height wide and that height minus the vertical padding tall. For
        // example, a height of 48 with padding 4 and 4 gives 48 by 40.
        Drawable plusNormal = rasterizeDrawable(R.drawable.plus_button_normal, sz, sz - padding);
        Drawable plusPressed = rasterizeDrawable(R.drawable.plus_button_pressed, sz, sz - padding);
        Drawable ret = new StateListDrawable();
        ((StateListDrawable)ret)
                .addState(new int[] { android.R.attr.state_pressed }, plusPressed);
        ((StateListDrawable)ret)
                .addState(new int[] {}, plusNormal);
        return ret;
    }

    private void updateLeftState() {
        LeftButtonState newState;
        // The button shows outside Edit mode when the page is starable or loading. While loading,
        // it also needs a non-empty default URL or forceSpinner. For example, loading with
        // urlEmpty true and forceSpinner false falls through to the Search or Go icon.
        boolean showButton = mode != OmniBarEditMode.Edit && (starable || loading)
                && (!loading || !urlEmpty || forceSpinner);
        if (showButton) {
            // Loading outranks starable, so a starable page that is loading shows the spinner.
            if (loading) {
                newState = LeftButtonState.Spinner;
            } else {
                newState = LeftButtonState.Plus;
            }
        } else {
            if (searchMode) {//show search icon when the text is not a URL
                newState = LeftButtonState.Search;
            } else {
                newState = LeftButtonState.Go;
            }
        }
        setLeftState(newState);
    }

    private void setLeftState(LeftButtonState newState) {
        // An unchanged state does nothing, so repeated refreshes do not restart the cross-fade.
        if (newState != leftState) {
            LeftButtonState oldState = leftState;
            leftState = newState;
            if (leftState == LeftButtonState.Spinner) {
                // The spinner replaces the button by swapping visibility; the button stays
                // INVISIBLE, so it keeps its layout space.
                plusButton.setVisibility(View.INVISIBLE);
                progressSpinner.setVisibility(View.VISIBLE);
            } else {
                Drawable newDrawable;
                switch(newState) {
                    case Search:
                        // Search and Go load a new drawable from resources on each change, while
                        // Plus reuses the image prepared in setListener.
                        newDrawable = loadDrawable(R.drawable.search_url);
                        break;
                    case Go:
                        newDrawable = loadDrawable(R.drawable.default_url);
                        break;
                    case Plus:
                        newDrawable = plusDrawable;
                        break;
                    default:
                        assert false : "invalid left state";
                        return;
                }
                // Coming back from the spinner, the button is INVISIBLE, so the new image is shown
                // at once instead of faded in.
                if (oldState == LeftButtonState.Spinner) {
                    progressSpinner.setVisibility(View.INVISIBLE);
                    plusButton.setImageDrawable(newDrawable);
                    plusButton.setVisibility(View.VISIBLE);
                } else {
                    setImageWithAnimation(plusButton, View.VISIBLE, newDrawable);
                }
            }
        }
    }

    private void setTextInternal(CharSequence text) {
        String plainText = text.toString();
        String result;
        if (plainText.startsWith("http://")) {
            result = plainText.substring("http://".length());
        } else {
            result = plainText;
        }
        urlField.setText(result);
    }

    protected Drawable loadDrawable(int id) {
        return getContext().getResources().getDrawable(id);
    }

    protected void setImageWithAnimation(ImageView img, int visibility, Drawable newDrawable) {
        // A width of 0 is taken to mean the bar has not been laid out yet.
        if (getWidth() == 0) {
            //not laid out yet, so set the image without animating
            if (newDrawable != null)
                img.setImageDrawable(newDrawable);
            img.setVisibility(visibility);
            return;
        }
        if (img.getMeasuredWidth() == 0) {
            // An unmeasured view is measured with unconstrained specs so it has a size before the
            // fade starts.
            int measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            img.measure(measureSpec, measureSpec);
        }

        // Any fade still running on this view is cancelled using its stored listener, so a new
        // fade does not run on top of an old one.
        ViewAnimations.cancelAnimation(img, (Animation.AnimationListener) animationListeners.get(img));
        // When the visibility is unchanged there is no fade. A visible view cross-fades from its
        // current image, a hidden one just swaps images, and a null drawable leaves the image as
        // it is.
        if (img.getVisibility() == visibility) {
            if (newDrawable != null) {
                if (visibility == View.VISIBLE) {
                    Drawable d = img.getDrawable();
                    // If the current image is still a cross-fade from an earlier call, its second
                    // layer (that call's target image) becomes the start image, so the transition
                    // never nests beyond two layers.
                    if (d instanceof TransitionDrawable) {
                        TransitionDrawable oldDrawable = (TransitionDrawable)d;
                        assert(oldDrawable.getNumberOfLayers() == 2);
                        d = oldDrawable.getDrawable(1);
                    }
                    TransitionDrawable drawable = new TransitionDrawable( new Drawable[]{ d, newDrawable });
                    drawable.setCrossFadeEnabled(true);
                    img.setImageDrawable(drawable);
                    drawable.startTransition(animationDuration);
                } else {
                    img.setImageDrawable(newDrawable);
                }
            }
            return;
        }

        // When the visibility changes, showing sets the image and makes the view VISIBLE before a
        // 0-to-1 fade. Hiding runs a 1-to-0 fade, and the target visibility and drawable go to
        // VisibilityAnimationListener for the end of the fade.
        boolean show = visibility == View.VISIBLE;
        if (show) {
            if (newDrawable != null) {
                img.setImageDrawable(newDrawable);
            }
            img.setVisibility(View.VISIBLE);
        }

        float endAlpha = show ? 1.0f : 0.0f;
        AlphaAnimation anim = new AlphaAnimation(1.0f - endAlpha, endAlpha);
        anim.setDuration(animationDuration);
        VisibilityAnimationListener listener = new VisibilityAnimationListener(this, img, visibility, show, newDrawable);
        anim.setAnimationListener(listener);
        // Recorded so that the next call for this view can cancel this fade.
        animationListeners.put(img, listener);
        img.startAnimation(anim);
    }

    protected void setButtonVisible(ImageView img, boolean visible) {
        // Hidden buttons become GONE and free their layout space; passing null keeps the current
        // image.
        setImageWithAnimation(img, visible ? View.VISIBLE : View.GONE, null);
    }

    /**
     * Must run after the children are inflated and before the other setters. It resolves every
     * child view, sets the mode to Browse, and clears both button states to null so the next
     * refresh applies them.
     */
    public void setListener(OmniBarListener listener) {
        this.listener = listener;
        urlField = (ObservableEditText)findViewById(R.id.url_field);
        plusButton = (ImageButton)findViewById(R.id.plus_button);
        modeButton = (ImageButton)findViewById(R.id.mode_button);
        progressSpinner = findViewById(R.id.progress_spinner);
        mode = OmniBarEditMode.Browse;
        leftState = null;
        rightState = null;
        secure = false;
        urlField.setListener(this);
        urlField.setOnEditorActionListener(this);
        urlField.addTextChangedListener(this);
        // TextFieldUtils.configure is applied only on API level 11 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            TextFieldUtils.configure(urlField);
        }
        plusButton.setOnClickListener(this);
        modeButton.setOnClickListener(this);
        animationDuration = getResources().getInteger(R.integer.action_bar_mode_animation_duration);
        plusDrawable = createPlusButtonDrawable();
    }

    public void setUrl(CharSequence text, boolean setAsDefaultText) {
        if (setAsDefaultText) {
            // Only a default-text update changes urlEmpty; text the user types leaves it as it is.
            urlEmpty = TextUtils.isEmpty(text.toString());
        }
        setTextInternal(text);
        // While the field has focus, the caret is moved to the end of the new text.
        if (urlField.isFocused()) {
            Editable editable = urlField.getText();
            Selection.setSelection(editable, urlField.length());
        }
        refreshButtons();
    }

    @Override
    public void onToastMessage(Object m) {
        ToastMessage msg = (ToastMessage)m;
        Toast.makeText(getContext(), msg.getMessage(), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFocusChanged(boolean gainFocus) {
        // The context cast requires the bar to sit directly in an Activity.
        Activity activity = (Activity)getContext();
        if (gainFocus) {
            // On gaining focus, the focused soft-input mode is applied before the listener hears
            // of it. On losing focus, resize mode is restored after the listener is told.
            ClipboardUtils.applyFocusedSoftInputMode(activity.getWindow());
        }
        // The caret goes to the end when the field gains focus and to the start when it loses
        // focus.
        Selection.setSelection(urlField.getText(), gainFocus ? urlField.length() : 0);
        listener.onUrlFieldFocusChanged(gainFocus);
        if (!gainFocus) {
            ClipboardUtils.setSoftInputAdjust(activity.getWindow(), SoftInputAdjust.ADJUST_RESIZE);
        }
    }

    protected boolean hasUrlText() {
        return !urlEmpty;
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    protected void refreshButtons() {
        ImageButton padlock = (ImageButton)findViewById(R.id.padlock_button);
        // The padlock is hidden in Edit mode and otherwise follows secure; the left and mode
        // buttons are then recomputed.
        if (mode == OmniBarEditMode.Edit) {
            setButtonVisible(padlock, false);
        } else {
            setButtonVisible(padlock, secure);
        }
        updateLeftState();
        updateModeButton();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
                                  int after) {}

    protected void updateModeButton() {
        // Outside Edit mode, the mode button shows only when a non-empty default URL has been set.
        if (mode == OmniBarEditMode.Edit) {
            setButtonVisible(modeButton, false);
        } else {
            setButtonVisible(modeButton, hasUrlText());
        }
    }

    public void focusUrlField() {
        // The saved input type is restored before the keyboard is requested, so the field can
        // accept text.
        setIMEPopup(true);
        ClipboardUtils.showKeyboard(urlField);
        getUrlField().setCursorVisible(true);
    }

    @Override
    public void onLeftButtonClick() {
        listener.onLeftButtonClicked();
    }

    @Override
    public void onRightButtonClick() {
        listener.onRightButtonClicked();
    }

    /**
     * The base bar has no clear image. setRightState(Clear) takes its image from here, so the base
     * version asserts and returns null.
     */
    protected Drawable getClearIconDrawable() {
        assert(false): "no clear icon";
        return null;
    }

    public ObservableEditText getUrlField() {
        return urlField;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.mode_button:
                // The mode button acts on rightState. Stop and Reload go to the listener. Clear
                // empties the field locally, which fires onTextChanged in turn.
                switch (rightState) {
                    case Stop:
                        listener.onStopClicked();
                        break;
                    case Reload:
                        listener.onReloadClicked();
                        break;
                    case Clear:
                        urlField.setText("");
                        break;
                    default:
                        break;
                }
                break;
            case R.id.plus_button:
                // Clicks count only in Plus state; with Search, Go or the spinner showing, a click
                // does nothing.
                if (leftState == LeftButtonState.Plus) {
                    Rect r = PriceBubble.getScreenRect(plusButton);
                    r.right -= getContext().getResources().getDimensionPixelSize(R.dimen.plus_button_inset_right);//inset the right border to align w/ the plus button
                    listener.onPlusButtonClicked(r);
                }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        assert(v == (TextView)findViewById(R.id.url_field));
        // Only Enter key events are handled here. ACTION_DOWN is also consumed (returns true), but
        // only ACTION_UP submits, so one press submits once. Calls with a null event return false.
        if (event != null) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_ENTER:
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (searchMode) {
                            listener.onSearch(v.getText().toString());
                        } else {
                            // URL text is trimmed before navigation, while search text is passed
                            // as typed.
                            listener.onGoToUrl(v.getText().toString().trim(), UrlSource.Typed);
                        }
                    }
                    return true;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before,
                              int count) {
        // Each edit reclassifies the trimmed text. Only in Edit mode does the left icon follow
        // immediately; in other modes it waits for the next refresh.
        searchMode = !StringUtils.isUrl(s.toString().trim());
        if (mode == OmniBarEditMode.Edit) {
            setLeftState(searchMode ? LeftButtonState.Search : LeftButtonState.Go);
        }
        listener.onUrlTextChanged(s);
    }

    public void setForceSpinner(boolean force) {
        forceSpinner = force;
    }

    public void setIMEPopup(boolean useKeyboard) {
        // TYPE_NULL keeps the soft keyboard from accepting input. The guard stops a second hide
        // from overwriting the saved type with TYPE_NULL, and a restore happens only while the
        // field is TYPE_NULL.
        if (!useKeyboard) {
            if (urlField.getInputType() != InputType.TYPE_NULL) {
                savedInputType = urlField.getInputType();
                urlField.setInputType(InputType.TYPE_NULL);
                urlField.setCursorVisible(false);
            }
        } else if (urlField.getInputType() == InputType.TYPE_NULL) {
            urlField.setInputType(savedInputType);
            savedInputType = 0;
            urlField.setCursorVisible(true);
        }
    }

    public void setIsLoading(boolean isLoading) {
        loading = isLoading;
        updateLeftState();
        // The right button follows loading: it shows Stop while loading and Reload otherwise.
        setRightState(isLoading ? RightButtonState.Stop : RightButtonState.Reload);
    }

    public void setIsSecure(boolean isSecure) {
        // The padlock is animated only when the value actually changes.
        if (secure != isSecure) {
            secure = isSecure;
            ImageButton btn = (ImageButton)findViewById(R.id.padlock_button);
            setButtonVisible(btn, isSecure);
        }
    }

    public void setMode(OmniBarEditMode newMode) {
        if (mode != newMode) {
            if (mode == OmniBarEditMode.Edit) {
                setTextInternal(urlField.getText());
            }
            mode = newMode;
            // This local shadows the field but resolves the same view id.
            EditText urlField = (EditText)findViewById(R.id.url_field);
            searchMode = !StringUtils.isUrl(urlField.getText().toString().trim());
            refreshButtons();
        }
    }

    protected void setRightState(RightButtonState newState) {
        if (newState != rightState) {
            rightState = newState;
            Drawable newDrawable;
            switch (rightState) {
                case Stop:
                    newDrawable = loadDrawable(R.drawable.stop);
                    break;
                case Reload:
                    newDrawable = loadDrawable(R.drawable.reload);
                    break;
                case Clear:
                    newDrawable = getClearIconDrawable();
                    break;
                default:
                    assert(false): "unsupported state";
                    return;
            }
            // If the button's current visibility already matches hasUrlText, the image is swapped
            // in place; otherwise the button fades in or out with the new image.
            boolean onScreen = modeButton.getVisibility() == View.VISIBLE;
            boolean show = hasUrlText();
            if (onScreen == show) {
                modeButton.setImageDrawable(newDrawable);
            } else {
                setImageWithAnimation(modeButton, show ? View.VISIBLE : View.GONE, newDrawable);
            }
        }
    }

    /**
     * The new value takes effect at the next updateLeftState, not immediately.
     */
    public void setStarable(boolean s) {
        starable = s;
    }
}
