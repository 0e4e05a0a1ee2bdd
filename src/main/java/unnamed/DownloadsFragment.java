/*
 * Hosts the downloads page: a toolbar with back, menu, select-all and delete buttons above a
 * DownloadsContent created in onCreateView. Edit mode is switched by EditModeEvent from the
 * dispatcher; setEditMode shows the selection label and select-all, hides the menu, and relabels
 * delete as delete or clear. Selection and item-count events refresh the count label, the
 * select-all state and the delete button's visibility. On attach it registers with the
 * ButtonPressHost (set through setButtonHost beforehand), notifies the activity as DownloadsHost
 * and registers its listener; detach undoes these. Back exits edit mode first, then closes the
 * menu, then pops the fragment.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.CheckBox;
import com.opera.android.downloads.DownloadsFragmentContent;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

/**
 * The Class DownloadsFragment.
 */
public class DownloadsFragment extends BaseFragment
        implements View.OnClickListener, ButtonPressHost.ButtonPressListener {

    /**
     * Create new DownloadsFragment.
     */
    public static DownloadsFragment newInstance() {
        // setButtonHost must be called before the fragment attaches, because onAttach uses
        // buttonHost directly.
        return new DownloadsFragment();
    }

    /**
     * Sets the host that delivers back and menu button presses.
     *
     * @param buttonHost the button host
     */
    public void setButtonHost(ButtonPressHost buttonHost) {
        this.buttonHost = buttonHost;
    }

    /** The root view. */
    private View mRootView;

    /** The container. */
    private ViewGroup mContainer;

    /** The content. */
    private DownloadsContent mContent;

    /** The edit mode. */
    private boolean mEditMode;

    /** The selected num label. */
    private TextView mSelectedLabel;

    /** The button press host. */
    private ButtonPressHost buttonHost;

    /** The more menu. */
    private MenuPopup mMoreMenu;

    /** The selected count. */
    private int mSelectedCount;

    /**
     * Receives selection, edit mode and item count events.
     */
    class FragmentEventListener {

        /**
         * Private so that mEventListener holds the only instance, registered between attach and
         * detach.
         */
        private FragmentEventListener() {
        }

        /**
         * On selection changed.
         *
         * @param e the e
         */
        @Subscribe
        public void onSelectionChanged(FlagHolder2 e) {
            // The count is re-read from the content on every event. Select-all shows as selected
            // only when count is positive and equals the item count: 3 of 3 gives the cancel
            // label, and 0 of 0 does not.
            mSelectedCount = mContent.getSelectedCount();
            updateSelectionLabel();
            TextView selectAll = (TextView) mRootView
                    .findViewById(R.id.select_all_button);
            boolean selected = (mSelectedCount > 0)
                    && (mSelectedCount == mContent.getItemCount());
            selectAll.setSelected(selected);
            selectAll.setText(selected ? R.string.cancel_select_all
                    : R.string.select_all);
        }

        /**
         * On edit mode changed.
         *
         * @param e the e
         */
        @Subscribe
        public void onEditModeChanged(EditModeEvent e) {
            // Edit mode follows the event, so the content decides when it starts and ends.
            setEditMode(e.editMode);
        }

        /**
         * On items changed.
         *
         * @param e the e
         */
        @Subscribe
        public void onItemsChanged(ItemCountChangedEvent e) {
            // Delete stays visible in edit mode even with no items; outside edit mode it is shown
            // only when there is something to clear.
            mRootView.findViewById(R.id.delete_button).setVisibility(
                    mEditMode || mContent.hasItems() ? View.VISIBLE : View.GONE);
        }

    }

    /** The event listener. */
    private final FragmentEventListener mEventListener =
            new FragmentEventListener();

    /**
     * Sets the edits the mode.
     *
     * @param editMode the new edits the mode
     */
    private void setEditMode(boolean editMode) {
        // Repeated events with the same value return here, so the selection count and label are
        // not reset again.
        if (mEditMode == editMode) {
            return;
        }

        mSelectedLabel.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mRootView.findViewById(R.id.menu_button)
                .setVisibility(editMode ? View.GONE : View.VISIBLE);
        mRootView.findViewById(R.id.select_all_button).setVisibility(
                editMode ? View.VISIBLE : View.GONE);
        mRootView.findViewById(R.id.delete_button).setVisibility(
                editMode || mContent.hasItems() ? View.VISIBLE : View.GONE);

        if (editMode) {
            // Entering edit mode starts from zero selected and shows that count at once.
            mSelectedCount = 0;
            mSelectedLabel.setText(getString(
                    R.string.download_selected_num, 0));
            TextView button = (TextView) mRootView.findViewById(R.id.delete_button);
            // The label matches onClick, which calls deleteSelected in edit mode and opens the
            // clear dialog otherwise.
            button.setText(R.string.delete);
        } else {
            TextView button = (TextView) mRootView.findViewById(R.id.delete_button);
            button.setText(R.string.clear);
        }

        // Stored last, because the comparison above must see the previous value.
        mEditMode = editMode;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.download_fragment_container, container, false);

        mSelectedLabel = (TextView) mRootView.findViewById(R.id.selected_num_label);
        mContainer = (ViewGroup) mRootView.findViewById(R.id.container);

        // A new content instance is made with each view; it is released in onDestroy.
        mContent = new DownloadsFragmentContent();

        mContainer.addView(mContent.getContentView());

        mRootView.findViewById(R.id.back_button).setOnClickListener(this);
        mRootView.findViewById(R.id.menu_button).setOnClickListener(this);
        mRootView.findViewById(R.id.select_all_button).setOnClickListener(this);
        mRootView.findViewById(R.id.delete_button).setOnClickListener(this);

        // On first creation mEditMode is false, so delete shows only when the content already has
        // items.
        mRootView.findViewById(R.id.delete_button).setVisibility(
                mEditMode || mContent.hasItems() ? View.VISIBLE : View.GONE);

        return mRootView;
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws if setButtonHost was never called.
        buttonHost.registerButtonPressReceiver(this);
        ((DownloadsHost) getActivity()).onDownloadsFragmentAttached(this);
        EventDispatcher.register(mEventListener);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onDetach()
     */
    @Override
    public void onDetach() {
        // Undoes each registration from onAttach so the button host and dispatcher keep no
        // reference to a detached fragment.
        super.onDetach();
        buttonHost.unregisterButtonPressReceiver(this);
        ((DownloadsHost) getActivity()).onDownloadsFragmentDetached();
        EventDispatcher.unregister(mEventListener);
    }

    /* (non-Javadoc)
     * @see android.app.Fragment#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the content after super.onDestroy; mContent must have been created by
        // onCreateView.
        mContent.release();
    }

    /* (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View v) {
        // Clicks reaching an inactive fragment are dropped so no popup, dialog or back-stack
        // change starts.
        if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }

        switch (v.getId()) {
            case R.id.back_button:
                handleBack();
                break;
            case R.id.menu_button:
                toggleMoreMenu();
                break;
            case R.id.select_all_button:
                // Toggles from the button's own selected state: if it was not selected, every item
                // is selected and the count becomes the item count. Example: 5 items, nothing
                // selected, gives 5 and the cancel label; pressing again gives 0. The count is set
                // here directly instead of waiting for a selection event.
                TextView selectAllButton = (TextView) mRootView
                        .findViewById(R.id.select_all_button);
                boolean selected = selectAllButton.isSelected();
                selectAllButton.setText(selected ? R.string.select_all
                        : R.string.cancel_select_all);
                mContent.selectAll(!selected);
                mSelectedCount = selected ? 0 : mContent.getItemCount();
                updateSelectionLabel();
                selectAllButton.setSelected(!selected);
                break;
            case R.id.delete_button:
                // In edit mode only the selected items are deleted; otherwise the clear dialog
                // decides what happens.
                if (mEditMode) {
                    mContent.deleteSelected();
                } else {
                    showClearDialog();
                }
                break;
            // Arrives from the popup menu's row, which has this fragment as its click listener.
            case R.id.more_settings:
                EventDispatcher.post(new ShowDownloadSettingsEvent());
                dismissMoreMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Toggle more menu.
     */
    private void toggleMoreMenu() {
        // The first press creates and adds the popup, anchored to the menu button's screen
        // rectangle; a second press dismisses it. onDismiss clears mMoreMenu so the next press
        // builds a new popup.
        if (mMoreMenu == null) {
            mMoreMenu = MenuPopup.create(getActivity(), R.layout.download_fragment_more_menu);
            mMoreMenu.setAnchorRect(AnchoredPopup.getScreenRect(mRootView.findViewById(R.id.menu_button)));
            mMoreMenu.setListener(new AnchoredPopup.PopupListener() {

                @Override
                public void onDismiss(AnchoredPopup popup) {
                    mMoreMenu = null;
                }

                @Override
                public void onClick2(AnchoredPopup popup) {
                }

            });

            // The popup is added to the fragment's root view, so that view must be a ViewGroup.
            mMoreMenu.findViewById(R.id.more_settings).setOnClickListener(this);
            ((ViewGroup) getView()).addView(mMoreMenu);
        } else {
            dismissMoreMenu();
        }
    }

    /**
     * Dismiss more menu.
     */
    private void dismissMoreMenu() {
        // The field is cleared here too, so the next toggle creates a fresh popup.
        if (mMoreMenu != null) {
            mMoreMenu.dismiss();
            mMoreMenu = null;
        }
    }

    /**
     * Update selection label.
     */
    private void updateSelectionLabel() {
        // Delete is enabled only when at least one item is selected, which also affects the button
        // after edit mode ends until handleBack re-enables it.
        mSelectedLabel.setText(getString(
                R.string.download_selected_num, mSelectedCount));
        mRootView.findViewById(R.id.delete_button)
                .setEnabled(mSelectedCount > 0);
    }

    // ButtonPressListener
    @Override
    public void onBackButtonPressed() {
        handleBack();
    }

    @Override
    public void onMenuButtonPressed() {
        // NO-OP
    }

    /**
     * Handle back.
     */
    public void handleBack() {
        // Back is handled in priority order: leave edit mode, else close the menu, else close the
        // page.
        if (mEditMode) {
            mContent.exitEditMode();
            // Re-enabled because a zero selection may have disabled it, and outside edit mode it
            // acts as clear.
            mRootView.findViewById(R.id.delete_button).setEnabled(true);
        } else if (mMoreMenu != null) {
            dismissMoreMenu();
        } else {
            closeFragment();
        }
    }

    /**
     * Show clear dialog.
     */
    private void showClearDialog() {
        final OperaMainActivity context = SystemUtil.getMainActivity();
        final OperaDialog dialog = new OperaDialog(context);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface di, int which) {
                boolean delete = (which == DialogInterface.BUTTON_POSITIVE);
                if (delete) {
                    // The checkbox is read from the dialog's custom view at click time, so its
                    // state at confirmation decides whether local files are deleted too.
                    boolean deleteLocal = ((CheckBox) dialog
                            .findViewById(R.id.delete_local_files))
                            .isChecked();
                    mContent.deleteTasks(deleteLocal);
                }
                // Both buttons dismiss the dialog; cancel deletes nothing.
                di.dismiss();
            }

        };
        dialog.setTitle(R.string.download_clear_confirm_dialog_title);
        dialog.setCustomView(View.inflate(context,
                R.layout.download_clear_confirm_dialog, null));
        dialog.setPositiveButton(R.string.ok_button, listener);
        dialog.setNegativeButton(R.string.cancel_button, listener);
        dialog.show();
    }

    /**
     * Close fragment.
     */
    private void closeFragment() {
        // Pops synchronously through the fragment's own manager, removing this page before the
        // call returns.
        getFragmentManager().popBackStackImmediate();
    }

    /**
     * The Interface DownloadsHost.
     */
    public interface DownloadsHost {

        /**
         * On downloads fragment attached.
         *
         * @param f the f
         */
        void onDownloadsFragmentAttached(DownloadsFragment f);

        /**
         * On downloads fragment detached.
         */
        void onDownloadsFragmentDetached();

    }

    /**
     * The Interface DownloadsContent.
     */
    public interface DownloadsContent {

        /**
         * Gets the content view.
         *
         * @return the content view
         */
        View getContentView();

        /**
         * Release.
         */
        void release();

        /**
         * Exit edit mode.
         */
        void exitEditMode();

        /**
         * Delete selected.
         */
        void deleteSelected();

        /**
         * Select all.
         *
         * @param select the select
         */
        void selectAll(boolean select);

        /**
         * Delete tasks.
         *
         * @param deleteFiles the delete files
         */
        void deleteTasks(boolean deleteFiles);

        /**
         * Gets the selected count.
         *
         * @return the selected count
         */
        int getSelectedCount();

        /**
         * Gets the item count.
         *
         * @return the item count
         */
        int getItemCount();

        /**
         * Checks for items.
         *
         * @return true, if successful
         */
        boolean hasItems();

    }

}
