/*
 * Settings screen that guides the user to make this browser the default or to clear its default
 * status. The action button opens a system settings page and records the request in requestState.
 * When the fragment resumes, refreshStatus logs the outcome and then either closes the screen,
 * switches between the clear and set layouts, or shows a retry toast. isDefaultBrowser, read from
 * canClearDefault() when the fragment is created, picks both the layout and the settings page to
 * open.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.DefaultBrowserUtil;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.base.ThreadUtils;
import com.tencent.mtt.R;

public class DefaultBrowserFragment extends BaseFragment implements View.OnClickListener {
    /**
     * REQUEST_STATE_NONE means no settings round trip is pending, so onResume does nothing;
     * requestState returns to NONE only once the browser is found to be the default.
     */
    private int requestState = REQUEST_STATE_NONE;

    private static final int REQUEST_STATE_NONE = 2;
    private static final int REQUEST_STATE_CLEAR = 0;
    private static final int REQUEST_STATE_SET = 1;

    private ImageView guideImage;
    private TextView actionButton;
    private TextView descText;

    /**
     * Sampled when the fragment is created and later flipped by refreshStatus to match what the
     * settings page changed.
     */
    private boolean isDefaultBrowser = DefaultBrowserUtil.canClearDefault();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout base = (LinearLayout) inflater.inflate(R.layout.drarino_fragment, container, false);
        // Drops the shared frame's background; the page content is inflated into its
        // fragment_content container below.
        base.setBackgroundResource(0);
        FrameLayout content = (FrameLayout) base.findViewById(R.id.fragment_content);
        inflater.inflate(R.layout.default_browser_fragment, content);
        TextView title = (TextView) base.findViewById(R.id.fragment_title_text);
        title.setText(getResources().getString(R.string.settings_default_browser));
        base.findViewById(R.id.fragment_back_button).setOnClickListener(this);

        guideImage = (ImageView) base.findViewById(R.id.image_guide);
        actionButton = (TextView) base.findViewById(R.id.action_button);
        descText = (TextView) base.findViewById(R.id.desc_text);

        if (isDefaultBrowser) {
            showClearState();
        } else {
            showSetState();
        }
        actionButton.setOnClickListener(this);
        return base;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.fragment_back_button) {
            getFragmentManager().popBackStackImmediate();
        } else if (id == R.id.action_button) {
            if (isDefaultBrowser) {
                // The request type is recorded before leaving, so refreshStatus knows on return
                // whether a clear or a set was attempted.
                requestState = REQUEST_STATE_CLEAR;
                DefaultBrowserUtil.openDefaultBrowserAppSettings();
            } else {
                requestState = REQUEST_STATE_SET;
                DefaultBrowserUtil.openDefaultSettings();
            }
        }
    }

   private void applyState(int iconRes, int descRes, int actionRes) {
       guideImage.setImageResource(iconRes);
       // A descRes of -1 hides the description; showSetState passes -1, so the set layout shows
       // only the tip image and the button.
       if (descRes == - 1) {
           descText.setVisibility(View.GONE);
       } else {
           descText.setVisibility(View.VISIBLE);
           descText.setText(descRes);
       }
       actionButton.setText(actionRes);
   }

    private void showClearState() {
        // Custom ROMs get their own guide image, while both cases use the same description and
        // button text.
        applyState(DeviceInfoUtils.isCustomRom() ? R.drawable.clear_default_browser_miui : R.drawable.clear_default_browser,
                R.string.clear_default_browser_desc, R.string.start_setting_default_browser);
    }

    private void showSetState() {
        applyState(DefaultBrowserUtil.getTipIconRes(), -1, R.string.start_setting_default_browser);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Coming back from the settings page resumes this fragment, and that is when the result is
        // checked.
        refreshStatus();
    }

    private void refreshStatus()  {
        if (requestState == REQUEST_STATE_NONE) return;
        // Each pending request logs a SET_DEFAULT_BROWSER change with the current default status,
        // whether or not the status changed.
        DrarinoStatsReporter.logEvent(
                new SettingChangeEvent(SettingChangeEvent.SettingName.SET_DEFAULT_BROWSER,
                        DefaultBrowserUtil.isDefaultBrowser()));
        // Success clears the request, posts the confirmation toast to the UI thread and pops this
        // screen.
        if (DefaultBrowserUtil.isDefaultBrowser()) {
            requestState = REQUEST_STATE_NONE;
            ThreadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    OpThemedToast.makeText(getActivity(), R.string.default_browser_setting_finished,
                            Toast.LENGTH_SHORT).show();
                }
            });
            getFragmentManager().popBackStack();
        } else if (requestState == REQUEST_STATE_CLEAR) {
            if (DefaultBrowserUtil.hasOtherDefaultBrowser()) {
                OpThemedToast.makeText(getActivity(), R.string.retry_clear_default_browser,
                        Toast.LENGTH_SHORT).show();
            } else {
                isDefaultBrowser = false;
                showSetState();
            }
        } else if (DefaultBrowserUtil.canClearDefault()) {
            OpThemedToast.makeText(getActivity(), R.string.retry_clear_default_browser,
                    Toast.LENGTH_SHORT).show();
            showClearState();
            isDefaultBrowser = true;
        } else {
            OpThemedToast.makeText(getActivity(), R.string.retry_set_default_browser,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
