/*
 * Each factory here shares JsDialogFactory, which inflates one content layout holding a message, a
 * prompt field and a suppress checkbox. Subclasses override bindDialog and adjust that layout
 * after the base binding. The prompt shows the text field, the alert hides the negative button,
 * and the before-unload dialog retitles itself and relabels both buttons. Results go back through
 * the page callback: the positive button sends the prompt text and checkbox state. The negative
 * button sends only the checkbox state, and back press and onDismiss send false.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.opera.android.custom_views.CheckBox;
import com.tencent.mtt.R;

/**
 * Builds the page script dialogs: alert, prompt, confirm and before-unload. The flag showCheckbox sets
 * whether the suppress-dialogs checkbox shows.
 */
public class DialogFactories {
    public static DialogFactory createAlert(TabController.PageCallback pageCallback, boolean showCheckbox, String title, String message) {
        return new AlertDialogFactory(pageCallback, showCheckbox, title, message);
    }

    public static DialogFactory createPrompt(TabController.PageCallback pageCallback, boolean showCheckbox, String title, String message, String defaultValue) {
        return new PromptDialogFactory(pageCallback, showCheckbox, title, message, defaultValue);
    }

    public static DialogFactory createConfirm(TabController.PageCallback pageCallback, boolean showCheckbox, String title, String message) {
        return new ConfirmDialogFactory(pageCallback, showCheckbox, title, message);
    }

    public static DialogFactory createBeforeUnload(TabController.PageCallback pageCallback, boolean showCheckbox, String message, boolean isReload) {
        // Before-unload dialogs get an empty title here; bindDialog later replaces it with the
        // leave or reload title resource.
        return new BeforeUnloadDialogFactory(pageCallback, showCheckbox, "", message, isReload);
    }

    static class PromptDialogFactory extends JsDialogFactory {
        private final String defaultValue;

        public PromptDialogFactory(TabController.PageCallback pageCallback, boolean showCheckbox, String title, String message, String defaultValue) {
            super(pageCallback, showCheckbox, title, message);
            this.defaultValue = defaultValue;
        }

        @Override
        public void bindDialog(OperaDialog dialog) {
            super.bindDialog(dialog);
            EditText editText = (EditText) dialog.findViewById(R.id.js_dialog_text_prompt);
            editText.setVisibility(View.VISIBLE);
            // A null or empty default leaves the field blank; a non-empty default is preselected,
            // so typing replaces it.
            if (!TextUtils.isEmpty(this.defaultValue)) {
                editText.setText(this.defaultValue);
                editText.selectAll();
            }
        }
    }

    static class BeforeUnloadDialogFactory extends JsDialogFactory {
        private final boolean isReload;

        public BeforeUnloadDialogFactory(TabController.PageCallback pageCallback, boolean showCheckbox, String title, String message, boolean isReload) {
            super(pageCallback, showCheckbox, title, message);
            this.isReload = isReload;
        }

        @Override
        public void bindDialog(OperaDialog dialog) {
            super.bindDialog(dialog);
            // Called after super, so these titles and labels overwrite the ones the base binding
            // set, while the click listeners set there stay in place.
            dialog.setTitle(this.isReload ? R.string.js_dialog_before_reload_title : R.string.js_dialog_before_unload_title);
            ((TextView) dialog.findViewById(R.id.opera_dialog_button_negative)).setText(this.isReload ? R.string.js_dialog_dont_reload_this_page_button : R.string.js_dialog_stay_on_this_page_button);
            ((TextView) dialog.findViewById(R.id.opera_dialog_button_positive)).setText(this.isReload ? R.string.js_dialog_reload_this_page_button : R.string.js_dialog_leave_this_page_button);
        }
    }

    /**
     * Uses the base binding unchanged: message, OK and Cancel, with the prompt field left as
     * inflated.
     */
    static class ConfirmDialogFactory extends JsDialogFactory {
        public ConfirmDialogFactory(TabController.PageCallback pageCallback, boolean showCheckbox, String title, String message) {
            super(pageCallback, showCheckbox, title, message);
        }
    }

    static class AlertDialogFactory extends JsDialogFactory {
        public AlertDialogFactory(TabController.PageCallback pageCallback, boolean showCheckbox, String title, String message) {
            super(pageCallback, showCheckbox, title, message);
        }

        @Override
        public void bindDialog(OperaDialog dialog) {
            super.bindDialog(dialog);
            // Hiding the negative button leaves OK as the only button; back press still reports
            // through the cancel listener set in createDialog.
            dialog.findViewById(R.id.opera_dialog_button_negative).setVisibility(View.GONE);
        }
    }

    /**
     * Base for every script dialog; its constructor is private, so only the classes nested in
     * DialogFactories can create or extend it.
     */
    public static class JsDialogFactory implements DialogFactory {
        private final TabController.PageCallback host;
        private final boolean showCheckbox;
        private final String title;
        private final String message;

        @Override
        public Dialog createDialog(Context context) {
            // The view is inflated now but attached in onCreate, so bindDialog and any subclass
            // override find the views through the dialog only once it is created.
            ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.js_dialog_content, null);
            OperaDialog operaDialog = new OperaDialog(context) {
                @Override
                public void onCreate(Bundle bundle) {
                    super.onCreate(bundle);
                    setCustomView(viewGroup);
                    bindDialog(this);
                }
            };
            operaDialog.setCanceledOnTouchOutside(false);
            // Back press reports a decline with the suppress flag false, whatever the checkbox
            // shows.
            operaDialog.setOnCancelListener(dialogInstance -> notifyConfirm(false));
            return operaDialog;
        }

        public void bindDialog(OperaDialog dialog) {
            dialog.setTitle(this.title);
            ((TextView) dialog.findViewById(R.id.js_dialog_text_message)).setText(this.message);
            dialog.setPositiveButton(R.string.ok_button, (dialogInstance, i) -> {
                boolean isChecked = ((CheckBox) dialog.findViewById(R.id.js_dialog_checkbox_suppress_dialogs)).isChecked();
                // The prompt field is read for every dialog type, including alert and confirm,
                // which never make it visible here; those callers receive whatever text the field
                // holds.
                String promptText = ((TextView) dialog.findViewById(R.id.js_dialog_text_prompt)).getText().toString();
                notifyPrompt(promptText, isChecked);
                dialog.dismiss();
            });
            dialog.setNegativeButton(R.string.cancel_button, (dialogInstance, i) -> {
                boolean isChecked = ((CheckBox) dialog.findViewById(R.id.js_dialog_checkbox_suppress_dialogs)).isChecked();
                notifyConfirm(isChecked);
                dialog.dismiss();
            });
            // Hidden unless showCheckbox is true; both button handlers read its state either way.
            dialog.findViewById(R.id.js_dialog_checkbox_suppress_dialogs).setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onDismiss() {
            notifyConfirm(false);
        }

        private JsDialogFactory(TabController.PageCallback host, boolean showCheckbox, String title, String message) {
            this.host = host;
            this.showCheckbox = showCheckbox;
            this.title = title;
            this.message = message;
        }

        /**
         * Positive answers reach the page through host.onUrlLoaded and all negative ones through
         * host.onVisibilityChanged; the dialog reports through no other methods.
         */
        private void notifyPrompt(String promptText, boolean suppressDialogs) {
            this.host.onUrlLoaded(promptText, suppressDialogs);
        }

        private void notifyConfirm(boolean suppressDialogs) {
            this.host.onVisibilityChanged(suppressDialogs);
        }
    }
}
