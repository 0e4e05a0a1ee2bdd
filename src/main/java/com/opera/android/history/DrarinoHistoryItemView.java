/*
 * Shows one history entry as a row with a thumbnail, title, URL and a selection marker on the
 * right, and handles taps on it. Outside edit mode a tap pops the back stack and opens the entry
 * in the current tab. A long press enters edit mode, posts ToggleState and toggles the check. In
 * edit mode a tap toggles the check. Check changes made through toggleChecked refresh the marker
 * and post SelectionChangedEvent, which the section header listens for. bind uses the views found
 * in onFinishInflate, so it must come after inflation.
 */
package com.opera.android.history;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.R;
import com.opera.android.nightmode.NightModeFrameLayout;
import com.opera.android.utilities.SystemUtil;

import unnamed.IconCache;
import unnamed.SelectionChangedEvent;
import unnamed.ToggleState;
import unnamed.UrlHistory;
import unnamed.UrlHistoryItem;
import unnamed.UrlOpener;
import unnamed.VisibilityEvent;

public class DrarinoHistoryItemView extends NightModeFrameLayout implements View.OnClickListener, View.OnLongClickListener {
	private ImageView leftImage, rightImage;
	private TextView titleView, urlView;
	private UrlHistoryItem item;
	private boolean editMode, checked;

	/**
	 * Holds an item's id and its edit and checked flags for rows the section has not yet inflated,
	 * so their state is kept until the row is built.
	 */
	public static class ItemState {
		final int id;
		boolean inEditMode;
		boolean isChecked;

		public ItemState(int id) {
			this.id = id;
		}

		@Override
		public String toString() {
			return "id = " + id + ", inEditMode = " + inEditMode + ", isChecked = " + isChecked;
		}
	}

	public DrarinoHistoryItemView(Context context) {
		super(context);
	}

	public DrarinoHistoryItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DrarinoHistoryItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();
		leftImage = (ImageView) findViewById(R.id.history_item_left_image);
		titleView = (TextView) findViewById(R.id.history_item_title);
		urlView = (TextView) findViewById(R.id.history_item_url);
		rightImage = (ImageView) findViewById(R.id.history_item_right_image);

		rightImage.setOnClickListener(this);

		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	public void bind(UrlHistoryItem item) {
		this.item = item;
		titleView.setText(this.item.title);
		urlView.setText(this.item.url);

		loadThumbnail();
		updateViews();
	}

	public int getItemId() {
		return item.id;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.history_item_right_image:
			break;
		}

		// The row and its right image share this handler, so a tap on either one toggles the check
		// in edit mode.
		if (editMode) {
			toggleChecked();
		} else {
			SystemUtil.getActivity().getSupportFragmentManager().popBackStackImmediate();
			UrlOpener.openInCurrentTab(item);
		}
	}

	/**
	 * Calls toggleChecked only when the state really changes, so no SelectionChangedEvent is
	 * posted when it already matches.
	 */
	void setChecked(boolean checked) {
		if (checked != this.checked) {
			toggleChecked();
		}
	}

	boolean isChecked() {
		return checked;
	}

	private void toggleChecked() {
		checked = !checked;
		updateViews();
		EventDispatcher.post(new SelectionChangedEvent());
	}

	@Override
	public boolean onLongClick(View v) {
		// The first long press enters edit mode and broadcasts ToggleState(true, false), which
		// section views act on because animate is false. The press then toggles this row; since
		// checked starts false and exitEditMode clears it, that first press checks the row.
		if (!editMode) {
			enterEditMode();
			EventDispatcher.post(new ToggleState(true, false));
		}
		toggleChecked();
		return true;
	}

	private void enterEditMode() {
		if (editMode)
			return;
		editMode = true;
		updateViews();
	}

	private void exitEditMode() {
		if (!editMode)
			return;
		// Leaving edit mode clears the check directly, without posting a SelectionChangedEvent.
		checked = false;
		editMode = false;
		updateViews();
	}

	void setEditMode(boolean edit) {
		if (edit)
			enterEditMode();
		else
			exitEditMode();
	}

	/**
	 * Detaches itself only from a LinearLayout parent, marks the entry deleted in UrlHistory, and
	 * posts a VisibilityEvent with the current edit mode so that section headers refresh.
	 */
	void remove() {
		ViewParent parent = getParent();
		if (parent instanceof LinearLayout) {
			((LinearLayout) parent).removeView(this);
		}
		UrlHistory.getInstance().markDeleted(item.id);
		EventDispatcher.post(new VisibilityEvent(editMode));
	}

	void deleteItem() {
		UrlOpener.openInBackgroundTab(item);
	}

	/**
	 * When the cache has no bitmap for this id, the previous image stays in place.
	 */
	private void loadThumbnail() {
		IconCache iconCache = IconCache.getInstance();
		Bitmap bitmap = iconCache.getBitmapById(item.id);
		if (bitmap != null) {
			leftImage.setImageBitmap(bitmap);
		}
	}

	/**
	 * INVISIBLE rather than GONE keeps the marker's space, so the row layout does not shift when
	 * edit mode changes.
	 */
	private void updateViews() {
		rightImage.setSelected(checked);
		rightImage.setVisibility(editMode ? View.VISIBLE : View.INVISIBLE);
	}

}
