package com.opera.android.plugin;

import android.view.View;
import android.widget.AdapterView;

import com.opera.android.EventDispatcher;
import com.opera.android.ShowFragmentOperation;

class PluginCenterFragment$ListItemClickHandler implements AdapterView.OnItemClickListener {
    private final PluginAdapter adapter;

    PluginCenterFragment$ListItemClickHandler(PluginAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        Plugin plugin = this.adapter.getPlugin(position);
        if (plugin != null) {
            PluginDetailFragment fragment = new PluginDetailFragment();
            fragment.setPlugin(plugin);
            EventDispatcher.post(new ShowFragmentOperation(fragment, ShowFragmentOperation.Type.Add));
            if (plugin instanceof ApkPlugin) {
                EventDispatcher.post(PluginStatEvent.createItemEvent(((ApkPlugin) plugin).getPackageName(), PluginStatEvent$ItemAction.DETAIL));
            }
        }
    }
}
