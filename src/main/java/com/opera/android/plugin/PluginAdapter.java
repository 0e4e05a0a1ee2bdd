package com.opera.android.plugin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.Header;
import com.drarino.browser.R;

import java.util.ArrayList;
import java.util.List;

public class PluginAdapter extends BaseAdapter {
  private final List entries = new ArrayList();
  private final PluginAdapter$EventHandler eventHandler = new PluginAdapter$EventHandler(this);

  private View createView(Context context, ViewGroup parent, PluginAdapter$EntryType type) {
    View view;
    if (type == PluginAdapter$EntryType.SECTION) {
      LayoutInflater inflater = LayoutInflater.from(context);
      view = inflater.inflate(R.layout.plugin_section_view, parent, false);
    } else if (type == PluginAdapter$EntryType.SEPARATOR) {
      LayoutInflater inflater = LayoutInflater.from(context);
      view = inflater.inflate(R.layout.plugin_separator_view, parent, false);
    } else {
      assert type == PluginAdapter$EntryType.ITEM;
      view = new PluginItemView(context);
    }

    return view;
  }

  private void bindView(View view, PluginAdapter$Entry entry) {
    if (entry.getType() == PluginAdapter$EntryType.SECTION) {
      Header separator = (Header) view;
      switch (((PluginAdapter$Section) entry).type) {
        case INSTALLED:
          separator.setText(R.string.plugin_installed_section_header);
          break;
        case UNINSTALLED:
          separator.setText(R.string.plugin_uninstalled_section_header);
          break;
        default:
          break;
      }
    } else if (entry.getType() == PluginAdapter$EntryType.ITEM) {
      PluginAdapter$Item entryItem = (PluginAdapter$Item) entry;
      PluginItemView itemView = (PluginItemView) view;
      itemView.setCaption(entryItem.getTitle());
      itemView.setStatus(entryItem.getStatus());
      itemView.setIcon(entryItem.getIcon());
    }
  }

  private void addPlugins(List list, boolean installed) {
    boolean added = false;

    for (Object obj : list) {
      Plugin plugin = (Plugin) obj;
      if (!plugin.isHidden() && plugin.isInstalled() == installed) {
        // the first matching plugin gets a section header, the rest get separators
        if (added) {
          entries.add(new PluginAdapter$Separator());
        } else {
          entries.add(new PluginAdapter$Section(
              installed ? PluginAdapter$Section$Type.INSTALLED : PluginAdapter$Section$Type.UNINSTALLED));
          added = true;
        }

        entries.add(new PluginAdapter$Item(plugin));
      }
    }
  }

  final void reload() {
    entries.clear();

    List list = PluginManager.getInstance().getPlugins();
    addPlugins(list, true);
    addPlugins(list, false);
  }

  public Plugin getPlugin(int position) {
    PluginAdapter$Entry entry = (PluginAdapter$Entry) entries.get(position);
    if (entry != null && entry.getType() == PluginAdapter$EntryType.ITEM) {
      return ((PluginAdapter$Item) entry).getPlugin();
    }
    return null;
  }

  public PluginAdapter() {
    reload();
    EventDispatcher.register(eventHandler);
  }

  public void unregister() {
    EventDispatcher.unregister(eventHandler);
  }

  @Override
  public boolean areAllItemsEnabled() {
    return false;
  }

  @Override
  public int getCount() {
    return entries.size();
  }

  @Override
  public Object getItem(int position) {
    return entries.get(position);
  }

  @Override
  public long getItemId(int position) {
    return ((PluginAdapter$Entry) entries.get(position)).getItemId();
  }

  @Override
  public int getItemViewType(int position) {
    return ((PluginAdapter$Entry) entries.get(position)).getType().ordinal();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    PluginAdapter$Entry entry = (PluginAdapter$Entry) entries.get(position);
    View view = convertView;
    if (view == null) {
      view = createView(parent.getContext(), parent, entry.getType());
    }
    bindView(view, entry);

    return view;
  }

  @Override
  public int getViewTypeCount() {
    return PluginAdapter$EntryType.values().length;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return ((PluginAdapter$Entry) entries.get(position)).getType() == PluginAdapter$EntryType.ITEM;
  }
}
