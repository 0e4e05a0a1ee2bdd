/*
 * Asks whether an origin may use a feature, reports Allow or Deny to PermissionListener, and can
 * remember the choice in settings. createDialog sets the title and a message formatted with the
 * origin, then attaches the custom layout that holds the remember-choice checkbox. Both buttons
 * share one click handler: it notifies the listener first and then, when the box is checked, adds
 * the origin to the allow or deny string set. Cancelling through onDismiss reports onCancel.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.custom_views.CheckBox;
import com.opera.android.settings.SettingsManager;
import com.tencent.mtt.R;

import java.util.Set;

public class PermissionDialogFactory implements DialogFactory {
    private final int titleRes;
    private final int messageRes;
    private final String origin;
    /**
     * Settings keys of string sets of origins; saveChoice adds the origin to the set under one of
     * them.
     */
    private final String allowSettingKey;
    private final String denySettingKey;
    private final PermissionListener listener;
    /**
     * When true, the origin-formatted message is also shown inside the custom view.
     */
    private boolean showMessage;

    public interface PermissionListener {
        void onAllow();

        void onDeny();

        void onCancel();
    }

    public PermissionDialogFactory(int titleRes, int messageRes, String origin, String allowSettingKey, String denySettingKey, boolean showMessage, PermissionListener permissionListener) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.origin = origin;
        this.allowSettingKey = allowSettingKey;
        this.denySettingKey = denySettingKey;
        this.listener = permissionListener;
        this.showMessage = showMessage;
    }

    private void saveChoice(boolean allow) {
        String key = allow ? this.allowSettingKey : this.denySettingKey;
        // The origin is added to the current set, and the whole set is written back under the same
        // key; an origin already present leaves the set's contents unchanged.
        Set<String> sites = SettingsManager.getInstance().getStringSet(key);
        sites.add(this.origin);
        SettingsManager.getInstance().putStringSet(key, sites);
    }

    private void notifyChoice(boolean allow) {
        if (allow) {
            this.listener.onAllow();
        } else {
            this.listener.onDeny();
        }
    }

    private ViewGroup createContentView(Context context) {
        ViewGroup contentView = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.permission_dialog, null);
        if (this.showMessage) {
            TextView messageField = (TextView) contentView.findViewById(R.id.permission_dialog_message);
            messageField.setText(context.getResources().getString(this.messageRes, this.origin));
            messageField.setVisibility(View.VISIBLE);
        }
        return contentView;
    }

    @Override
    public Dialog createDialog(Context context) {
        OperaDialog dialog = new OperaDialog(context);
        dialog.setTitle(context.getResources().getString(this.titleRes));
        dialog.setMessage(context.getResources().getString(messageRes, this.origin));
        dialog.setCanceledOnTouchOutside(false);
        DialogInterface.OnClickListener onClick = (dialogInstance, i) -> {
            // -1 is DialogInterface.BUTTON_POSITIVE, so Allow maps to true and any other button to
            // false, both for the listener and for the saved choice.
            notifyChoice(i == -1);
            if (((CheckBox) dialog.findViewById(R.id.permission_dialog_remember_choice)).isChecked()) {
                saveChoice(i == -1);
            }

            dialogInstance.dismiss();
        };
        dialog.setPositiveButton(R.string.allow_button, onClick);
        dialog.setNegativeButton(R.string.deny_button, onClick);
        // The remember-choice checkbox lives in this layout, and the click handler reads it
        // through the dialog.
        dialog.setCustomView(createContentView(context));
        return dialog;
    }

    @Override
    public void onDismiss() {
        this.listener.onCancel();
    }

    public enum PermissionType {
        FullscreenPermission,
        GeolocationPermission,
        UserMediaPermission,
        QuotaPermission
    }
}
