package com.opera.android.ime;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drarino.browser.R;
import com.opera.android.utilities.IMEController;

/**
 * A larger editor over the page for long text: show opens it, update copies the field's text and
 * selection into it, dismiss closes it.
 */
public class LongTextEditView extends LinearLayout {
    /** Asks the main activity to show the editor. */
    public static class ShowEvent {
    }

    /** Carries the edited field's text and selection to the editor. */
    public static class UpdateEvent {
        public final String text;
        public final int selection;

        public UpdateEvent(String text, int selection) {
            this.text = text;
            this.selection = selection;
        }
    }

    private EditText mEditor;

    public LongTextEditView(Context context) {
        super(context);
    }

    public LongTextEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEditor = (EditText) findViewById(R.id.long_text_edit_field);
    }

    public void show() {
        setVisibility(View.VISIBLE);
        mEditor.requestFocus();
        IMEController.showKeyboard(mEditor);
    }

    public void update(String text, int selection) {
        mEditor.setText(text);
        mEditor.setSelection(Math.max(0, Math.min(selection, mEditor.length())));
    }

    public void dismiss() {
        IMEController.hideKeyboard(mEditor);
        setVisibility(View.GONE);
    }
}
