/*
 * Full-screen plugin center page. It builds a titled container with a back button, fills it with a
 * ListView backed by a PluginAdapter, and opens a PluginDetailFragment when an item row is tapped.
 * The adapter and this fragment's handler both register with EventDispatcher in onCreateView and
 * unregister in onDestroyView, so each view lifetime pairs one registration with one removal. A
 * PluginUIExitOperation removes the fragment from its activity.
 */
package com.opera.android.plugin;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.FullscreenFragment;
import com.opera.android.ShowFragmentOperation;
import com.drarino.browser.R;

public class PluginCenterFragment extends FullscreenFragment implements View.OnClickListener {
  private PluginAdapter adapter;
  private final EventHandler eventHandler;

  public PluginCenterFragment() {
    this.eventHandler = new EventHandler(this);
  }

  private void popBackStack() {
    // Pops immediately, so the fragment is gone before onClick returns.
    getActivity().getSupportFragmentManager().popBackStackImmediate();
  }

  @Override
  public void onClick(View v) {
    if (v.getId() == R.id.back) {
      popBackStack();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fullscreen_fragment_container, container, false);
    view.findViewById(R.id.back).setOnClickListener(this);
    ViewGroup fragmentContainer = (ViewGroup) view.findViewById(R.id.container);
    ((TextView) view.findViewById(R.id.title)).setText(getResources().getString(R.string.plugin_center_title));
    // Inflated against container only for its layout params, then attached to the inner container
    // by hand.
    View contentView = inflater.inflate(R.layout.plugin_center_view, container, false);
    fragmentContainer.addView(contentView);
    ListView listView = (ListView) contentView.findViewById(R.id.plugin_list);
    // The empty view shows when the adapter has no entries, e.g. when every plugin is hidden.
    listView.setEmptyView(contentView.findViewById(R.id.plugin_list_empty_container));
    // The footer is added before setAdapter and marked not selectable, so taps on it produce no
    // item click.
    listView.addFooterView(inflater.inflate(R.layout.plugin_center_footer, listView, false), null, false);
    this.adapter = new PluginAdapter();
    listView.setAdapter(this.adapter);
    listView.setOnItemClickListener(new ListItemClickHandler(this.adapter));
    EventDispatcher.register(this.eventHandler);
    return view;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    this.adapter.unregister();
    EventDispatcher.unregister(this.eventHandler);
  }

  static class Unused {
  }

  static class EventHandler {
    final PluginCenterFragment fragment;

    EventHandler(PluginCenterFragment fragment) {
      this.fragment = fragment;
    }

    public void onExit(PluginUIExitOperation op) {
      // Removes only this fragment; the transaction is not added to the back stack.
      FragmentTransaction tx = fragment.getActivity().getSupportFragmentManager().beginTransaction();
      tx.remove(fragment);
      tx.commit();
    }
  }

  static class ListItemClickHandler implements AdapterView.OnItemClickListener {
    private final PluginAdapter adapter;

    ListItemClickHandler(PluginAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
      // Header and separator rows give null and are ignored.
      Plugin plugin = this.adapter.getPlugin(position);
      if (plugin != null) {
        PluginDetailFragment fragment = new PluginDetailFragment();
        fragment.setPlugin(plugin);
        EventDispatcher.post(new ShowFragmentOperation(fragment, ShowFragmentOperation.Type.Add));
        if (plugin instanceof ApkPlugin) {
          // Only package-backed plugins post a detail statistic, keyed by package name.
          EventDispatcher.post(PluginStatEvent.createItemEvent(((ApkPlugin) plugin).getPackageName(), PluginStatEvent.ItemAction.DETAIL));
        }
      }
    }
  }
}
