/*
 * Lays out one plugin's title, icon, install state and description, followed by either the action
 * buttons or a download progress row. Install state comes from the Plugin. Download state is read
 * from the PluginManager singleton each time the view refreshes. Clicks are turned into
 * PluginManager calls, a system uninstall intent, a confirm dialog or an exit event. An
 * EventHandler registered in the constructor refreshes the view on plugin changes and on download
 * progress or status events, and the owner must call unregisterEvents when the view is discarded.
 */
package com.opera.android.plugin;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.OpThemedToast;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.utilities.HttpDownload;
import com.opera.android.utilities.StringUtils;
import com.opera.android.utilities.SystemUtil;
import com.drarino.browser.R;

public class PluginDetailView extends LinearLayout
        implements View.OnClickListener {

    private final EventHandler eventHandler = new EventHandler(this);

    /**
     * Package-private so that EventHandler can match incoming events against it.
     */
    final Plugin plugin;

    private final TextView caption;
    private final ImageView icon;
    private final ImageView installStatusIcon;
    private final TextView installStatusText;
    private final TextView description;

    private final View buttonsContainer;
    private final View installButton;
    private final View uninstallButton;
    private final View clearCacheButton;
    private final Button entryPointButton;

    private final View downloadContainer;
    private final ImageView downloadStatusIcon;
    private final ProgressBar downloadProgressBar;
    private final TextView downloadFilename;
    private final TextView downloadProgressText;
    private final View downloadDeleteIcon;

    public PluginDetailView(Context context, Plugin plugin) {
        super(context);

        this.plugin = plugin;

        // attachToRoot is true, so the layout's children become children of this LinearLayout and
        // the findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.plugin_detail_view, this, true);

        caption = (TextView) findViewById(R.id.plugin_caption);
        icon = (ImageView) findViewById(R.id.plugin_icon);
        installStatusIcon = (ImageView) findViewById(R.id.install_status_icon);
        installStatusText = (TextView) findViewById(R.id.install_status_text);
        description = (TextView) findViewById(R.id.plugin_description);

        buttonsContainer = findViewById(R.id.buttons_container);
        installButton = findViewById(R.id.button_install);
        uninstallButton = findViewById(R.id.button_uninstall);
        clearCacheButton = findViewById(R.id.button_clear_cache);
        entryPointButton = (Button) findViewById(R.id.button_entry_point);

        downloadContainer = findViewById(R.id.download_container);
        downloadStatusIcon = (ImageView) findViewById(R.id.download_status_icon);
        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress_bar);
        downloadFilename = (TextView) findViewById(R.id.download_filename);
        downloadProgressText = (TextView) findViewById(R.id.download_progress_text);
        downloadDeleteIcon = findViewById(R.id.download_delete_icon);

        installButton.setOnClickListener(this);
        uninstallButton.setOnClickListener(this);
        clearCacheButton.setOnClickListener(this);
        downloadContainer.setOnClickListener(this);
        downloadDeleteIcon.setOnClickListener(this);
        entryPointButton.setOnClickListener(this);

        // Runs only after every view field above is assigned, since updateInfo and updateButtons
        // write to all of them.
        updateInfo();

        // Registered for the whole life of the view. Only unregisterEvents removes it.
        EventDispatcher.register(eventHandler);
    }

    /**
     * Without mounted external storage no download is started; the user only sees a short toast.
     */
    private void install(Plugin plugin) {
        if (SystemUtil.isExternalStorageMounted()) {
            PluginManager.getInstance().startDownload(plugin);
        } else {
            OpThemedToast.makeText(getContext(), R.string.plugin_toast_no_storage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The text is built from the byte counts, while the bar takes event.progress, which
     * getProgressEvent keeps between 0 and 100.
     */
    void updateProgress(PluginDownloadProgressEvent event) {
        downloadProgressText.setText(StringUtils.formatProgress(event.loaded, event.total));
        downloadProgressBar.setProgress(event.progress);
    }

    /**
     * Only IN_PROGRESS shows the download icon with an active bar. Every other status, including
     * FAILED and COMPLETED, shows the pause icon and disables the bar.
     */
    void updateDownloadStatus(HttpDownload.Status status) {
        switch (status) {
            case IN_PROGRESS:
                downloadStatusIcon.setImageResource(R.drawable.download);
                downloadProgressBar.setEnabled(true);
                break;
            default:
                downloadStatusIcon.setImageResource(R.drawable.pause);
                downloadProgressBar.setEnabled(false);
                break;
        }
    }

    final void updateInfo() {
        assert plugin != null;

        caption.setText(plugin.getTitle());

        // getIcon returns either a drawable resource id as an Integer or a Bitmap. Any other
        // result leaves the icon as the layout set it.
        Object iconId = plugin.getIcon(2);
        if (iconId instanceof Integer) {
            icon.setImageResource(((Integer) iconId).intValue());
        } else if (iconId instanceof Bitmap) {
            icon.setImageBitmap((Bitmap) iconId);
        } else {
            assert false : "should never be reached";
        }

        if (plugin.isInstalled()) {
            installStatusIcon.setImageResource(R.drawable.plugin_installed_icon);
            installStatusText.setText(R.string.plugin_status_installed);
        } else {
            installStatusIcon.setImageResource(R.drawable.plugin_uninstalled_icon);
            installStatusText.setText(R.string.plugin_status_uninstalled);
        }

        description.setText(plugin.getDescription());
        // Only the label is set here. Whether the button shows is decided in updateButtons.
        if (plugin.hasAction()) {
            entryPointButton.setText(plugin.getActionLabel());
        }

        PluginDownloadManager.PluginDownload download = PluginManager.getInstance().getDownload(plugin);
        // The progress row is filled only for a non-silent download that has a session and is not
        // completed. Silent downloads never appear here.
        if (download != null && !download.isSilent() && download.isPending()) {
            if (download.getFile() != null) {
                downloadFilename.setText(download.getFile().getName());
            } else {
                assert false : "should never be reached";
            }

            updateProgress(download.getProgressEvent());
            updateDownloadStatus(download.getStatus());
        }
        updateButtons();
    }

    /**
     * The download row and the button row swap with INVISIBLE rather than GONE, so both keep their
     * space. For example, an installed plugin without a remove action shows uninstall, leaves a
     * blank slot for clear-cache and shows the entry button only if hasAction.
     */
    final void updateButtons() {
        PluginDownloadManager.PluginDownload download = PluginManager.getInstance().getDownload(plugin);
        if (download != null && !download.isSilent() && download.isPending()) {
            downloadContainer.setVisibility(View.VISIBLE);
            buttonsContainer.setVisibility(View.INVISIBLE);
        } else {
            downloadContainer.setVisibility(View.INVISIBLE);
            buttonsContainer.setVisibility(View.VISIBLE);
        }

        if (plugin.isInstalled()) {
            installButton.setVisibility(View.GONE);
            clearCacheButton.setVisibility(plugin.hasRemoveAction() ? View.VISIBLE: View.INVISIBLE);
            uninstallButton.setVisibility(View.VISIBLE);
            entryPointButton.setVisibility(plugin.hasAction() ? View.VISIBLE : View.GONE);
        } else {
            installButton.setVisibility(View.VISIBLE);
            clearCacheButton.setVisibility(View.INVISIBLE);
            uninstallButton.setVisibility(View.GONE);
            entryPointButton.setVisibility(View.GONE);
        }
    }

    public void unregisterEvents() {
        EventDispatcher.unregister(eventHandler);
    }

    @Override
    public void onClick(View v) {
        PluginManager pm = PluginManager.getInstance();
        switch (v.getId()) {
            // A download that is COMPLETED and whose file still exists is installed directly.
            // Anything else, including no download at all, goes through install() and its storage
            // check.
            case R.id.button_install:
                PluginDownloadManager.PluginDownload download = pm.getDownload(plugin);
                if (download != null && download.isCompleted()) {
                    pm.installDownloaded(plugin);
                } else {
                    install(plugin);
                }
                break;
            case R.id.button_uninstall:
                // Only an ApkPlugin can be uninstalled. ACTION_DELETE with a package: URI hands
                // removal to the system. Other plugin types do nothing here.
                if (plugin instanceof ApkPlugin) {
                    getContext().startActivity(new Intent(Intent.ACTION_DELETE,
                            Uri.parse("package:" + ((ApkPlugin) plugin).getPackageName())));
                }
                break;
            case R.id.button_clear_cache:
                Context context = v.getContext();
                OperaDialog dialog = new OperaDialog(context);
                dialog.setMessage(context.getString(R.string.plugin_clear_cache_dialog_message, plugin.getTitle()));
                dialog.setCanceledOnTouchOutside(false);
                // One listener serves both buttons: only the positive button runs the remove
                // action, and both close the dialog.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            plugin.runRemoveAction();
                        }
                        dialog.dismiss();
                    }
                };
                dialog.setPositiveButton(R.string.ok_button, listener);
                dialog.setNegativeButton(R.string.cancel_button, listener);
                dialog.show();
                break;
            case R.id.button_entry_point:
                // The exit event is posted before the action runs. PluginDetailFragment removes
                // itself when it receives that event.
                EventDispatcher.post(new PluginUIExitOperation());
                plugin.runAction();
                break;
            case R.id.download_container:
                // This reuses the download local declared in the button_install case, because all
                // switch cases share one scope.
                download = pm.getDownload(plugin);
                if (download != null && !download.isSilent() && download.isPending()) {
                    // A tap on a visible pending download toggles it: a running one is cancelled,
                    // and any other status goes back through install() to start again.
                    if (download.getStatus() == HttpDownload.Status.IN_PROGRESS) {
                        pm.cancelDownload(plugin);
                    } else {
                        install(plugin);
                    }
                }
                break;
            case R.id.download_delete_icon:
                pm.resumeDownload(plugin);
                break;
        }
    }

    /**
     * Plugin changes are matched by object identity, and download events by comparing the download
     * id with the plugin id.
     */
    static class EventHandler {
        final PluginDetailView view;

        EventHandler(PluginDetailView view) {
            this.view = view;
        }

        public void onPluginChanged(PluginChangedEvent event) {
            // Reference comparison, so an event carrying an equal but distinct Plugin object does
            // not refresh this view.
            if (view.plugin == event.plugin) {
                view.updateInfo();
            }
        }

        public void onDownloadProgress(PluginDownloadProgressEvent event) {
            if (event.download.id.equals(view.plugin.getId())) {
                view.updateProgress(event);
            }
        }

        public void onDownloadStatus(PluginDownloadStatusEvent event) {
            if (event.download.id.equals(view.plugin.getId())) {
                // A status change can start or end a pending download, which swaps the download
                // row and buttons, so the layout is recomputed as well as the icon.
                view.updateDownloadStatus(event.status);
                view.updateButtons();
            }
        }
    }
}
