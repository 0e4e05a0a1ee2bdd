package com.opera.android.plugin;

class PluginDetailView$EventHandler {
    final PluginDetailView view;

    PluginDetailView$EventHandler(PluginDetailView view) {
        this.view = view;
    }

    public void onPluginChanged(PluginChangedEvent event) {
        // Identity comparison: only changes to this exact Plugin instance refresh the view.
        if (view.plugin == event.plugin) {
            view.updateInfo();
        }
    }

    public void onDownloadProgress(PluginDownloadProgressEvent event) {
        // Download events carry the download rather than the plugin, so they are matched by id.
        if (event.download.id.equals(view.plugin.getId())) {
            view.updateProgress(event);
        }
    }

    public void onDownloadStatus(PluginDownloadStatusEvent event) {
        if (event.download.id.equals(view.plugin.getId())) {
            view.updateDownloadStatus(event.status);
            view.updateButtons();
        }
    }
}
