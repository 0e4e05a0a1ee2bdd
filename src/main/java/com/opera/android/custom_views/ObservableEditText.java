package com.opera.android.custom_views;

import android.content.Context;
import android.graphics.Rect;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;

/**
 * An edit field that tells its listeners about editing: focus gained or lost (editing starts or
 * ends), the back key (editing is cancelled and the keyboard hides), the enter key (editing is
 * finished), changes of its text, and a paste asked for from its menu.
 */
public class ObservableEditText extends EditText {

    /**
     * Editing events; a listener overrides the ones it wants.
     */
    public interface Listener {
        default void onEditToggled(boolean edit) {
        }

        default void onEditFocusChanged(boolean hasFocus) {
        }

        default void onEditCancelled() {
        }

        default void onBackKey() {
        }

        default void onDismiss() {
        }

        default void onImeVisibilityChanged(boolean imeHides) {
        }

        default void onEnterKey() {
        }

        default void onEditFinished() {
        }

        default void onContentChanged() {
        }
    }

    /**
     * The address bar's view of the same events.
     */
    public interface EditorListener {
        void onBackPressedInField();

        void onUrlFocusChanged(boolean hasFocus);
    }

    public interface PasteListener {
        void onPasteRequested();
    }

    private Listener listener;
    private EditorListener editorListener;
    private PasteListener pasteListener;

    public ObservableEditText(Context context) {
        super(context);
        init();
    }

    public ObservableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ObservableEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (listener != null) {
                    listener.onContentChanged();
                }
            }
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setEditorListener(EditorListener listener) {
        this.editorListener = listener;
    }

    public void setPasteListener(PasteListener listener) {
        this.pasteListener = listener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (listener != null) {
            listener.onEditFocusChanged(focused);
            listener.onEditToggled(focused);
        }
        if (editorListener != null) {
            editorListener.onUrlFocusChanged(focused);
        }
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (listener != null) {
                listener.onBackKey();
                listener.onEditCancelled();
                listener.onImeVisibilityChanged(true);
                listener.onDismiss();
            }
            if (editorListener != null) {
                editorListener.onBackPressedInField();
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_ENTER && listener != null) {
            listener.onEnterKey();
            listener.onEditFinished();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste && pasteListener != null) {
            pasteListener.onPasteRequested();
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    /**
     * Whether some text is selected.
     */
    public boolean hasActiveSelection() {
        return getSelectionStart() != getSelectionEnd();
    }

    /**
     * Whether the keyboard is composing a word that is not yet committed.
     */
    public boolean isComposing() {
        Editable text = getText();
        return BaseInputConnection.getComposingSpanStart(text) != BaseInputConnection.getComposingSpanEnd(text);
    }

    public void clearComposition() {
        BaseInputConnection.removeComposingSpans(getText());
    }

    /**
     * Drops the selection, leaving the cursor at its end.
     */
    public void clearSelectionHighlight() {
        Spannable text = getText();
        Selection.setSelection(text, getSelectionEnd());
    }
}
