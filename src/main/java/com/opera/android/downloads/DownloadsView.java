package com.opera.android.downloads;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.drarino.browser.R;

/**
 * Downloads view class, for showing progress of downloads and allowing the user
 * to open, share, or delete downloads.
 */
public class DownloadsView extends FrameLayout {

	private DownloadsAdapter adapter;
	ListView listView;
	
	/** The currently selected item */
	private DownloadItemView selectedItem;

	/** Constructor */
	public DownloadsView(Context context) {
		super(context);
	}

	/** Constructor */
	public DownloadsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Constructor */
	public DownloadsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/** Animation time */
	private final int animDuration = getContext().getResources().getInteger(R.integer.list_item_visibility_anim_duration);
	
	/**
	 * Utility function for doing the animations for adding/removing the action
	 * container for a download; animations only run on Android 3.0 devices and above
	 * @param item the item we want to animate
	 * @param makeVisible TRUE to show the action buttons, FALSE to hide them
	 */
	private void animateActionContainer(DownloadItemView item, boolean makeVisible) {
		// Below API 11 there is no animation. The list is rebound from the adapter, which holds
		// the selection set in setSelectedItem.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			// Update the adapter data
			adapter.notifyDataSetChanged();
		} else {
			// Animate only when the visibility differs from the request, so repeated calls don't
			// restart the animation.
			if (makeVisible != (item.getActionContainer().getVisibility() == View.VISIBLE)) {
				// Animate the change from one to the other
				Animation anim = new ActionContainerAnimation(listView, item, item.getActionContainer(), animDuration);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				item.getActionContainer().startAnimation(anim);
			}
		}
	}
	
	/**
	 * Mutator for the selected item field, which will animate the changes to
	 * the view from hidden to shown state.
	 * @param item the item to select/deselect; NULL is permitted, and will
	 * remove selection from any currently selected item
	 */
	final void setSelectedItem(DownloadItemView item) {
		// If we have changed the item
		if (selectedItem != null && selectedItem != item) {
			// Collapse the previously selected item before handling the new one.
			animateActionContainer(selectedItem, false);
		}
		
		// If the item is not null, we've clicked or selected an item
		if (item != null) {		
			// Tapping the already expanded item collapses it and clears the selection.
			boolean selected = item.getActionContainer().getVisibility()
					== View.VISIBLE;
			if (!selected) {
				adapter.setSelectedDownload(item.getDownload());
				selectedItem = item;
			} else {
				adapter.setSelectedDownload(null);
				selectedItem = null;
			}

			// Must follow the adapter update, because the pre-API 11 path rebinds from the
			// adapter's selection.
			animateActionContainer(item, !selected);
		}
	}

	public DownloadsAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void onFinishInflate() {
		// Get the list view
		listView = (ListView) findViewById(R.id.downloads_list_view);

		// Find the empty view
		View emptyView = findViewById(R.id.downloads_empty_container);
		listView.setEmptyView(emptyView);

		LayoutInflater inflater = LayoutInflater.from(getContext());
		View header = inflater
				.inflate(R.layout.downloads_view_header, listView, false);
		View footer = inflater
				.inflate(R.layout.downloads_view_footer, listView, false);

		// Header and footer are added before setAdapter and are not selectable. Click positions
		// therefore include the header.
		listView.addHeaderView(header, null, false);
		listView.addFooterView(footer, null, false);

		// Create the custom adapter
		adapter = new DownloadsAdapter();

		// Set the adapter to the list view
		listView.setAdapter(adapter);

		// Setup the item click listener for the list
		listView.setOnItemClickListener(new DownloadsItemClickListener(this));
	}
}
