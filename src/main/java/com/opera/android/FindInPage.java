/*
 * Runs the find-in-page bar. It turns typing, Enter, previous, next and close into
 * FindInPageOperation events posted through EventDispatcher, and updates its buttons and match
 * counter from FindInPageResult events. A single findParams object, created in onFinishInflate, is
 * changed in place and reposted for updates, steps and cancel, so onFinishInflate must run before
 * any of these. openFind resets the counters and posts a separate START operation. The
 * suppressKeyboard flag records whether the latest request came from typing, which decides whether
 * a result hides the keyboard.
 */
package com.opera.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IMEController;

import unnamed.CloseFindInPageEvent;
import unnamed.FindInPageOperation;
import unnamed.FindInPageResult;
import unnamed.Subscribe;

public class FindInPage extends LinearLayout
        implements TextWatcher, View.OnClickListener, TextView.OnEditorActionListener  {
    private ImageView nextButton;
    private ImageView previousButton;
    private TextView countView;
    /**
     * Here matchCount holds the active match from the last result, and matchIndex holds the total
     * number of matches.
     */
    private int matchCount;
    private int matchIndex;
    private EditText findField;
    private FindInPageOperation findParams;
    /**
     * True when the last request came from typing, so results that arrive while the user types
     * leave the keyboard open.
     */
    private boolean suppressKeyboard = false;

    public FindInPage(Context context) {
        super(context);
    }

    public FindInPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FindInPage(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    class FindEventHandler {
        @Subscribe public void onFindResult(FindInPageResult findResult) {
            matchIndex = findResult.numberOfMatches;
            matchCount = findResult.activeMatch;
            updateControls();
            // The keyboard is hidden only when there is more than one match, which is when the
            // step buttons become enabled, and the request did not come from typing.
            if (!suppressKeyboard && matchIndex > 1) {
                IMEController.hideKeyboard(findViewById(R.id.find_field));
            }
        }

        @Subscribe public void onHideRequest(CloseFindInPageEvent hideRequest) {
            // Closes only while the bar is shown, so a close request for a hidden bar posts no
            // CANCEL.
            if (getVisibility() == VISIBLE) {
                closeFind();
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        final ImageView closeButton = (ImageView) findViewById(R.id.find_close_button);
        closeButton.setOnClickListener(this);
        nextButton = (ImageView) findViewById(R.id.find_previous_button);
        previousButton = (ImageView) findViewById(R.id.find_next_button);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        countView = (TextView) findViewById(R.id.find_count);
        findField = (EditText) findViewById(R.id.find_field);
        findField.addTextChangedListener(this);
        findField.setOnEditorActionListener(this);

        // The handler is registered once per inflation. Every later post reuses this findParams
        // object, except openFind's START.
        findParams = new FindInPageOperation(FindInPageOperation.Type.UPDATE, "");
        EventDispatcher.register(new FindEventHandler(), EventDispatcher.Group.Main);
    }

    public void closeFind() {
        // Reusing findParams sends the current text along with the CANCEL.
        findParams.type = FindInPageOperation.Type.CANCEL;
        EventDispatcher.post(findParams);
        IMEController.hideKeyboard(findViewById(R.id.find_field));
    }

    public void openFind() {
        // Selecting the old text lets the next keystroke replace it.
        findField.selectAll();
        findField.requestFocus();
        matchIndex = 0;
        matchCount = 0;
        suppressKeyboard = false;
        updateControls();
        // The count is hidden explicitly after updateControls, which would show it whenever the
        // field still holds old text.
        countView.setVisibility(View.GONE);
        IMEController.showKeyboard(findField);
        EventDispatcher.post(new FindInPageOperation(FindInPageOperation.Type.START, ""));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.find_close_button) {
            closeFind();
        } else if (id == R.id.find_previous_button) {
            // Steps reuse the current search text. Clearing suppressKeyboard lets the resulting
            // answer hide the keyboard when there are several matches.
            findParams.type = FindInPageOperation.Type.PREVIOUS;
            suppressKeyboard = false;
            EventDispatcher.post(findParams);
        } else if (id == R.id.find_next_button) {
            findParams.type = FindInPageOperation.Type.NEXT;
            suppressKeyboard = false;
            EventDispatcher.post(findParams);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every edit sends an UPDATE with keyboard suppression on, so typing does not close the
        // keyboard.
        updateQuery(s.toString(), true);
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    // Called any time that the user presses the Enter key
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts the IME search action or the release of the Enter key. With at most one match,
        // the current text is sent again without suppression and the keyboard stays open.
        // Otherwise, and for any other action, the keyboard is hidden. Every path returns true,
        // consuming the action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER) &&
                 (event.getAction() == KeyEvent.ACTION_UP))) {
            if (matchIndex <= 1) {
                updateQuery(findParams.text, false);
                return true;
            }
        }

        IMEController.hideKeyboard(findViewById(R.id.find_field));
        return true;
    }

    private void updateQuery(String searchString, boolean suppressKeyboard) {
        findParams.text = searchString;
        findParams.type = FindInPageOperation.Type.UPDATE;
        this.suppressKeyboard = suppressKeyboard;
        EventDispatcher.post(findParams);
    }

    private void updateControls() {
        int color;

        // Stepping needs more than one match, so both buttons are enabled only in that case.
        if (matchIndex > 1) {
            previousButton.setEnabled(true);
            nextButton.setEnabled(true);
        } else {
            previousButton.setEnabled(false);
            nextButton.setEnabled(false);
        }
        SettingsManager settings = SettingsManager.getInstance();
        boolean isNightModeOn = settings.isNightMode();
        // Zero matches switch the counter to the no-hits color, which has its own night-mode
        // variant.
        if (matchIndex > 0) {
            color = getResources().getColor(
                    isNightModeOn ? R.color.text_color_in_night_mode
                                  : R.color.text_search_color);
        } else {
            color = getResources().getColor(
                    isNightModeOn ? R.color.text_search_color_no_hits_night_mode
                                  : R.color.text_search_color_no_hits);
        }
        int padding = (int)getResources().getDimension(R.dimen.find_text_padding);
        int rightPadding;
        if (findField.getText().length() > 0) {
            countView.setVisibility(VISIBLE);
            countView.setText(getResources().getString(R.string.find_in_page_match_format_string,
                    matchCount, matchIndex));
            countView.setTextColor(color);
            // Measuring with an unspecified size gives the counter's natural width. That width is
            // reserved as right padding so typed text does not run under the counter. For example,
            // a 40 px counter with 8 px padding gives 48 px.
            countView.measure(0, 0);
            rightPadding = countView.getMeasuredWidth() + padding;
        } else {
            countView.setVisibility(GONE);
            rightPadding = padding;
        }
        findField.setPadding(padding, 0, rightPadding, 0);
    }
}
