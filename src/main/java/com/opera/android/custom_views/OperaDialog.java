/*
 * Builds an alert-style dialog from the opera_dialog layout, with the theme picked from the
 * night-mode setting. Setters called before onCreate only record their values in fields. onCreate
 * looks up the views and then replays those values onto them. Each of the three buttons is held in
 * a DialogButton, which queues its text, listener and enabled flag until the button view exists.
 * onCreate also installs its own show listener: it may raise the keyboard, then forwards to the
 * caller's listener.
 */
package com.opera.android.custom_views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IMEController;
import com.tencent.mtt.R;

/**
 * A dialog modeled after Android standard AlertDialog, using the Opera dialog layout and theme.
 */

public class OperaDialog extends Dialog implements DialogInterface {

    /**
     * Wraps one of the dialog buttons, keeping its text and listener until the button view exists.
     */
    class DialogButton {
        /**
         * Null until onCreate passes the inflated view to setButton. getButton returns this field
         * as it is.
         */
        private Button button;

        /**
         * A non-null pendingText marks a queued action, which setButton replays. An action set
         * with null text before creation is never replayed.
         */
        private CharSequence pendingText;
        private DialogInterface.OnClickListener pendingListener;

        private final int whichButton;
        /**
         * Remembered so that an enable or disable made before creation still reaches the view in
         * setButton.
         */
        private boolean enabled = true;

        public DialogButton(int whichButton) {
            this.whichButton = whichButton;
        }

        void setButton(Button button) {
            this.button = button;

            if (pendingText != null) {
                setButtonAction(pendingText, pendingListener);
            }

            // Runs even when nothing was queued, so the stored enabled flag always reaches a newly
            // attached view.
            setButtonEnabled(enabled);
        }

        /**
         * With a view present, the button is shown and its click calls the listener with this
         * dialog and whichButton. Without a view, the pair is only stored, and a later call
         * replaces it.
         */
        void setButtonAction(CharSequence text, final DialogInterface.OnClickListener listener) {
            if (button != null) {
                button.setVisibility(View.VISIBLE);
                button.setText(text);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onClick(OperaDialog.this, whichButton);
                    }
                });
            } else {
                pendingText = text;
                pendingListener = listener;
            }
        }

        void setButtonEnabled(boolean enabled) {
            this.enabled = enabled;
            if (button != null)
                button.setEnabled(this.enabled);
        }

        /**
         * Always false before creation, because button is still null.
         */
        public boolean isButtonVisible() {
            return button != null
                    && button.getVisibility() == View.VISIBLE;
        }

        /**
         * Does nothing before creation or when the button has no layout params.
         */
        public void setRightMargin(int margin) {
            if (button != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) button.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.rightMargin = margin;
                    button.setLayoutParams(layoutParams);
                }
            }
        }
    }

    private FrameLayout contentContainer;
    protected TextView titleView;
    protected View titleSeparator;
    private TextView messageView;
    private LinearLayout buttonLayout;

    protected CharSequence title;
    private CharSequence message;
    private View customView;

    /**
     * Each wrapper carries the DialogInterface constant that its click listener reports.
     */
    private final DialogButton positiveButton = new DialogButton(BUTTON_POSITIVE);
    private final DialogButton neutralButton = new DialogButton(BUTTON_NEUTRAL);
    private final DialogButton negativeButton = new DialogButton(BUTTON_NEGATIVE);

    /**
     * Kept here because onCreate takes the dialog's real show listener for itself and calls this
     * one from inside it.
     */
    OnShowListener showListener;

    /**
     * This field and the five below record choices made before creation, and onCreate applies
     * them.
     */
    private boolean paddingRemoved;
    private int titleGravity = Gravity.NO_GRAVITY;
    /**
     * Captured from the layout in onCreate, so that applyDefaultStyle can undo removePadding.
     */
    private int defaultPaddingLeft, defaultPaddingTop, defaultPaddingRight, defaultPaddingBottom;
    private int defaultTitleGravity;
    private boolean imeAutoShow = true;
    private boolean buttonLayoutVisible = true;

    public OperaDialog(Context context) {
        // The theme is read once, at construction. A later change to night mode does not restyle
        // an existing dialog.
        super(context, SettingsManager.getInstance().isNightMode() ? R.style.NightModeOperaDialog : R.style.OperaDialog);
    }

    /**
     * After creation, a non-null view hides the message and is added to the container without
     * removing earlier views, so a second call leaves both views in place. Before creation, the
     * view is only stored, and onCreate calls this method again.
     */
    public void setCustomView(View view) {
        customView = view;

        if (contentContainer != null && customView != null) {
            messageView.setVisibility(View.GONE);
            contentContainer.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Removes the default padding around content that is otherwise added.
     */
    public void removePadding() {
        paddingRemoved = true;
        // Before creation this only sets the flag, and onCreate applies the zero padding.
        applyPadding();
    }

    /**
     * Back to the theme's look: the content keeps the layout's padding and the title its default
     * alignment.
     */
    public void applyDefaultStyle() {
        // Resetting the flags also stops onCreate from applying stored padding or gravity later.
        // The setPadding and setGravity calls only happen after creation.
        paddingRemoved = false;
        titleGravity = Gravity.NO_GRAVITY;
        if (contentContainer != null)
            contentContainer.setPadding(defaultPaddingLeft, defaultPaddingTop, defaultPaddingRight, defaultPaddingBottom);
        if (titleView != null)
            titleView.setGravity(defaultTitleGravity);
    }

    public void applyDefaultLayout() {
        applyDefaultStyle();
    }

    public void setContent(View view) {
        setCustomView(view);
    }

    private void applyPadding() {
        if (paddingRemoved && contentContainer != null)
            contentContainer.setPadding(0, 0, 0, 0);
    }

    /**
     * A button gets the spacing as its right margin when a visible button follows it. For example,
     * with only negative and positive visible, negative gets the spacing and neutral gets 0. The
     * positive button is never changed.
     */
    private void updateButtonMargins() {
        // A null container means onCreate has not run yet, and onCreate calls this method itself.
        if (contentContainer == null) return;

        int buttonSpacing = contentContainer.getResources().getDimensionPixelOffset(R.dimen.opera_dialog_button_spacing);
        negativeButton.setRightMargin(neutralButton.isButtonVisible() || positiveButton.isButtonVisible() ? buttonSpacing : 0);
        neutralButton.setRightMargin(positiveButton.isButtonVisible() ? buttonSpacing : 0);
    }

    @Override
    public void dismiss() {
        // Calling this on a dialog that is not showing does nothing at all.
        if (this.isShowing()) {
            // hide the IME before dismissing
            IMEController.hideKeyboard(customView);
            super.dismiss();
        }
    }

    @Override
    public void setOnShowListener(OnShowListener listener) {
        showListener = listener;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(this.title);

            // A null or empty title hides both the title and its separator.
            int visibility = TextUtils.isEmpty(this.title)
                    ? View.GONE
                    : View.VISIBLE;

            titleView.setVisibility(visibility);
            titleSeparator.setVisibility(visibility);
        }
    }

    @Override
    public void setTitle(int titleId) {
        setTitle(getContext().getString(titleId));
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null)
            messageView.setText(message);
    }

    /** The dialog shows no message of its own: the custom view holds the text. */
    public void hideMessage() {
        // Before creation this only clears the stored text, so the message view's visibility is
        // then up to the layout and setCustomView.
        setMessage(null);
        if (messageView != null)
            messageView.setVisibility(View.GONE);
    }

    public void setMessage(int messageId) {
        setMessage(getContext().getString(messageId));
    }

    public void setMessageFormat(int fmtId, Object... args) {
        // Formats the string resource with args before storing it as the message.
        String message = getContext().getString(fmtId, args);
        setMessage(message);
    }

    public void setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        positiveButton.setButtonAction(text, listener);
        // Margins are recomputed after every button change, because the visibility of one button
        // decides the spacing of its neighbours.
        updateButtonMargins();
    }

    public void setPositiveButtonEnabled(boolean enabled) {
        positiveButton.setButtonEnabled(enabled);
    }

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        setPositiveButton(getContext().getString(textId), listener);
    }

    public void setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        negativeButton.setButtonAction(text, listener);
        updateButtonMargins();
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        setNegativeButton(getContext().getString(textId), listener);
    }

    public void setNeutralButton(int textId, DialogInterface.OnClickListener listener) {
        neutralButton.setButtonAction(getContext().getString(textId), listener);
        updateButtonMargins();
    }

    /**
     * The view of the button that which (BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE)
     * names; null before the dialog is created or for another value.
     */
    public Button getButton(int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                return positiveButton.button;
            case BUTTON_NEUTRAL:
                return neutralButton.button;
            case BUTTON_NEGATIVE:
                return negativeButton.button;
            default:
                return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must be found before the stored state below is replayed onto them.
        setContentView(R.layout.opera_dialog);

        contentContainer = (FrameLayout)findViewById(R.id.opera_dialog_content_container);
        // Read before applyPadding can zero the padding, so these hold the layout's values.
        defaultPaddingLeft = contentContainer.getPaddingLeft();
        defaultPaddingTop = contentContainer.getPaddingTop();
        defaultPaddingRight = contentContainer.getPaddingRight();
        defaultPaddingBottom = contentContainer.getPaddingBottom();

        titleView = (TextView)findViewById(R.id.opera_dialog_title);
        // Read before any stored gravity is applied, for the same reason.
        defaultTitleGravity = titleView.getGravity();
        titleSeparator = findViewById(R.id.opera_dialog_title_separator);
        messageView = (TextView)findViewById(R.id.opera_dialog_message);
        buttonLayout = (LinearLayout)findViewById(R.id.opera_dialog_button_layout);

        positiveButton.setButton((Button)findViewById(R.id.opera_dialog_button_positive));
        neutralButton.setButton((Button)findViewById(R.id.opera_dialog_button_neutral));
        negativeButton.setButton((Button)findViewById(R.id.opera_dialog_button_negative));

        // Replays everything recorded before creation onto the new views.
        setTitle(title);
        setMessage(message);
        setCustomView(customView);
        applyPadding();
        updateButtonMargins();
        if (!buttonLayoutVisible) {
            hideButtonLayout();
        }
        // NO_GRAVITY means no gravity was set, so the layout's own gravity is kept.
        if (titleGravity != Gravity.NO_GRAVITY) {
            setTitleGravity(titleGravity);
        }

        // With auto-show on, this view is taken out of the layout (GONE). After disableImeAutoShow
        // it stays.
        if (imeAutoShow) {
            findViewById(R.id.opera_dialog_invisble_focus).setVisibility(View.GONE);
        }

        // super is called here because this class's own setOnShowListener only stores the
        // listener.
        super.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The keyboard is raised only when the view focused at show time is an EditText.
                if (imeAutoShow && getCurrentFocus() instanceof EditText) {
                    IMEController.showKeyboard(getCurrentFocus());
                }

                if (showListener != null) {
                    showListener.onShow(dialog);
                }
            }
        });
    }

    /**
     * Call before onCreate to keep the focus view in place. Calling it later only suppresses the
     * keyboard at show time.
     */
    public void disableImeAutoShow() {
        imeAutoShow = false;
    }

    public void hideButtonLayout() {
        // The flag lets onCreate hide the bar when this is called before creation.
        buttonLayoutVisible = false;

        if (buttonLayout != null)
            buttonLayout.setVisibility(View.GONE);
    }

    public void setTitleGravity(int gravity) {
        // Stored so that onCreate can apply it once the title view exists.
        titleGravity = gravity;
        if (titleView != null) {
            titleView.setGravity(gravity);
        }
    }
}
