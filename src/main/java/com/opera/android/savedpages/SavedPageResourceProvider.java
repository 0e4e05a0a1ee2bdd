package com.opera.android.savedpages;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.bookmarkhistory.IndicatorProviderResource;

import unnamed.BackEvent;
import unnamed.IndexedFlag;
import unnamed.NavigationRequest;
import unnamed.Tab;
import unnamed.ToggleState;

/**
 * The saved pages page of the bookmarks and history pager. A tap opens a saved page in the
 * current tab and closes the screen; a long press starts edit mode, where taps select and the
 * menu button removes the selection.
 */
public class SavedPageResourceProvider extends IndicatorProviderResource
        implements SavedPageManager.Listener, AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    private View container;
    private SavedPageAdapter adapter;

    public SavedPageResourceProvider(Context context) {
        super(context, R.layout.savedpage_page_view, R.string.savedpage, R.drawable.savedpage_default_icon);
    }

    @Override
    public View getContentView() {
        // Built once; the manager reports edit mode and selection changes to this page.
        if (container == null) {
            container = super.getContentView();
            ListView list = (ListView) container.findViewById(R.id.savedpage_list);
            adapter = new SavedPageAdapter(SavedPageManager.getInstance().getRootFolder().getSubEntries());
            list.setAdapter(adapter);
            list.setEmptyView(container.findViewById(R.id.savedpage_empty_view));
            list.setOnItemClickListener(this);
            list.setOnItemLongClickListener(this);
            SavedPageManager.getInstance().setListener(this);
        }
        return container;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SavedPageManager manager = SavedPageManager.getInstance();
        SavedPageEntry entry = (SavedPageEntry) adapter.getItem(position);
        if (manager.isEditMode()) {
            if (manager.isSelected(entry)) {
                manager.cancelSelected(entry);
            } else {
                manager.addToSelected(entry);
            }
        } else if (entry instanceof SavedPage
                && manager.openUrl((SavedPage) entry, NavigationRequest.Disposition.CURRENT_TAB)) {
            EventDispatcher.post(new BackEvent());
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        SavedPageManager manager = SavedPageManager.getInstance();
        if (!manager.isEditMode()) {
            manager.enableEditMode(true);
            manager.addToSelected((SavedPageEntry) adapter.getItem(position));
        }
        return true;
    }

    @Override
    public boolean handleKeyCode(int keyCode) {
        // Back in edit mode only leaves edit mode.
        if (SavedPageManager.getInstance().isEditMode() && keyCode == KeyEvent.KEYCODE_BACK) {
            SavedPageManager.getInstance().cancelAllSelected(false);
            return true;
        }
        return super.handleKeyCode(keyCode);
    }

    @Override
    public void onClick(View v) {
        SavedPageManager manager = SavedPageManager.getInstance();
        // In edit mode the menu button removes the selection and back toggles select-all, as on
        // the other pages.
        if (manager.isEditMode()) {
            if (v.getId() == R.id.context_menu_button) {
                manager.removeAllSelected();
                return;
            } else if (v.getId() == R.id.back) {
                if (manager.isAllSelected()) {
                    manager.cancelAllSelected(true);
                } else {
                    manager.addAllSelected();
                }
                return;
            }
        }
        super.onClick(v);
    }

    @Override
    protected View createContextMenuView() {
        return null;
    }

    @Override
    public void onDestroy() {
        SavedPageManager.getInstance().setListener(null);
    }

    @Override
    public void onEditModeChanged(boolean enabled) {
        EventDispatcher.post(new ToggleState(enabled, false));
    }

    @Override
    public void onSelectedStatusChanged() {
        SavedPageManager manager = SavedPageManager.getInstance();
        EventDispatcher.post(new IndexedFlag(manager.getSelectedSize(), manager.isAllSelected()));
    }

    @Override
    public void onHeaderStateChanged(boolean visible) {
    }

    @Override
    public void onTabLoadingState(Tab tab) {
    }
}
