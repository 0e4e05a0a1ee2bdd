/*
 * A search bar that connects an ObservableEditText, an action button and a clear button to one
 * optional SearchBarListener. Each text edit shows or hides the clear button and passes the new
 * query on. The action button reports onAction, and so does the back key once imeVisible is false.
 * slideIn registers the event handler, slides the bar from a given x to its left margin, then
 * focuses the field and opens the keyboard. reset reverses that: it unregisters the handler, hides
 * the keyboard and empties the field.
 */
package com.opera.android.bookmarkhistory;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.custom_views.ObservableEditText;
import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.utilities.IMEController;

import unnamed.GestureEnabledEvent;
import unnamed.Subscribe;

public class SearchBar extends NightModeFrameLayout implements TextWatcher, View.OnClickListener, ObservableEditText.Listener {

    /**
     * Created once, then added to EventDispatcher by slideIn and removed by reset, so its
     * GestureEnabledEvent method only runs between those calls.
     */
    private final SearchBarEventHandler eventHandler = new SearchBarEventHandler();
    private TextView actionButton;
    private View clearButton;
    /**
     * May be null; both notify methods then skip the callback.
     */
    private SearchBarListener listener;
    private ObservableEditText searchField;

    public SearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Replaces any earlier listener; passing null silences every callback.
     */
    public void setListener(SearchBarListener listener) {
        this.listener = listener;
    }

    private void notifyTextChanged(String query) {
        if (listener != null) {
            listener.onQuery(query);
        }
    }

    private void notifyActionClicked() {
        if (listener != null) {
            listener.onAction();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        // These fields stay null until inflation finishes, so onClick, onTextChanged and the
        // keyboard methods rely on this having run.
        searchField = (ObservableEditText) findViewById(R.id.search_word_field);
        searchField.setListener(this);
        searchField.addTextChangedListener(this);
        actionButton = (TextView) findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);
        clearButton = findViewById(R.id.search_clear_button);
        clearButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_button:
                notifyActionClicked();
                break;
            case R.id.search_clear_button:
                // Emptying the text fires onTextChanged, which hides the clear button and sends an
                // empty query to the listener; the keyboard is then reopened so typing can
                // continue.
                searchField.setText("");
                showKeyboard();
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // TextUtils.isEmpty treats both null and zero-length text as empty.
        if (TextUtils.isEmpty(s)) {
            clearButton.setVisibility(GONE);
        } else {
            clearButton.setVisibility(VISIBLE);
        }
        // Fires on every change, including the programmatic setText("") calls from the clear
        // button and from reset.
        notifyTextChanged(s.toString());
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Holds the enabled flag of the last GestureEnabledEvent; the back key and reset set it back
     * to false.
     */
    private boolean imeVisible;

    @Override
    public void onBackKey() {
        // Close the keyboard first; only act on the search bar once it is gone.
        if (!imeVisible) {
            notifyActionClicked();
        } else {
            hideKeyboard();
            imeVisible = false;
        }
    }

    @Override
    public void onEnterKey() {
    }

    @Override
    public void onEditFocusChanged(boolean hasFocus) {
        // The view's context must be an Activity, or this cast throws ClassCastException.
        Activity activity = (Activity) getContext();
        if (hasFocus) {
            IMEController.setKeyboardMode(activity.getWindow());
        }
        // Gaining focus puts the cursor after the last character; losing focus moves it to
        // position 0.
        Selection.setSelection(searchField.getText(), hasFocus ? searchField.length() : 0);
        if (!hasFocus) {
            IMEController.setKeyboardMode(activity.getWindow(), IMEController.KeyboardMode.ADJUST_RESIZE);
        }
    }

    void showKeyboard() {
        searchField.setCursorVisible(true);
        IMEController.showKeyboard(searchField);
    }

    void hideKeyboard() {
        IMEController.hideKeyboard(searchField);
    }


    class SearchBarEventHandler {
        private SearchBarEventHandler() {
        }

        @Subscribe
        public void onEvent(GestureEnabledEvent event) {
            imeVisible = event.enabled;
        }
    }

    public void reset() {
        // Cleared first, so the next back key reports onAction instead of trying to hide the
        // keyboard again.
        imeVisible = false;
        hideKeyboard();
        EventDispatcher.unregister(eventHandler);
        // Also triggers onTextChanged, so the listener receives an empty query during reset.
        searchField.setText("");
    }

    public void slideIn(float initialX, int animationDuration) {
        EventDispatcher.register(eventHandler);

        // The layout params must be MarginLayoutParams; the left margin is the bar's resting x.
        // Example: initialX 1080 and leftMargin 0 slide the bar from x=1080 to x=0 over
        // animationDuration milliseconds.
        ViewGroup.MarginLayoutParams params = (MarginLayoutParams) getLayoutParams();

        float targetX = params.leftMargin;

        setX(initialX);

        ViewPropertyAnimator animator = animate().x(targetX).setDuration(animationDuration);
        animator.setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                // Focus and the keyboard wait until the slide has ended.
                searchField.requestFocus();
                showKeyboard();
            }
        });
        animator.start();
    }

    interface SearchBarListener {
        void onAction();
        void onQuery(String query);
    }
}
