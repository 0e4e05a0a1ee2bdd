/*
 * Settings screen for account sync. onCreateView inflates the layout and shows the user's nickname
 * or user name, the last sync time, and the auto-sync and Wi-Fi-only toggles bound to boolean
 * settings. It also shows the phone-binding status, then registers the fragment as a sync
 * observer. Its onSyncStarting and onSyncDone callbacks swap the sync-now button with a progress
 * view, and onDestroyView unregisters it. Clicks handle going back, manual sync requests, phone
 * binding and logout.
 */
package unnamed;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.OpThemedToast;
import com.opera.android.custom_views.RoundedToggleSwitch;
import com.opera.android.settings.SettingsManager;
import com.opera.android.settings.StatusButton;
import com.opera.android.settings.ToggleButton;
import com.opera.android.utilities.DeviceInfoUtils;
import com.tencent.mtt.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SyncFragment extends BaseFragment implements View.OnClickListener, SyncObserver {

    private View progressView;
    private ToggleButton autoSyncToggle;
    private ToggleButton wifiOnlyToggle;
    private StatusButton syncNowButton;
    private StatusButton bindPhoneButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View customView = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);
        View customTitle = customView.findViewById(R.id.back);
        customTitle.setOnClickListener(this);

        // Inflating with a root attaches sync_view into the container and returns that root, so
        // later lookups search the whole container.
        View syncView = inflater.inflate(R.layout.sync_view, (ViewGroup) customView.findViewById(R.id.container));

        ((TextView)customView.findViewById(com.pw.R.id.title)).setText(R.string.drarino_sync_normal);
        String nickName;
        // Prefers the nickname and falls back to the user name. When both are empty, the label
        // keeps its layout text.
        if (TextUtils.isEmpty(UserManager.getInstance().getNickName())) {
            nickName = UserManager.getInstance().getUserName();
        } else {
            nickName = UserManager.getInstance().getNickName();
        }
        if (!TextUtils.isEmpty(nickName)) {
            TextView usrNameTv = (TextView) syncView.findViewById(R.id.sync_view_userid_label);
            usrNameTv.setText(nickName);
        }
        syncView.findViewById(R.id.sync_view_userid_logout).setOnClickListener(this);

        syncNowButton = (StatusButton) syncView.findViewById(R.id.sync_view_sync_now);
        syncNowButton.setOnClickListener(this);
        progressView = syncView.findViewById(R.id.sync_view_waiting);
        String lastSyncTime = SettingsManager.getInstance().getString("drarino_last_sync_time");
        // Logout stores an empty time, so an empty value leaves the button's status as laid out.
        if (!TextUtils.isEmpty(lastSyncTime)) {
            syncNowButton.setStatus(getResources().getString(R.string.drarino_sync_last_time) + lastSyncTime);
        }
        // A sync already running is shown here, because this fragment registers as an observer
        // only at the end of onCreateView.
        if (LinkSyncManager.getInstance().isSyncing()) {
            progressView.setVisibility(View.VISIBLE);
            syncNowButton.setVisibility(View.GONE);
        }

        autoSyncToggle = (ToggleButton) syncView.findViewById(R.id.sync_view_autosync);
        setupToggle(autoSyncToggle);

        wifiOnlyToggle = (ToggleButton) syncView.findViewById(R.id.sync_view_autosync_only_wifi);
        setupToggle(wifiOnlyToggle);
        // Wi-Fi-only can be changed only while auto-sync is on; the listener in setupToggle keeps
        // the two in step.
        wifiOnlyToggle.setEnabled(autoSyncToggle.isChecked());

        bindPhoneButton = (StatusButton) syncView.findViewById(R.id.sync_view_bind_phone);
        bindPhoneButton.setOnClickListener(this);
        updateBindPhoneState();
        // Registered only after every view field is assigned, so sync callbacks find them set.
        // onDestroyView removes the registration.
        LinkSyncManager.getInstance().addHandler(this);
        return customView;
    }

    // Binds the toggle to the boolean setting named by its tag
    protected void setupToggle(final ToggleButton toggle) {
        RoundedToggleSwitch rts = (RoundedToggleSwitch) toggle.findViewById(R.id.toggle);
        boolean enabled = SettingsManager.getInstance().getBoolean(toggle.getTag().toString());
        // Skips setChecked when the switch already matches the stored value.
        if (rts.isChecked() != enabled) {
            rts.setChecked(enabled, false);
        }
        rts.setOnCheckedListener(new RoundedToggleSwitch.OnCheckedListener() {

            @Override
            public void onCheckedChanged(boolean checked) {
                // The setting key is read again from the tag on each change, and the new value is
                // written straight to settings.
                String key = toggle.getTag().toString();
                SettingsManager.getInstance().setBoolean(key, checked);
                if (toggle == autoSyncToggle) {
                    wifiOnlyToggle.setEnabled(checked);
                }
            }

        });
    }

    private void updateBindPhoneState() {
        // Skipped once the fragment is detached or leaving. The bind callback may arrive late, and
        // getResources needs an attached fragment.
        if (isAdded() && !isDetached() && !isRemoving()) {
            String phone = UserManager.getInstance().getPhone();
            if (!TextUtils.isEmpty(phone)) {
                bindPhoneButton.setCaption(R.string.drarino_sync_bind_phone_binded_caption);
                bindPhoneButton.setStatus(getResources().getString(R.string.drarino_sync_bind_phone_num, phone));
            } else {
                bindPhoneButton.setCaption(R.string.drarino_sync_bind_phone);
                bindPhoneButton.setStatus(getResources().getString(R.string.drarino_sync_bind_phone_description));
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        LinkSyncManager.getInstance().removeHandlerObj(this);
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == R.id.back) {
            popBackStack();
        } else if (vid == R.id.sync_view_userid) {
        } else if (vid == R.id.sync_view_sync_now) {
            // Without a network connection, only a short toast is shown and no sync is requested.
            if (!DeviceInfoUtils.isConnected(v.getContext())) {
                OpThemedToast.makeText(v.getContext(), v.getResources().getString(R.string.drarino_sync_network_not_available), Toast.LENGTH_SHORT).show();
                return;
            }
            LinkSyncManager.getInstance().requestSync();
        } else if (vid == R.id.sync_view_bind_phone) {
            // The callback refreshes the phone caption and status once binding finishes.
            UserManager.getInstance().bindPhone(new Runnable(){
                @Override
                public void run() {
                    updateBindPhoneState();
                }
            });
        } else if (vid == R.id.sync_view_userid_logout){
            // Logout also blanks the stored last-sync time so no stale time shows later, then
            // leaves the screen.
            UserManager.getInstance().logout(null);
            SettingsManager.getInstance().setString("drarino_last_sync_time", "");
            popBackStack();
        }
    }

    private void popBackStack() {
        // Pops synchronously, so the back stack is already updated when onClick returns.
        getFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onSyncStarting(ChangeWriter writer) {
        // The writer is ignored: this observer only shows progress and adds no changes.
        progressView.setVisibility(View.VISIBLE);
        syncNowButton.setVisibility(View.GONE);
    }

    @Override
    public void onSyncDone(boolean success) {
        progressView.setVisibility(View.GONE);
        syncNowButton.setVisibility(View.VISIBLE);
        if (success) {
            // Formatted in the device's default locale and time zone. The result is stored for
            // later visits and also shown at once.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String time = dateFormat.format(new Date());
            SettingsManager.getInstance().setString("drarino_last_sync_time", time);
            syncNowButton.setStatus(getResources().getString(R.string.drarino_sync_last_time) + time);
        } else {
            // A failed sync while logged out starts the login flow.
            if (!UserManager.getInstance().isLoggedIn()) {
                UserManager.getInstance().login(null);
            }
        }
    }
    /**
     * Login changes need no action on this screen.
     */
    @Override
    public void onLoginChanged(boolean loggedIn) {
    }
}
