/*
 * Popup fragment that shows one favorite folder as a paged grid with an editable title.
 * newInstance stores the folder id under "entry_id", and onCreateView resolves it through the root
 * folder, reading saved state first and the arguments otherwise. onAttach and onDetach post the
 * opened and closed events and register or drop the bus subscriber. onResume builds two drag
 * controllers on the activity's drag layer, and onPause releases them. Every close path runs
 * through closeFolderPopup, which saves the title, hides the keyboard and asks for removal over
 * the bus, so the title typed so far is kept however the popup closes.
 */
package unnamed;

import com.opera.android.PopupFragmentOperation;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.support.v4.app.Fragment;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.PagableHorizontalScrollView;
import com.opera.android.custom_views.PageIndicatorView;
import com.opera.android.utilities.IMEController;
import com.tencent.mtt.R;

public class FavoriteFolderFragment extends Fragment implements

		TextView.OnEditorActionListener {
	/**
	 * Becomes null when a FavoriteEvent reports this folder removed; closeFolderPopup and
	 * onSaveInstanceState check for that case.
	 */
	private FavoriteFolder favoriteFolder;
	private FolderEventSubscriber folderSubscriber;
	/**
	 * Drags started from the popup content area, where a drop of a draggable item closes the
	 * popup. It exists only between onResume and onPause.
	 */
	private PressEvent dragController;
	/**
	 * Drags inside the folder grid, forwarded to folderScroller for reordering and page flips; it
	 * has the same onResume-to-onPause lifetime.
	 */
	private PressEvent popupDragController;

	private GridHoverScroller folderScroller;
	private FavoritesGridView folderGrid;
	/**
	 * Kept so a setEditable call made before onCreateView still reaches the grid once it is built.
	 */
	private boolean folderEditable;
	/**
	 * When false, closing uses an instant zero-scale exit instead of the default animation;
	 * FlagEvent sets it.
	 */
	private boolean animateOpen = true;

	class FolderEventSubscriber {

		@Subscribe
		public void onFlag(FlagEvent event) {
			// Set before closing so that onCreateAnimator already sees the new value when the exit
			// runs.
			animateOpen = event.flag;
			closeFolderPopup();
		}

		@Subscribe
		public void onFavoriteRemoved(FavoriteEvent event) {
			// Identity comparison, so only this exact folder object triggers the close.
			if (event.favorite == favoriteFolder) {
				favoriteFolder = null;
				closeFolderPopup();
			}
		}

		@Subscribe
		public void onGridEditMode(FlagHolder3 holder) {
			setEditable(holder.flag);
		}

	}

	public static FavoriteFolderFragment newInstance(long entryId) {
		FavoriteFolderFragment popupFragment = new FavoriteFolderFragment();
		Bundle arguments = new Bundle();
		arguments.putLong("entry_id", entryId);
		popupFragment.setArguments(arguments);
		return popupFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.favorite_folder_fragment,
				container, false);
		// Saved state wins because onSaveInstanceState writes the same key. The id must resolve to
		// a FavoriteFolder, or the cast throws.
		Bundle arguments = savedInstanceState == null ? getArguments()
				: savedInstanceState;
		favoriteFolder = (FavoriteFolder) FavoriteManager.getInstance()
				.getRootFolder().findChildById(arguments.getLong("entry_id"));

		FolderAdapter adapter = new FolderAdapter(getActivity(), favoriteFolder);
		folderGrid = (FavoritesGridView) view.findViewById(R.id.folder_grid);
		folderGrid.setGridAdapter(adapter);
		folderGrid.setEditMode(folderEditable);

		EditText folderName = (EditText) view.findViewById(R.id.folder_name);
		folderName.setText(favoriteFolder.getTitle());
		// Locked folders keep their title: the field is shown but cannot be edited.
		folderName.setEnabled(!favoriteFolder.isLocked());
		folderName.setOnEditorActionListener(this);

        ObservableHorizontalScrollView scrollView = (ObservableHorizontalScrollView) view.findViewById(R.id.scroll_view);
		folderScroller = new GridHoverScroller(folderGrid, scrollView);
        final PageIndicatorView indicatorView = (PageIndicatorView) view.findViewById(R.id.folder_page_indicator);
        indicatorView.setPageSource((PagableHorizontalScrollView) scrollView);
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels pending hover callbacks and detaches the adapter before the grid view is
		// dropped.
		folderScroller.reset();
		folderGrid.setGridAdapter((FolderAdapter) null);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		EventDispatcher.post(new FolderPopupOpenedEvent());
		folderSubscriber = new FolderEventSubscriber();
		EventDispatcher.register(folderSubscriber);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		EventDispatcher.post(new FolderPopupClosedEvent());
		EventDispatcher.unregister(folderSubscriber);
		folderSubscriber = null;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Column width is the thumbnail size plus both margins, for example thumbnail 120 with
		// margins 10 and 10 gives 140. It runs here because folderGrid exists only after
		// onCreateView.
		int marginLeft = getResources().getDimensionPixelSize(R.dimen.drarino_grid_margin_left);
		int marginRight = getResources().getDimensionPixelSize(R.dimen.drarino_grid_margin_right);
		folderGrid.setColumnWidth(FavoriteManager.getInstance().getThumbnailSize() + marginLeft + marginRight);
	}

	@Override
	public void onResume() {
		super.onResume();
		View dragSource = getView().findViewById(R.id.popup_content);
		DragLayer dragTarget = (DragLayer) getActivity()
				.findViewById(R.id.drag_area);
		dragController = PressEvent.create(dragSource, dragTarget);
		folderGrid.setItemListener(new FavoritesGridView.ItemListener() {
			@Override
			public void onItemClick(View v, BaseGridItem item) {
				item.activate();
			}

			@Override
			public void onItemLongClick(View v, BaseGridItem item) {
				// Long-click and drag both start through the content-area controller, not through
				// popupDragController.
				folderGrid.onItemPressed(v, item, dragController);
			}

			@Override
			public void onItemDrag(View v, BaseGridItem item) {
				folderGrid.onItemPressed(v, item, dragController);
			}
		});

		dragController.setDragListener(new PressEvent.DragListener() {

			@Override
			public void onDragDrop(PressEvent dragController, Object item,
					View dragSource) {
				// Only draggable items close the popup on drop; the other five callbacks of this
				// controller do nothing.
				if (((BaseGridItem) item).isDraggable()) {
					closeFolderPopup();
				}
			}

			@Override
			public void onDragEnd(PressEvent dragController, Object item, View dragSource) {
			}

			@Override
			public void onDragStart(PressEvent dragController, Object item,
					View dragSource, float touchX, float touchY) {
			}

			@Override
			public void onDragMove(PressEvent dragController, Object item,
					View dragSource, float touchX, float touchY) {
			}

			@Override
			public void onDragFinish(PressEvent dragController, Object item, View dragSource) {
			}

			@Override
			public void onDragCancel(PressEvent dragController, Object item,
					View dragSource, float touchX, float touchY) {
			}
		});

		// All six callbacks of this controller are passed unchanged to folderScroller, which moves
		// the item within the grid and flips pages.
		popupDragController = PressEvent.create(folderGrid, dragTarget);
		popupDragController.setDragListener(new PressEvent.DragListener() {

			@Override
			public void onDragStart(PressEvent dragController, Object item,
					View dragSource, float touchX, float touchY) {
				folderScroller.onDragStart(dragController, item, dragSource,
						touchX, touchY);
			}

			@Override
			public void onDragEnd(PressEvent dragController, Object item,
					View dragSource) {
				folderScroller.onDragEnd(dragController, item, dragSource);
			}

			@Override
			public void onDragDrop(PressEvent dragController, Object item,
					View dragSource) {
				folderScroller.onDragDrop(dragController, item, dragSource);
			}

			@Override
			public void onDragMove(PressEvent dragController, Object item,
					View dragSource, float touchX, float touchY) {
				folderScroller.onDragMove(dragController, item, dragSource,
						touchX, touchY);
			}

			@Override
			public void onDragCancel(PressEvent dragController, Object item,
					View dragSource, float touchX, float touchY) {
				folderScroller.onDragCancel(dragController, item, dragSource,
						touchX, touchY);
			}

			@Override
			public void onDragFinish(PressEvent dragController, Object item,
					View dragSource) {
				folderScroller.onDragFinish(dragController, item, dragSource);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		View dragSource = getView().findViewById(R.id.popup_content);
		folderGrid.setItemListener((FavoritesGridView.ItemListener) null);
		// Each controller is released with the same view it was created with in onResume.
		dragController.release(dragSource);
		dragController = null;
		popupDragController.release(folderGrid);
		popupDragController = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (favoriteFolder != null) {
			savedInstanceState.putLong("entry_id", favoriteFolder.getId());
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Any editor action commits the title and closes. Returning true consumes the action, and
		// closeFolderPopup writes the same text again.
		favoriteFolder.setTitle(v.getText().toString());
		IMEController.hideKeyboard(v);
		closeFolderPopup();
		return true;
	}

	private void closeFolderPopup() {
		// Skips the work while removal is already under way, so that several close triggers in a
		// row post only one close request.
		if (isRemoving()) {
			return;
		}
		if (getView() != null) {
			EditText folderNameField = (EditText) getView().findViewById(
					R.id.folder_name);
			if (favoriteFolder != null) {
				favoriteFolder.setTitle(folderNameField.getText().toString());
			}
			IMEController.hideKeyboard(folderNameField);
		}
		// Closing is requested over the bus under the "favorite_folder_popup" tag rather than by
		// removing the fragment here.
		EventDispatcher.post(new PopupFragmentOperation(
				"favorite_folder_popup", true));
	}

	@Override
	public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
		// On exit with animateOpen false, a zero-duration animator sets both scales to 0 so the
		// popup disappears at once; every other case uses the default animator.
		if (!enter && !animateOpen) {
			AnimatorSet animator = new AnimatorSet();
			ObjectAnimator anim1 = ObjectAnimator.ofFloat(getView(),
					View.SCALE_X, new float[] { 0, 0 });
			ObjectAnimator anim2 = ObjectAnimator.ofFloat(getView(),
					View.SCALE_Y, new float[] { 0, 0 });
			animator.setDuration(0);
			animator.playTogether(anim1, anim2);
			return animator;
		}
		return super.onCreateAnimator(transit, enter, nextAnim);
	}

	/**
	 * Stores the flag first and applies it only if the grid already exists; onCreateView applies
	 * the stored value later.
	 */
	public void setEditable(boolean editable) {
		folderEditable = editable;
		if (folderGrid != null) {
			folderGrid.setEditMode(folderEditable);
		}
	}

}
