/*
 * Popup fragment that shows one favorites folder as an editable title above a grid of its
 * children. The folder is found by the id stored under "entry_id", taken from saved state when
 * present and otherwise from the arguments. The adapter, grid and GridDragHandler are built in
 * onCreateView and released in onDestroyView. Two drag controllers exist only from onResume to
 * onPause: one over the popup content that dismisses the popup when a drag of a selectable
 * favorite pauses, and one over the grid that feeds the GridDragHandler. Attach and detach post
 * folder-open and folder-close events.
 */
package com.opera.android.favorites;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.TextView;

import com.dragdrop.core.DragArea;
import com.dragdrop.core.DragController;
import com.opera.android.EventDispatcher;
import com.opera.android.PopupFragmentOperation;
import com.opera.android.custom_views.ObservableScrollView;
import com.opera.android.utilities.IMEController;
import com.drarino.browser.R;

public class FolderPopupFragment extends Fragment
	implements android.widget.TextView.OnEditorActionListener
{
	private DragController dragController;
	GridDragHandler dragHandler;
	FavoriteContainer container;
	/**
	 * When false, the exit transition becomes a zero-length animation; the folder-close operation
	 * sets it.
	 */
	boolean animated;
	FavoriteGridView grid;
	private boolean manageMode;
	DragController parentController;
	private FolderPopupFragment$Subscriber subscriber;

	public FolderPopupFragment()
	{
		animated = true;
	}

	public static FolderPopupFragment newInstance(long l)
	{
		FolderPopupFragment folderpopupfragment = new FolderPopupFragment();
		Bundle bundle = new Bundle();
		bundle.putLong("entry_id", l);
		folderpopupfragment.setArguments(bundle);
		return folderpopupfragment;
	}

	final void dismissPopup()
	{
		// Nothing happens once the fragment is already being removed.
		if (!isRemoving())
		{
			if (getView() != null)
			{
				EditText edittext = (EditText)getView().findViewById(R.id.folder_name);
				// The title is saved only while the container exists; the subscriber sets it to
				// null when the folder is removed.
				if (container != null)
					container.setTitle(edittext.getText().toString());
				IMEController.hideKeyboard(edittext);
			}
			EventDispatcher.post(new PopupFragmentOperation("favorite_folder_popup", true));
		}
	}

	public void onActivityCreated(Bundle bundle)
	{
		super.onActivityCreated(bundle);
		int leftMargin = getResources().getDimensionPixelSize(R.dimen.drarino_grid_margin_left);
		int rightMargin = getResources().getDimensionPixelSize(R.dimen.drarino_grid_margin_right);
		// Uses the same column width formula as the main grid.
		grid.setColumnWidth(leftMargin + FavoriteManager.getInstance().getThumbSize() + rightMargin);
	}

	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		EventDispatcher.post(new FavoriteFolderOpenEvent());
		subscriber = new FolderPopupFragment$Subscriber(this);
		EventDispatcher.register(subscriber);
	}

	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim)
	{
		Object animation;
		if (!enter && !animated)
		{
			// A zero scale with zero duration makes the view disappear at once.
			animation = new ScaleAnimation(0.0F, 0.0F, 0.0F, 0.0F);
			((Animation) (animation)).setDuration(0L);
		} else
		{
			animation = super.onCreateAnimation(transit, enter, nextAnim);
		}
		return ((Animation) (animation));
	}

	public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
	{
		View view = layoutinflater.inflate(R.layout.favorite_folder_fragment, viewgroup, false);
		if (bundle == null)
			bundle = getArguments();
		// The favorite found must be a container, or the cast fails.
		container = (FavoriteContainer)FavoriteManager.getInstance().getRoot().findFavoriteById(bundle.getLong("entry_id"));
		FavoritesAdapter favoritesadapter = new FavoritesAdapter(getActivity(), container);
		grid = (FavoriteGridView)view.findViewById(R.id.folder_grid);
		grid.setAdapter(favoritesadapter);
		// Applies any manage mode set before the view existed.
		grid.setManageMode(manageMode);
		EditText edittext = (EditText)view.findViewById(R.id.folder_name);
		edittext.setText(container.getTitle());
		// The title can be edited only for openable containers.
		edittext.setEnabled(container.isOpenable());
		edittext.setOnEditorActionListener(this);
		ObservableScrollView observablescrollview = (ObservableScrollView)view.findViewById(R.id.scroll_view);
		dragHandler = new GridDragHandler(grid, observablescrollview);
		return view;
	}

	public void onDestroyView()
	{
		super.onDestroyView();
		// Stops pending hover callbacks and removes the scroll listener before the adapter is
		// dropped.
		dragHandler.release();
		grid.setAdapter(null);
	}

	public void onDetach()
	{
		super.onDetach();
		EventDispatcher.post(new FavoriteFolderCloseEvent());
		// Pairs with the registration in onAttach.
		EventDispatcher.unregister(subscriber);
		subscriber = null;
	}

	public boolean onEditorAction(TextView textview, int i, KeyEvent keyevent)
	{
		container.setTitle(textview.getText().toString());
		IMEController.hideKeyboard(textview);
		// Any editor action saves the title, and returning true marks it as handled.
		return true;
	}

	public void onPause()
	{
		super.onPause();
		View view = getView().findViewById(R.id.popup_content);
		grid.setGridListener(null);
		// Both controllers are detached and cleared, so each resume creates fresh ones.
		parentController.detach(view);
		parentController = null;
		dragController.detach(grid);
		dragController = null;
	}

	public void onResume()
	{
		super.onResume();
		View view = getView().findViewById(R.id.popup_content);
		DragArea dragArea = (DragArea)getActivity().findViewById(R.id.drag_area);
		// Both controllers share the activity's drag area; this one covers the whole popup
		// content, and the other covers only the grid.
		parentController = DragController.create(view, dragArea);
		grid.setGridListener(new FolderPopupFragment$1(this));
		parentController.setDragListener(new FolderPopupFragment$2(this));
		dragController = DragController.create(grid, dragArea);
		dragController.setDragListener(new FolderPopupFragment$3(this));
	}

	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		if (container != null)
			bundle.putLong("entry_id", container.getId());
	}

	public void setManageMode(boolean flag)
	{
		// Stored so that onCreateView can apply it when the grid does not exist yet.
		manageMode = flag;
		if (grid != null)
			grid.setManageMode(manageMode);
	}
}
