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
 * Builds the page script dialogs: alert, prompt, confirm and before-unload. The flag z sets
 * whether the suppress-dialogs checkbox shows.
 */
public class DialogFactories {
    public static DialogFactory createAlert(TabController.PageCallback pageCallback, boolean z, String str, String str2) {
        return new AlertDialogFactory(pageCallback, z, str, str2);
    }

    public static DialogFactory createPrompt(TabController.PageCallback pageCallback, boolean z, String str, String str2, String str3) {
        return new PromptDialogFactory(pageCallback, z, str, str2, str3);
    }

    public static DialogFactory createConfirm(TabController.PageCallback pageCallback, boolean z, String str, String str2) {
        return new ConfirmDialogFactory(pageCallback, z, str, str2);
    }

    public static DialogFactory createBeforeUnload(TabController.PageCallback pageCallback, boolean z, String str, boolean z2) {
        // The title is empty here; bindDialog replaces it with a reload or leave title.
        return new BeforeUnloadDialogFactory(pageCallback, z, "", str, z2);
    }

    static class PromptDialogFactory extends JsDialogFactory {
        private final String defaultValue;

        public PromptDialogFactory(TabController.PageCallback pageCallback, boolean z, String str, String str2, String str3) {
            super(pageCallback, z, str, str2);
            this.defaultValue = str3;
        }

        @Override
        public void bindDialog(OperaDialog dialog) {
            super.bindDialog(dialog);
            EditText editText = (EditText) dialog.findViewById(R.id.js_dialog_text_prompt);
            editText.setVisibility(View.VISIBLE);
            // A null or empty default leaves the field blank. Otherwise the default is selected,
            // so typing replaces it.
            if (!TextUtils.isEmpty(this.defaultValue)) {
                editText.setText(this.defaultValue);
                editText.selectAll();
            }
        }
    }

    static class BeforeUnloadDialogFactory extends JsDialogFactory {
        private final boolean isReload;

        public BeforeUnloadDialogFactory(TabController.PageCallback pageCallback, boolean z, String title, String str2, boolean z2) {
            super(pageCallback, z, title, str2);
            this.isReload = z2;
        }

        @Override
        public void bindDialog(OperaDialog dialog) {
            super.bindDialog(dialog);
            // isReload picks the title and both button labels. The negative button keeps the page;
            // the positive one reloads or leaves.
            dialog.setTitle(this.isReload ? R.string.js_dialog_before_reload_title : R.string.js_dialog_before_unload_title);
            ((TextView) dialog.findViewById(R.id.opera_dialog_button_negative)).setText(this.isReload ? R.string.js_dialog_dont_reload_this_page_button : R.string.js_dialog_stay_on_this_page_button);
            ((TextView) dialog.findViewById(R.id.opera_dialog_button_positive)).setText(this.isReload ? R.string.js_dialog_reload_this_page_button : R.string.js_dialog_leave_this_page_button);
        }
    }

    /**
     * Uses the base binding unchanged, with both OK and Cancel shown.
     */
    static class ConfirmDialogFactory extends JsDialogFactory {
        public ConfirmDialogFactory(TabController.PageCallback pageCallback, boolean z, String title, String str2) {
            super(pageCallback, z, title, str2);
        }
    }

    static class AlertDialogFactory extends JsDialogFactory {
        public AlertDialogFactory(TabController.PageCallback pageCallback, boolean z, String title, String str2) {
            super(pageCallback, z, title, str2);
        }

        @Override
        public void bindDialog(OperaDialog dialog) {
            super.bindDialog(dialog);
            // An alert offers only OK; Cancel is hidden.
            dialog.findViewById(R.id.opera_dialog_button_negative).setVisibility(View.GONE);
        }
    }

    /**
     * Base for script dialogs. OK reports the prompt text and the checkbox through onUrlLoaded.
     * Cancel, back and onDismiss report through onVisibilityChanged.
     */
    public static class JsDialogFactory implements DialogFactory {
        private final TabController.PageCallback host;
        private final boolean showCheckbox;
        private final String title;
        private final String message;

        @Override
        public Dialog createDialog(Context context) {
            ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.js_dialog_content, null);
            // bindDialog looks views up through the dialog, so it runs only after setCustomView
            // has attached the content.
            OperaDialog operaDialog = new OperaDialog(context) {
                @Override
                public void onCreate(Bundle bundle) {
                    super.onCreate(bundle);
                    setCustomView(viewGroup);
                    bindDialog(this);
                }
            };
            operaDialog.setCanceledOnTouchOutside(false);
            // A back cancel reports false and ignores the checkbox state.
            operaDialog.setOnCancelListener(dialogInstance -> notifyConfirm(false));
            return operaDialog;
        }

        public void bindDialog(OperaDialog dialog) {
            dialog.setTitle(this.title);
            ((TextView) dialog.findViewById(R.id.js_dialog_text_message)).setText(this.message);
            dialog.setPositiveButton(R.string.ok_button, (dialogInstance, i) -> {
                boolean isChecked = ((CheckBox) dialog.findViewById(R.id.js_dialog_checkbox_suppress_dialogs)).isChecked();
                // Prompt text is read for every dialog type, not just prompts.
                String obj = ((TextView) dialog.findViewById(R.id.js_dialog_text_prompt)).getText().toString();
                notifyPrompt(obj, isChecked);
                dialog.dismiss();
            });
            dialog.setNegativeButton(R.string.cancel_button, (dialogInstance, i) -> {
                boolean isChecked = ((CheckBox) dialog.findViewById(R.id.js_dialog_checkbox_suppress_dialogs)).isChecked();
                notifyConfirm(isChecked);
                dialog.dismiss();
            });
            dialog.findViewById(R.id.js_dialog_checkbox_suppress_dialogs).setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onDismiss() {
            notifyConfirm(false);
        }

        /**
         * Private: only the nested subclasses and the static factories above can construct it.
         */
        private JsDialogFactory(TabController.PageCallback host, boolean showCheckbox, String title, String message) {
            this.host = host;
            this.showCheckbox = showCheckbox;
            this.title = title;
            this.message = message;
        }

        private void notifyPrompt(String str, boolean z) {
            this.host.onUrlLoaded(str, z);
        }

        private void notifyConfirm(boolean z) {
            this.host.onVisibilityChanged(z);
        }
    }
}
