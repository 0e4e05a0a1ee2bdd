/*
 * Shows a plugin's download panel: a progress bar, a size label and a status line, with one cancel
 * button while downloading and reload and cancel buttons after a failure. updateViews switches
 * between those two layouts and setProgress fills in the progress. The back key and both cancel
 * buttons pop the fragment off the back stack. While attached it receives hardware button presses
 * from the main activity; on detach it resumes the plugin's download and tells the panel manager
 * the panel is gone.
 */
package unnamed;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.opera.android.OperaMainActivity;
import com.opera.android.statistics.DrarinoStatsReporter;
import com.opera.android.utilities.MathUtils;
import com.opera.android.utilities.StringUtils;
import com.tencent.mtt.R;

public class PluginLoadingFragment extends BaseFragment
    implements View.OnClickListener, ButtonPressHost.ButtonPressListener {
    private View cancelButton;
    private View failButtons;
    protected Plugin plugin;
    private ProgressBar progressBar;
    private TextView sizeLabel;
    private TextView statusLabel;

    private double progress;

    public PluginLoadingFragment(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup contentView = (ViewGroup) inflater.inflate(R.layout.plugin_loading_view, container, false);
        failButtons = contentView.findViewById(R.id.loading_fail_buttons);
        cancelButton = contentView.findViewById(R.id.loading_cancel_button);
        sizeLabel = (TextView) contentView.findViewById(R.id.loading_label);
        statusLabel = (TextView) contentView.findViewById(R.id.status_label);
        progressBar = (ProgressBar) contentView.findViewById(R.id.progressbar);

        // false selects the downloading layout, which also resets progress to zero.
        updateViews(false);

        cancelButton.setOnClickListener(this);
        contentView.findViewById(R.id.reload_button).setOnClickListener(this);
        contentView.findViewById(R.id.reload_cancel_button).setOnClickListener(this);
        return contentView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.loading_cancel_button:
            case R.id.reload_cancel_button:
                // Cancel pops the panel first, then logs the cancel under the plugin's URL; the
                // stats reporter only gets an event for a recognised plugin type.
                popBack();
                EventLogger.logEventObject(EventLogger.Scope.UI, true,
                        EventLogger.EventName.PLUGIN_DOWNLOAD_CANCELED,
                        StatNameResolver.getInstance().getDownloadCanceledKey(plugin.getUrl()));
                PluginEvent.PluginType pluginType = PluginEvent.typeFromUrl(plugin.getUrl());
                if (pluginType != PluginEvent.PluginType.TYPE_UNKNOWN) {
                    DrarinoStatsReporter.logEvent(new PluginEvent(pluginType,
                            PluginEvent.PluginEventAction.ACTION_DOWNLOAD_CANCELED));
                }
                break;
            case R.id.reload_button:
                // Reload only retries a plugin still in the REMOTE state, and returns to the
                // downloading layout only if load() accepted the retry.
                if (plugin.getState() == Plugin.State.REMOTE && plugin.load()) {
                    updateViews(false);
                }
                break;
            default:
                break;
        }
    }

    public void popBack() {
        // Pops the top back-stack entry at once rather than on a later pass.
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((OperaMainActivity) getActivity()).registerButtonPressReceiver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        plugin.resumeDownload();
        ((OperaMainActivity) getActivity()).unregisterButtonPressReceiver(this);
        PluginPanelManager.getInstance().onPanelRemoved(this);
    }

    @Override
    public void onBackButtonPressed() {
        popBack();
    }

    @Override
    public void onMenuButtonPressed() {

    }

    public void setProgress(double progress) {
        // The value is stored clamped to 0..1 even before the views exist. For example, 0.5 on a
        // bar of max 100 gives 50; with a 2048-byte file the label reads the formatted 1024 over
        // the formatted 2048, while a size of zero or less shows "50%".
        this.progress = MathUtils.clampDouble(0, progress, 1);
        if (progressBar != null) {
            progressBar.setProgress((int)(this.progress * progressBar.getMax()));
            long length = plugin.getFileSize();
            String sizeString = length <= 0
                    ? String.valueOf((int) (this.progress * 100)) + "%"
                    : StringUtils.formatFileSize((long)(length * this.progress))
                            + "/" + StringUtils.formatFileSize(length);
            sizeLabel.setText(sizeString);
        }
    }

    public void showLoading() {
        updateViews(true);
    }

    public void retryPlugin() {
        popBack();
        UrlDispatcher2.getInstance().startPlugin(plugin);
    }

    private void updateViews(boolean loading) {
        // true selects the failure layout: reload and cancel buttons visible, the lone cancel
        // button hidden, and the size label deactivated.
        failButtons.setVisibility(loading ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(loading ? View.GONE : View.VISIBLE);
        sizeLabel.setActivated(!loading);
        // setProgress rewrites the size label, so the network message below must be set after it
        // to survive.
        setProgress(0.0);
        statusLabel.setText(loading ? R.string.plugin_load_fail : R.string.plugin_loading);
        if (loading) {
            sizeLabel.setText(R.string.plugin_network_unstable);
        }
    }
}
