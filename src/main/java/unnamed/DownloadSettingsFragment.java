/*
 * Builds the download settings screen: a title bar plus a settings layout holding the
 * download-folder row and three toggle rows. While attached, it receives back and menu presses
 * from the main activity and listens for setting-change events. Clicking the folder row opens a
 * folder browser through a posted event, and a chosen path is stored with
 * DownloadUtils.setDownloadPath. The row's displayed path is refreshed only by the listener, when
 * a "downloads_location" change event arrives. Back, by click or hardware button, pops the
 * fragment back stack.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.settings.SettingChangedEvent;
import com.opera.android.settings.StatusButton;
import com.tencent.mtt.R;

/**
 * The Class DownloadSettingsFragment.
 */
public class DownloadSettingsFragment extends SettingsFragmentBase
        implements View.OnClickListener, ButtonPressHost.ButtonPressListener {

    /** The root view. */
    private View mRootView;

    /** The settings view. */
    private View mSettingsView;

    /**
     * Updates the download folder row when its setting changes.
     */
    class SettingsEventListener {

        /**
         * Private so that the mEventListener field below holds the only instance, which onAttach
         * and onDetach register and unregister.
         */
        private SettingsEventListener() {
        }

        /**
         * On setting changed.
         *
         * @param e the e
         */
        @Subscribe
        public void onSettingChanged(SettingChangedEvent e) {
            // The constant is compared first, so a null key gives false instead of throwing.
            if ("downloads_location".equals(e.key)) {
                // The row is looked up in the current root view, and the path is re-read from
                // DownloadUtils rather than taken from the event.
                StatusButton button = (StatusButton) mRootView
                        .findViewById(R.id.settings_download_dir);
                button.setStatus(DownloadUtils.getDownloadPath());
            }
        }

    }

    /** The event listener. */
    private final SettingsEventListener mEventListener =
            new SettingsEventListener();

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);
        mRootView.findViewById(R.id.back).setOnClickListener(this);

        ViewGroup frameContainer = (ViewGroup) mRootView.findViewById(R.id.container);

        // Set title
        TextView title = (TextView) mRootView.findViewById(com.pw.R.id.title);
        // The generic full-screen container gets its title from resources; the settings content is
        // supplied separately below.
        title.setText(getResources().getString(R.string.settings_downloads_settings));

        // Add view to container
        mSettingsView = inflater.inflate(R.layout.downloads_settings_view, container, false);
        // The settings layout is nested inside the container's frame, below the title bar built
        // from the outer layout.
        frameContainer.addView(mSettingsView);

        // Must run after the settings view is attached, because the rows are found by id under
        // mSettingsView.
        bindSettingRows(mSettingsView);

        return mRootView;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        // Registration happens after super.onAttach so that getActivity already returns the host;
        // onDetach undoes both registrations.
        super.onAttach(activity);
        ((OperaMainActivity) getActivity()).registerButtonPressReceiver(this);
        EventDispatcher.register(mEventListener);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        // Both unregistrations run before super.onDetach, while getActivity still returns the
        // activity that the cast needs.
        EventDispatcher.unregister(mEventListener);
        ((OperaMainActivity) getActivity()).unregisterButtonPressReceiver(this);
        super.onDetach();
    }

    /**
     * Bind setting rows.
     *
     * @param rootView the root view
     */
    private void bindSettingRows(View rootView) {
        bindStatusButton(R.id.settings_download_dir, rootView);
        setupToggleButtonById(R.id.settings_download_wifi_only, rootView);
        setupToggleButtonById(R.id.settings_wifi_auto_update, rootView);
        setupToggleButtonById(R.id.settings_download_tip, rootView);
    }

    /**
     * Bind status button.
     *
     * @param resId the res id
     * @param rootView the root view
     */
    private void bindStatusButton(int resId, View rootView) {
        final StatusButton statusButton = (StatusButton) rootView.findViewById(resId);
        // Shows the current download path as the row's initial status text.
        statusButton.setStatus(DownloadUtils.getDownloadPath());
        statusButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the clicked view rather than the captured outer variable, so the handler
                // acts on whichever row was clicked.
                final StatusButton statusButton = (StatusButton) v;
                // The folder browser opens at the path the row currently shows.
                FolderBrowserDialog2 folderDialog = FolderBrowserDialog2
                        .newInstance(statusButton.getStatus());
                folderDialog.setListener(new FolderBrowserDialog2.PathSelectedListener() {

                    @Override
                    public void onSelectPath(String path) {
                        // Only stores the new path; the row text follows through
                        // SettingsEventListener, not here.
                        DownloadUtils.setDownloadPath(path);
                    }

                });
                // The dialog is not shown here; it is posted as a FolderPickerEvent for another
                // receiver to display.
                EventDispatcher.post(new FolderPickerEvent(folderDialog));
                EventLogger.logId(EventLogger.Scope.UI, v.getId());
            }

        });
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Clicks that arrive while the fragment is detached, not added, or being removed are
        // ignored, so goBack never runs without a live activity.
        if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.back) {
            goBack();
        } else {
            // Every click other than back is only logged by view id.
            EventLogger.logId(EventLogger.Scope.UI, id);
        }
    }

    @Override
    public void onBackButtonPressed() {
        goBack();
    }

    @Override
    public void onMenuButtonPressed() {
        // Do nothing here.
    }

    /**
     * Go back.
     */
    private void goBack() {
        // Pops synchronously, so the fragment is removed before this call returns.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

}
