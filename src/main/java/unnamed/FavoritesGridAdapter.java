/*
 * Binds BaseGridItems to grid tile views and turns touches on them into actions for one
 * ItemActionListener. getView creates or reuses a view, stores an ItemViewHolder in its tag, then
 * rebinds and restyles it. The holder observes its item and rebinds on title or thumbnail changes
 * until bindItem or onScrolledOut detaches it. Outside edit mode, clicks and long clicks are
 * forwarded directly. In edit mode, onTouch schedules a DragStarter that reports DRAG once the
 * view stays pressed; a release without a drag either forwards CLICK or opens a title editor
 * dialog, which stays registered on the event bus until dismissed.
 */
package unnamed;

import com.opera.android.favorites.FavoritesChangedEvent;
import com.opera.android.custom_views.OperaDialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.custom_views.ThumbnailImageView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.Check;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

import java.lang.ref.WeakReference;

public class FavoritesGridAdapter implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {

    public enum ActionType {
        CLICK, LONG_CLICK, DRAG
    }

    enum ViewType {
        SINGLE_FAVORITE_VIEW_TYPE,
        FOLDER_VIEW_TYPE,
        SAVED_PAGE_FOLDER_VIEW_TYPE,
    }

    public interface ItemActionListener {
        void onItemAction(ActionType actionType, View view, BaseGridItem item);
    }

    /**
     * May be null; every handler returns early while it is.
     */
    private ItemActionListener listener;

    /**
     * Read by the touch handlers, DragStarter and delete-button visibility. setEditMode changes
     * only this flag, so views already bound keep their delete button state until
     * animateDeleteButton or the next getView.
     */
    private boolean inEditMode;

    private BusListener eventListener;
    private OperaDialog editorDialog;

    /**
     * Title colour for single favorites outside night mode; the no-argument constructor passes 0,
     * which as a colour int is fully transparent.
     */
    protected final int titleColor;

    public FavoritesGridAdapter() {
        this(0);
    }

    public FavoritesGridAdapter(int titleColor) {
        this.titleColor = titleColor;
    }

    void setListener2(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // Handles clicks outside edit mode only. findHolder returns null for a view whose tag
        // onScrolledOut has cleared, and then nothing is sent.
        if (inEditMode || listener == null) return;

        ItemViewHolder holder = findHolder(view);
        if (holder != null) {
            listener.onItemAction(ActionType.CLICK, view, holder.item);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning true consumes the long press, which keeps the view from also delivering
        // onClick. Unlike onClick, it reads the item through getItem, so the view must still be
        // bound.
        if (inEditMode || listener == null) return false;

        longPressed = true;
        listener.onItemAction(ActionType.LONG_CLICK, view, getItem(view));
        return true;
    }

    /**
     * One flag for all views. It is set when a long click or drag has been reported, makes the
     * next edit-mode ACTION_UP skip its click handling, and is cleared by ACTION_UP or
     * ACTION_CANCEL in edit mode.
     */
    private boolean longPressed;
    private DragStarter dragStarter;

    /**
     * Reuses one DragStarter and points it at the touched view. The first check runs 5 ms after
     * the platform tap timeout, so ACTION_UP removes a quick tap's check before any drag can
     * start.
     */
    private void scheduleDrag(View view) {
        if (dragStarter == null)
            dragStarter = new DragStarter();

        dragStarter.setView(view);
        view.postDelayed(dragStarter, ViewConfiguration.getTapTimeout() + 5);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Runs only in edit mode. Returning false in every case leaves the event to the view's own
        // click and long-click processing.
        if (!inEditMode || listener == null)
            return false;

        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                scheduleDrag(view);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
                // Removing the pending DragStarter stops its polling, and longPressed is reset so
                // the next gesture starts clear.
                view.removeCallbacks(dragStarter);
                longPressed = false;
                break;
            case MotionEvent.ACTION_UP:
                view.removeCallbacks(dragStarter);

                // Runs only when no drag or long click was reported during this gesture. Folder
                // types get a CLICK; single favorites open the title editor instead.
                if (!longPressed) {
                    ItemViewHolder holder = findHolder(view);
                    if (holder != null) {
                        final ViewType viewType = holder.item.getViewType();
                        if (viewType != ViewType.SINGLE_FAVORITE_VIEW_TYPE) {
                            listener.onItemAction(ActionType.CLICK, view, holder.item);
                        } else {
                            showEditor(view.getContext(), holder.item);
                            EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.FAV_TITLE_EDIT_DIALOG);
                        }
                    }
                }

                longPressed = false;
                break;
            default:
        }
        return false;
    }

    /**
     * Polls the pressed view. If it is still pressed and attached to a parent, it sets longPressed
     * and reports DRAG; otherwise it reposts itself every 50 ms until ACTION_UP or ACTION_CANCEL
     * removes it. With a 100 ms tap timeout, checks run at 105, 155, 205 ms and so on after
     * touch-down.
     */
    class DragStarter implements Runnable {
        private View view;

        private DragStarter() {
        }

        public void setView(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            // Returns without reposting once edit mode is off, which also ends the polling loop.
            if (view == null || !inEditMode)
                return;

            if (view.isPressed() && view.getParent() != null) {
                longPressed = true;
                if (listener != null)
                    listener.onItemAction(ActionType.DRAG, view, getItem(view));
            }
            if (!longPressed) {
                view.postDelayed(dragStarter, 50);
            }
        }
    }

    private void clearTag(View view) {
        view.setTag(R.id.grid_view_data_tag_key
                , null);
    }

    /**
     * getHolder and findHolder read the same tag and both return null for an unbound view, so
     * getItem requires a bound view.
     */
    private ItemViewHolder getHolder(View view) {
        return (ItemViewHolder) view.getTag(R.id.grid_view_data_tag_key);
    }

    private ItemViewHolder findHolder(View view) {
        ItemViewHolder holder = (ItemViewHolder) view.getTag(R.id.grid_view_data_tag_key);
        return holder;
    }

    BaseGridItem getItem(View view) {
        return getHolder(view).item;
    }

    /**
     * Equals the number of ViewType constants, three, for callers that size view recycling by
     * type.
     */
    int getViewTypeCount() {
        return ViewType.values().length;
    }

    /**
     * A non-null view is reused as it is, so callers must pass one created for the same ViewType.
     * bindItem runs before applyStyle because applyStyle reads the item back from the tag. Click,
     * long-click and touch listeners are set only when canDrag() is true.
     */
    View getView(BaseGridItem item, View view, ViewGroup parent) {
        final ViewType viewType = item.getViewType();
        if (view == null) {
            view = createView(parent.getContext(), parent, viewType);
        }

        bindItem(view, item);
        bindView(parent.getContext(), view, item);
        if (canDrag()) {
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);
        }
        final View deleteButton = view.findViewById(R.id.delete_button);
        if (deleteButton != null) {
            ViewUtils.setVisibility(deleteButton
                    , inEditMode && item.isVisible() ? View.VISIBLE : View.INVISIBLE);
            final View itemView = view;
            // The handler reads the item from the view's tag at click time, not the parameter of
            // getView, so a recycled view deletes the item currently bound to it. Single favorites
            // are deleted at once through FavoriteDeleteEvent. Folders first ask for confirmation,
            // and the event is posted only for the positive button.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final BaseGridItem item = getItem(itemView);
                    if (item.getViewType() == ViewType.SINGLE_FAVORITE_VIEW_TYPE) {
                        EventDispatcher.post(new FavoriteDeleteEvent(item));
                    } else {
                        DialogInterface.OnClickListener buttonsListener
                                = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == DialogInterface.BUTTON_POSITIVE) {
                                    EventDispatcher.post(new FavoriteDeleteEvent(item));
                                }
                                dialog.dismiss();
                            }
                        };

                        OperaDialog confirmFolderDeleterDialog = new OperaDialog(v.getContext());
                        confirmFolderDeleterDialog.setTitle(R.string.favorite_manage_dialog_delete_title);
                        confirmFolderDeleterDialog.setMessage(R.string.favorite_manage_dialog_delete_confirm);
                        confirmFolderDeleterDialog.setPositiveButton(R.string.ok_button,
                                buttonsListener);
                        confirmFolderDeleterDialog.setNegativeButton(R.string.cancel_button,
                                buttonsListener);
                        confirmFolderDeleterDialog.show();
                    }
                }
            });
        }

        applyStyle(view, viewType, SettingsManager.getInstance().isNightMode());
        return view;
    }

    /**
     * Always detaches the view: it tells the item, removes the holder from the item's observers
     * and clears the tag, so later clicks find no holder. Only SCROLLED_OUT_OF_VIEW also refreshes
     * a single favorite's thumbnail. The view must be bound on entry.
     */
    public void onScrolledOut(View view, FolderAdapter.ScrollState scrollState) {
        final ItemViewHolder holder = getHolder(view);
        holder.item.onViewRecycled(view);
        holder.item.removeObserver(holder);
        clearTag(view);

        if (scrollState != FolderAdapter.ScrollState.SCROLLED_OUT_OF_VIEW) {
            return;
        }
        final ViewType viewType = holder.item.getViewType();
        switch (viewType) {
            case SINGLE_FAVORITE_VIEW_TYPE:
                ThumbnailImageView thumbnail = (ThumbnailImageView) view.findViewById(R.id.grid_image);
                thumbnail.refreshState();
                break;
        }
    }

    /**
     * Detaching the previous holder first stops a recycled view from being rebound by changes to
     * the item it used to show.
     */
    protected void bindItem(View view, BaseGridItem item) {
        ItemViewHolder oldHolder = getHolder(view);
        if (oldHolder != null) {
            oldHolder.item.removeObserver(oldHolder);
        }

        ItemViewHolder holder = new ItemViewHolder(item, view);
        view.setTag(R.id.grid_view_data_tag_key, holder);
        item.addObserver(holder);
    }

    /**
     * Single favorites use grid_item, with a folder background set and titleColor applied to the
     * title. Both folder types share grid_folder_item and differ only in the background drawable.
     * An unknown type reaches Check.fail and null is returned.
     */
    protected View createView(Context context, ViewGroup parent, ViewType viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = null;
        switch (viewType) {
            case SINGLE_FAVORITE_VIEW_TYPE: {
                view = inflater.inflate(R.layout.grid_item, parent, false);
                ThumbnailImageView thumbnail = (ThumbnailImageView) view.findViewById(R.id.grid_image_folder);
                thumbnail.setSize(R.drawable.folder_preview_bg);
                TextView title = (TextView) view.findViewById(com.pw.R.id.title);
                title.setTextColor(titleColor);
            }

            break;
            case FOLDER_VIEW_TYPE:
            case SAVED_PAGE_FOLDER_VIEW_TYPE: {
                view = inflater.inflate(R.layout.grid_folder_item, parent, false);
                ThumbnailImageView thumbnail = (ThumbnailImageView) view.findViewById(R.id.folder_bg_image);
                if (viewType == ViewType.FOLDER_VIEW_TYPE) {
                    thumbnail.setSize(R.drawable.folder_preview_bg);
                } else {
                    thumbnail.setSize(R.drawable.folder_saved_pages_preview_bg);
                }
            }
            break;
            default:
                Check.fail();
                break;
        }

        return view;
    }

    protected void bindView(Context context, View view, BaseGridItem item) {
        item.bindView(context, view);
    }

    // style/state
    // ----------------------------------------------------------------

    public void setItemState(View view, BaseGridItem.ItemState state) {
        getItem(view).setState(state);
    }

    BaseGridItem.ItemState getItemState(View view) {
        return getItem(view).getState();
    }

    public boolean isItem(View view, BaseGridItem item) {
        return getItem(view) == item;
    }

    /**
     * Views in single favorite layouts are null-checked, while folder layouts are used without
     * checks. Saved-page folders change only the title colour and keep their background.
     */
    void applyStyle(View view, ViewType viewType, boolean nightMode) {
        final BaseGridItem item = getItem(view);
        if (item instanceof FavoriteAddItem) {
            ThumbnailImageView thumbnail = (ThumbnailImageView) view.findViewById(R.id.grid_image);
            ((FavoriteAddItem) item).updateThumbnail(thumbnail);
        }

        final TextView title = (TextView) view.findViewById(com.pw.R.id.title);
        final Resources res = view.getContext().getResources();
        final int color = res.getColor(R.color.start_page_text_color_in_night_mode);

        switch (viewType) {
            case SINGLE_FAVORITE_VIEW_TYPE:
                ThumbnailImageView thumbnail2 = (ThumbnailImageView) view.findViewById(R.id.grid_image_folder);
                if (thumbnail2 != null) {
                    thumbnail2.setSize(nightMode
                            ? R.drawable.folder_preview_bg_night_mode : R.drawable.folder_preview_bg);
                }
                if (title != null) {
                    title.setTextColor(nightMode ? color : titleColor);
                }
                break;
            case FOLDER_VIEW_TYPE:
                ThumbnailImageView thumbnail = (ThumbnailImageView) view.findViewById(R.id.folder_bg_image);
                thumbnail.setSize(nightMode
                        ? R.drawable.folder_preview_bg_night_mode : R.drawable.folder_preview_bg);
                title.setTextColor(nightMode ? color : res.getColor(R.color.grid_item_title_color));
                break;
            case SAVED_PAGE_FOLDER_VIEW_TYPE:
                title.setTextColor(nightMode ? color : res.getColor(R.color.grid_item_title_color));
                break;
        }
    }

    /**
     * Fades the delete button toward the current mode, so call it after setEditMode: entering edit
     * mode animates alpha from 0 to 1, and leaving animates from 1 to 0. The end listener sets
     * visibility from the mode at that moment, so the button ends visible only if edit mode is
     * then on and the item is visible.
     */
    void animateDeleteButton(final View view) {
        final View deleteButton = view.findViewById(R.id.delete_button);
        if (deleteButton != null) {
            final float from = inEditMode ? 0f : 1f;
            deleteButton.setAlpha(from);
            deleteButton.animate()
                    .alpha(1 - from)
                    .setDuration(view.getResources().getInteger(R.integer.favorites_anim_duration))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            ViewUtils.setVisibility(deleteButton
                                    , inEditMode && getItem(view).isVisible() ? View.VISIBLE : View.INVISIBLE);
                        }
                    })
                    .start();
        }
    }

    void setEditMode(boolean inEditMode) {
        this.inEditMode = inEditMode;
    }

    /**
     * Links one item to one view. bindItem registers it as the item's observer; it holds the view
     * weakly so the item's observer list does not keep a recycled view alive, and it does nothing
     * once that view has been collected.
     */
    class ItemViewHolder implements BaseGridItem.ItemObserver {
        public final BaseGridItem item;
        public final WeakReference<View> viewRef;

        public ItemViewHolder(BaseGridItem item, View view) {
            this.item = item;
            this.viewRef = new WeakReference<View>(view);
        }

        @Override
        public void onItemChanged(BaseGridItem which, BaseGridItem.ChangeType changeType) {
            View view = viewRef.get();
            if (view == null)
                return;

            // Only title and thumbnail changes rebind; URL, icon and favorite add, remove or move
            // changes are ignored here. Rebinding goes through the overridable bindView, so
            // FolderPreviewAdapter's image-only binding applies to its views.
            if (changeType == BaseGridItem.ChangeType.THUMBNAIL_CHANGED
                    || changeType == BaseGridItem.ChangeType.TITLE_CHANGED) {
                bindView(view.getContext(), view, which);
            }
        }
    }

    /**
     * Registered with EventDispatcher only while an editor is open; any FavoritesChangedEvent
     * closes the editor.
     */
    class BusListener {
        private BusListener() {
        }

        @Subscribe
        public void onEvent(FavoritesChangedEvent event) {
            dismissEditor();
        }
    }

    private void dismissEditor() {
        if (editorDialog != null)
            editorDialog.dismiss();
    }

    /**
     * Does nothing for a null item, and closes any open editor first, so each adapter shows at
     * most one editor. The context must be an Activity, because its window's keyboard mode is
     * switched to ADJUST_NOTHING here and restored by the dismiss listener. OK writes the edited
     * text through item.setTitle, and the text watcher disables OK while the title is empty.
     */
    void showEditor(Context context, final BaseGridItem item) {
        if (item == null)
            return;

        dismissEditor();

        final IMEController.KeyboardMode oldKbdMode = IMEController.getKeyboardMode();
        LinearLayout editor = (LinearLayout) LayoutInflater.from(context)
                .inflate(R.layout.favorite_editor, null, false);

        final EditText titleEditText = (EditText) editor.findViewById(R.id.editor_title);
        titleEditText.setText(item.getTitle());
        // Selecting the whole title lets typing replace it outright.
        titleEditText.setSelection(0, item.getTitle().length());

        final TextView urlView = (TextView) editor.findViewById(R.id.editor_url);
        urlView.setText(item.getUrl());

        editorDialog = new OperaDialog(context);

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    item.setTitle(titleEditText.getText().toString());
                    EventLogger.logEvent(EventLogger.Scope.UI, EventLogger.EventName.FAV_TITLE_EDITED);
                }
                dialog.dismiss();
            }
        };
        editorDialog.setTitle(R.string.favorite_manage_dialog_name);
        editorDialog.setPositiveButton(R.string.ok_button, onClickListener);
        editorDialog.setNegativeButton(R.string.cancel_button, onClickListener);

        final TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (editorDialog != null && editorDialog.isShowing()) {
                    editorDialog.setPositiveButtonEnabled(
                            !TextUtils.isEmpty(titleEditText.getText()));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        titleEditText.addTextChangedListener(watcher);
        urlView.addTextChangedListener(watcher);
        editorDialog.setCustomView(editor);
        watcher.onTextChanged(item.getTitle(), 0, 0, 0);
        final Window wnd = ((Activity) context).getWindow();
        IMEController.setKeyboardMode(wnd, IMEController.KeyboardMode.ADJUST_NOTHING);
        // All cleanup lives here, so every way of closing, including dismissEditor from the bus
        // listener, restores the keyboard mode, unregisters from the bus and detaches the watcher.
        editorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                IMEController.restoreKeyboardMode(wnd, oldKbdMode);
                if (eventListener != null) {
                    EventDispatcher.unregister(eventListener);
                    eventListener = null;
                }

                editorDialog = null;
                titleEditText.removeTextChangedListener(watcher);
                urlView.removeTextChangedListener(watcher);
            }
        });

        // Registers only when no listener is registered, so showing the editor again does not
        // register a second one.
        if (eventListener == null) {
            eventListener = new BusListener();
            EventDispatcher.register(eventListener);
        }

        editorDialog.show();
    }

    /**
     * Subclasses return false to get views without click, long-click or touch listeners.
     */
    protected boolean canDrag() {
        return true;
    }
}
