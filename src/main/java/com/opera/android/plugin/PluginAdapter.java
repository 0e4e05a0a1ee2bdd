/*
 * Builds a flat list for a ListView from PluginManager's plugins: visible installed plugins first,
 * then visible uninstalled ones, each group headed by a section entry and split by separators.
 * reload rebuilds the list. A PluginChangedEvent from EventDispatcher triggers a reload and
 * notifies the view, so the adapter must be unregistered when the list goes away. Only item rows
 * are enabled, and getPlugin maps a position back to its plugin.
 */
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
  /**
   * Holds Section, Separator and Item entries in display order; the list is raw, so each read
   * casts to Entry.
   */
  private final List entries = new ArrayList();
  private final EventHandler eventHandler = new EventHandler(this);

  /**
   * Sections and separators come from layouts; items use a PluginItemView built in code.
   */
  private View createView(Context context, ViewGroup parent, EntryType type) {
    View view;
    if (type == EntryType.SECTION) {
      LayoutInflater inflater = LayoutInflater.from(context);
      view = inflater.inflate(R.layout.plugin_section_view, parent, false);
    } else if (type == EntryType.SEPARATOR) {
      LayoutInflater inflater = LayoutInflater.from(context);
      view = inflater.inflate(R.layout.plugin_separator_view, parent, false);
    } else {
      assert type == EntryType.ITEM;
      view = new PluginItemView(context);
    }

    return view;
  }

  /**
   * Assumes the view was made for the same entry type, which holds because getItemViewType makes
   * the ListView recycle views only within a type.
   */
  private void bindView(View view, Entry entry) {
    if (entry.getType() == EntryType.SECTION) {
      Header separator = (Header) view;
      switch (((Section) entry).type) {
        case INSTALLED:
          separator.setText(R.string.plugin_installed_section_header);
          break;
        case UNINSTALLED:
          separator.setText(R.string.plugin_uninstalled_section_header);
          break;
        default:
          break;
      }
    } else if (entry.getType() == EntryType.ITEM) {
      Item entryItem = (Item) entry;
      PluginItemView itemView = (PluginItemView) view;
      itemView.setCaption(entryItem.getTitle());
      itemView.setStatus(entryItem.getStatus());
      itemView.setIcon(entryItem.getIcon());
    }
  }

  /**
   * For installed=true and plugins A (installed), B (not installed) and C (installed), this
   * appends Section(INSTALLED), Item A, Separator, Item C; a group with no match adds nothing, not
   * even a header.
   */
  private void addPlugins(List list, boolean installed) {
    boolean added = false;

    for (Object obj : list) {
      Plugin plugin = (Plugin) obj;
      if (!plugin.isHidden() && plugin.isInstalled() == installed) {
        // the first matching plugin gets a section header, the rest get separators
        if (added) {
          entries.add(new Separator());
        } else {
          entries.add(new Section(
              installed ? Section.Type.INSTALLED : Section.Type.UNINSTALLED));
          added = true;
        }

        entries.add(new Item(plugin));
      }
    }
  }

  final void reload() {
    // Clears first so that repeated reloads do not stack entries.
    entries.clear();

    List list = PluginManager.getInstance().getPlugins();
    addPlugins(list, true);
    addPlugins(list, false);
  }

  /**
   * Section and separator positions give null, so callers must check; a position past the end
   * throws from the list lookup.
   */
  public Plugin getPlugin(int position) {
    Entry entry = (Entry) entries.get(position);
    if (entry != null && entry.getType() == EntryType.ITEM) {
      return ((Item) entry).getPlugin();
    }
    return null;
  }

  /**
   * Registers for plugin change events; pair with unregister when the list is discarded.
   */
  public PluginAdapter() {
    reload();
    EventDispatcher.register(eventHandler);
  }

  public void unregister() {
    EventDispatcher.unregister(eventHandler);
  }

  @Override
  public boolean areAllItemsEnabled() {
    // Returns false because section and separator rows are disabled; isEnabled decides row by row.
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
    // Every non-item row shares Long.MIN_VALUE and item ids come from hash codes, so ids are not
    // unique, which fits hasStableIds returning false.
    return ((Entry) entries.get(position)).getItemId();
  }

  @Override
  public int getItemViewType(int position) {
    // The enum ordinal, 0 to 2, which stays below getViewTypeCount as the ListView requires.
    return ((Entry) entries.get(position)).getType().ordinal();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Entry entry = (Entry) entries.get(position);
    View view = convertView;
    if (view == null) {
      view = createView(parent.getContext(), parent, entry.getType());
    }
    bindView(view, entry);

    return view;
  }

  @Override
  public int getViewTypeCount() {
    return EntryType.values().length;
  }

  @Override
  public boolean hasStableIds() {
    return false;
  }

  @Override
  public boolean isEnabled(int position) {
    return ((Entry) entries.get(position)).getType() == EntryType.ITEM;
  }

  interface Entry {

    long getItemId();

    EntryType getType();
  }

  enum EntryType {
    SECTION, SEPARATOR, ITEM
  }

  static class EventHandler {
    final PluginAdapter adapter;

    EventHandler(PluginAdapter adapter) {
      this.adapter = adapter;
    }

    /**
     * Any change rebuilds the whole list, not just the plugin carried by the event.
     */
    public void onPluginChanged(PluginChangedEvent event) {
      adapter.reload();
      adapter.notifyDataSetChanged();
    }
  }

  static class Item implements Entry {
    private final Plugin plugin;

    public Item(Plugin plugin) {
      this.plugin = plugin;
    }

    @Override
    public long getItemId() {
      // Derived from the plugin id's hash, so two ids with equal hashes share an item id.
      return (long) this.plugin.getId().hashCode();
    }

    @Override
    public EntryType getType() {
      return EntryType.ITEM;
    }

    String getTitle() {
      return this.plugin.getTitle();
    }

    String getStatus() {
      return this.plugin.getStatus();
    }

    Object getIcon() {
      // Always asks for icon type 1.
      return this.plugin.getIcon(1);
    }

    Plugin getPlugin() {
      return this.plugin;
    }
  }

  static class Section implements Entry {
    final Section.Type type;

    Section(Section.Type type) {
      this.type = type;
    }

    @Override
    public long getItemId() {
      return Long.MIN_VALUE;
    }

    @Override
    public EntryType getType() {
      return EntryType.SECTION;
    }

    enum Type {
      INSTALLED, UNINSTALLED
    }
  }

  static class Separator implements Entry {
    @Override
    public long getItemId() {
      return Long.MIN_VALUE;
    }

    @Override
    public EntryType getType() {
      return EntryType.SEPARATOR;
    }
  }
}
