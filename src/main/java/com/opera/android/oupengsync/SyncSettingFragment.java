/*
 * Builds the sync settings screen: account name and logout, a sync-now button that shows a waiting
 * view while LinkClient syncs, auto-sync and Wi-Fi-only toggles stored in SettingsManager, an
 * import row that opens OperaLinkFragment, and a phone-binding row. It listens to LinkClient for
 * sync start and finish. It also listens to EventDispatcher setting changes, so the import row
 * updates when OperaLinkFragment records the imported user. Both registrations happen at the end
 * of onCreateView and are undone in onDestroyView, and the view fields are assigned only there.
 */
package com.opera.android.oupengsync;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.FullscreenFragment;
import com.opera.android.OpThemedToast;
import com.opera.android.ShowFragmentOperation;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.StatusButton;
import com.opera.android.usercenter.AuthClient;
import com.opera.android.utilities.DeviceInfoUtils;
import com.drarino.browser.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncSettingFragment extends FullscreenFragment implements View.OnClickListener, CheckBox.Listener, LinkClientListener {
    /**
     * Static holder registered with EventDispatcher on the fragment's behalf; it forwards only
     * changes of operalink_user_id.
     */
    static class EventHandler {
        final SyncSettingFragment fragment;

        EventHandler(SyncSettingFragment fragment) {
            this.fragment = fragment;
        }

        public void onSettingChanged(SettingChangedEvent e) {
            if (e.key.equals("operalink_user_id")) {
                fragment.refreshImportStatus();
            }
        }
    }

    private View waitingView;
    private StatusButton syncButton;
    private CheckBox autoSyncBox;
    private CheckBox wifiOnlyBox;
    private StatusButton importButton;
    private StatusButton bindPhoneButton;
    private final EventHandler eventHandler = new EventHandler(this);

    /**
     * Re-binds the import row; the status line is replaced only when a user name is stored.
     */
    final void refreshImportStatus() {
        String username = SettingsManager.getInstance().getString("operalink_user_id");
        importButton.setOnClickListener(this);
        importButton.setCaption(R.string.drarino_sync_operalink_import);
        if (!TextUtils.isEmpty(username)) {
            importButton.setStatus(getResources().getString(R.string.drarino_sync_operalink_label, username));
        }
    }

    final void refreshBindPhoneStatus() {
        // The guard covers the bindPhone callback running after the fragment has left, when
        // getResources would throw.
        if (isAdded() && !isDetached() && !isRemoving()) {
            String phoneNumber = AuthClient.getInstance().getPhone();
            if (!TextUtils.isEmpty(phoneNumber)) {
                bindPhoneButton.setCaption(R.string.drarino_sync_bind_phone_binded_caption);
                bindPhoneButton.setStatus(getResources().getString(R.string.drarino_sync_bind_phone_num,phoneNumber));
            } else {
                bindPhoneButton.setCaption(R.string.drarino_sync_bind_phone);
                bindPhoneButton.setStatus(getResources().getString(R.string.drarino_sync_bind_phone_description));
            }
        }
    }

    private void closeSelf() {
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onCheckedChanged(CheckBox cb) {
        // The auto-sync box also enables or disables the Wi-Fi-only box; any other box leaves key
        // null and nothing is stored.
        boolean sel = cb.isChecked();
        String key = null;
        if (cb == autoSyncBox) {
            key = "auto_sync";
            wifiOnlyBox.setEnabled(sel);
        } else if (cb == wifiOnlyBox) {
            key = "auto_sync_only_wifi";
        }

        if (!TextUtils.isEmpty(key)) {
            SettingsManager.getInstance().setBoolean(key, sel);
        }
    }

    @Override
    public void writeRequest(LinkRequestBuilder request) {
        waitingView.setVisibility(View.VISIBLE);
        syncButton.setVisibility(View.GONE);
    }

    @Override
    public void onSyncReset(boolean localReset) {

    }

    @Override
    public void onSyncFinished(boolean success) {
        waitingView.setVisibility(View.GONE);
        syncButton.setVisibility(View.VISIBLE);

        // A failed sync while logged out starts a login; on success the current local time,
        // formatted yyyy-MM-dd HH:mm, is saved and shown after the last-sync label.
        if (!success) {
            if (!AuthClient.getInstance().isLoggedIn()) {
                AuthClient.getInstance().login(null);
            }
        } else {
            String syncTime = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            SettingsManager.getInstance().setString("drarino_last_sync_time", syncTime);
            syncButton.setStatus(getResources().getString(R.string.drarino_sync_last_time) + syncTime);
        }
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.back) {
            closeSelf();
        } else if (id == R.id.sync_view_userid) {
        } else if (id == R.id.sync_view_sync_now) {
            if(!DeviceInfoUtils.isNetworkAvailable(v.getContext())) {
                OpThemedToast.makeText(v.getContext(), v.getResources().getString(R.string.drarino_sync_network_not_available), Toast.LENGTH_SHORT).show();
            } else {
                LinkClient.getInstance().forceSync();
            }
        } else if (id == R.id.sync_view_operalink_import) {
            EventDispatcher.post(new ShowFragmentOperation(new OperaLinkFragment(), ShowFragmentOperation.Type.Add));
        } else if (id == R.id.sync_view_bind_phone) {
            AuthClient.getInstance().bindPhone(new Runnable() {
                @Override
                public void run() {
                    refreshBindPhoneStatus();
                }
            });
        } else if (id == R.id.sync_view_userid_logout) {
            // Logout also clears the imported user and the last sync time before closing the
            // screen.
            AuthClient.getInstance().logout(null);
            SettingsManager.getInstance().setString("operalink_user_id","");
            SettingsManager.getInstance().setString("drarino_last_sync_time","");
            closeSelf();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);
        rootView.findViewById(R.id.back).setOnClickListener(this);
        ViewGroup containerView = (ViewGroup) rootView.findViewById(R.id.container);
        // With containerView as root, inflate attaches sync_view to it and returns containerView,
        // so the lookups below search the container.
        View myView = inflater.inflate(R.layout.sync_view, containerView);
        TextView titleView = (TextView) rootView.findViewById(R.id.title);
        titleView.setText(R.string.drarino_sync_normal);


        String userID = AuthClient.getInstance().getUserName();
        if (!TextUtils.isEmpty(userID)) {
            TextView username = (TextView) myView.findViewById(R.id.sync_view_userid_label);
            username.setText(userID);
        }

        myView.findViewById(R.id.sync_view_userid_logout).setOnClickListener(this);

        syncButton = (StatusButton) myView.findViewById(R.id.sync_view_sync_now);
        syncButton.setOnClickListener(this);
        waitingView = myView.findViewById(R.id.sync_view_waiting);
        String lastSync = SettingsManager.getInstance().getString("drarino_last_sync_time");
        if (!TextUtils.isEmpty(lastSync)) {
            syncButton.setStatus(getResources().getString(R.string.drarino_sync_last_time) + lastSync);
        }
        // A sync already running when the screen opens shows the waiting view at once instead of
        // waiting for writeRequest.
        if (LinkClient.getInstance().isSyncing()) {
            waitingView.setVisibility(View.VISIBLE);
            syncButton.setVisibility(View.GONE);
        }

        autoSyncBox = (CheckBox) myView.findViewById(R.id.sync_view_autosync);
        autoSyncBox.setChecked(SettingsManager.getInstance().isAutoSyncEnabled());
        autoSyncBox.setListener(this);
        wifiOnlyBox = (CheckBox) myView.findViewById(R.id.sync_view_autosync_only_wifi);
        wifiOnlyBox.setChecked(SettingsManager.getInstance().isSyncOnWifiOnly());
        wifiOnlyBox.setListener(this);
        // The Wi-Fi-only box is usable only while auto sync is on, matching onCheckedChanged.
        wifiOnlyBox.setEnabled(autoSyncBox.isChecked());
        importButton = (StatusButton) myView.findViewById(R.id.sync_view_operalink_import);
        refreshImportStatus();
        bindPhoneButton = (StatusButton) myView.findViewById(R.id.sync_view_bind_phone);
        bindPhoneButton.setOnClickListener(this);
        refreshBindPhoneStatus();

        // Register fragment for listening link client
        LinkClient.getInstance().addListener(this);
        EventDispatcher.register(eventHandler);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        EventDispatcher.unregister(eventHandler);
        super.onDestroyView();
        LinkClient.getInstance().removeListener(this);
    }
}
