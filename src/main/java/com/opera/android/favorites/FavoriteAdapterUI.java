/*
 * Builds, binds and recycles the grid cells that show favorites and folders, and turns touches on
 * them into click, long-click and drag actions for one registered Listener. getView creates or
 * reuses a cell, ties it to its Favorite through a ViewTag stored as a view tag, and keeps it
 * updated through that tag's listener until reset or a rebind unhooks it. The editMode flag splits
 * behaviour. Outside edit mode the standard click and long-click callbacks report actions. In edit
 * mode onTouch and a delayed CheckForFavoriteDrag runnable share the longClicked flag to decide
 * between starting a drag and treating the touch as a tap.
 */
package com.opera.android.favorites;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;
import com.opera.android.EventDispatcher;
import com.opera.android.TrashEvent;
import com.opera.android.custom_views.OperaDialog;
import com.opera.android.custom_views.ThumbnailImageView;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.ViewUtils;
import com.drarino.browser.R;

import java.lang.ref.WeakReference;

public class FavoriteAdapterUI implements View.OnClickListener,
        View.OnLongClickListener, View.OnTouchListener {

    public enum UIAction {
        CLICK,
        LONG_CLICK,
        DRAG
    }

    enum Type {
        SINGLE_FAVORITE_VIEW_TYPE,
        FOLDER_VIEW_TYPE,
        SAVED_PAGE_FOLDER_VIEW_TYPE,
        LEGACY_BOOKMARK_FOLDER_VIEW_TYPE
    }

    public interface Listener {
        public void onUIAction(UIAction action, View view, Favorite favorite);
    }

    /**
     * Title colour for single favorites in day mode, used by createView and updateTitleColor.
     */
    protected final int textColor;
    Listener listener;
    /**
     * Whether favorites are in edit mode. Instead of other interactions, the users can delete or
     * rearrange their favorites in this mode.
     */
    boolean editMode;

    /**
     * Per-cell link between a view and its Favorite, registered as that favorite's listener so
     * title or thumbnail changes redraw the cell. It holds the view weakly, so the favorite's
     * listener list does not keep a discarded view reachable.
     */
    static class ViewTag implements Favorite.FavoriteListener {

        final FavoriteAdapterUI adapterUI;
        public final Favorite favorite;
        public final WeakReference viewRef;

        public ViewTag(FavoriteAdapterUI adapterUI, Favorite favorite, View view) {
            this.adapterUI = adapterUI;
            this.favorite = favorite;
            this.viewRef = new WeakReference(view);
        }

        @Override
        public void onFavoriteUpdated(Favorite favorite, Favorite.UpdateReason reason) {
            View view = (View) viewRef.get();
            if (view == null) {
                assert false : "Should not happen!";
                return;
            }
            // Other update reasons are ignored here, so only title and thumbnail changes trigger a
            // rebind.
            if (reason == Favorite.UpdateReason.THUMBNAIL_CHANGED ||
                    reason == Favorite.UpdateReason.TITLE_CHANGED) {
                adapterUI.bindFavorite(view.getContext(), view, favorite);
            }
        }
    }

    public FavoriteAdapterUI() {
        this(0);
    }

    public FavoriteAdapterUI(int textColor) {
        this.textColor = textColor;
    }

    /**
     * One view type per Type constant, four in all; getView picks the type by the favorite's Type
     * ordinal.
     */
    public int getViewTypeCount() {
        return Type.values().length;
    }

    /**
     * Folder and saved-pages folder cells share one layout and differ only in the preview
     * background used to size the thumbnail. Legacy bookmark folders use their own layout and get
     * no thumbnail sizing.
     */
    protected View createView(Context context, ViewGroup parent, Type type) {
        View view;
        ThumbnailImageView thumbnailImageView;
        switch (type) {
            case SINGLE_FAVORITE_VIEW_TYPE:
                view = LayoutInflater.from(context).inflate(R.layout.grid_item, parent, false);
                thumbnailImageView = (ThumbnailImageView)view.findViewById(R.id.grid_image_folder);
                thumbnailImageView.setSize(R.drawable.folder_preview_bg);
                TextView title = (TextView)view.findViewById(R.id.title);
                title.setTextColor(textColor);
                break;
            case FOLDER_VIEW_TYPE:
                view = LayoutInflater.from(context).inflate(R.layout.grid_folder_item, parent, false);
                thumbnailImageView = (ThumbnailImageView)view.findViewById(R.id.folder_bg_image);
                thumbnailImageView.setSize(R.drawable.folder_preview_bg);
                break;
            case SAVED_PAGE_FOLDER_VIEW_TYPE:
                view = LayoutInflater.from(context).inflate(R.layout.grid_folder_item, parent, false);
                thumbnailImageView = (ThumbnailImageView)view.findViewById(R.id.folder_bg_image);
                thumbnailImageView.setSize(R.drawable.folder_saved_pages_preview_bg);
                break;
            case LEGACY_BOOKMARK_FOLDER_VIEW_TYPE:
                view = LayoutInflater.from(context).inflate(R.layout.grid_legacy_folder_item, parent, false);
                break;
            default:
                assert false;
                view = null;
                break;
        }
        return view;
    }

    /**
     * Get a view for a {@link com.opera.android.favorites.Favorite}.
     */
    public View getView(Favorite favorite, View convertView, ViewGroup parent) {
        // Maps the favorite's type to the same constant by ordinal; that constant selects both the
        // layout and the title colour.
        Type viewType = Type.values()[favorite.getViewType().ordinal()];
        final View view;
        if (convertView == null) {
            view = createView(parent.getContext(), parent, viewType);
        } else {
            view = convertView;
        }

        // The tag must be bound before bindFavorite and before any listener fires, because
        // getFavorite reads the favorite back from the tag.
        bindViewTag(view, favorite);
        bindFavorite(parent.getContext(), view, favorite);

        // When a subclass returns false here, the cell gets none of the three interaction
        // listeners.
        if (isDraggable()) {
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            view.setOnTouchListener(this);
        }

        // The delete button is shown only in edit mode. It posts a TrashEvent for whichever
        // favorite the cell is bound to when it is tapped, not the one bound when the handler was
        // created.
        View deleteButton = view.findViewById(R.id.delete_button);
        if (deleteButton != null) {
            ViewUtils.setVisibility(deleteButton, editMode ? View.VISIBLE : View.INVISIBLE);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EventDispatcher.post(new TrashEvent(getFavorite(view)));
                }
            });
        }
        // Runs on every bind, so a reused cell picks up the current night-mode setting.
        updateTitleColor(view, viewType, SettingsManager.getInstance().isNightMode());

        return view;
    }

    protected boolean isDraggable() {
        return true;
    }

    /**
     * Whether the given view is bound to the given {@link Favorite}.
     */
    public boolean isBoundTo(View view, Favorite favorite){
        return getFavorite(view) == favorite;
    }

    /**
     * Only works on views that went through bindViewTag; an untagged view makes getViewTag return
     * null and this dereference fails.
     */
    public Favorite getFavorite(View grid){
        ViewTag tag = getViewTag(grid);
        return tag.favorite;
    }

    protected void bindFavorite(Context context, View v, Favorite favorite) {
        favorite.bindView(context, v);
    }

    public void setVisualState(View view, Favorite.VisualState state) {
        getFavorite(view).setVisualState(state);
    }

    /**
     * Opens a dialog for renaming a favorite; the URL is shown but only the title is saved. The
     * context is cast to Activity, so it must be one. The keyboard mode is switched to
     * ADJUST_NOTHING while the dialog is open and restored on dismiss.
     */
    void showEditor(final Context context, final Favorite favorite) {
        if (favorite == null) {
            return;
        }

        final IMEController.KeyboardMode previousMode = IMEController.getKeyboardMode();
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout contentView = (LinearLayout) inflater.inflate(R.layout.favorite_editor, null, false);
        final EditText titleEditText = (EditText) contentView.findViewById(R.id.editor_title);
        titleEditText.setText(favorite.getTitle());
        // Selects the whole title so typing replaces it.
        titleEditText.setSelection(0, favorite.getTitle().length());
        TextView urlEditText = (TextView) contentView.findViewById(R.id.editor_url);
        urlEditText.setText(favorite.getUrl());

        final OperaDialog dialog = new OperaDialog(context);
        // Shared by both buttons: only the positive button writes the edited title, and both
        // buttons dismiss.
        final DialogInterface.OnClickListener editorButtonHandler = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    favorite.setTitle(titleEditText.getText().toString());
                }
                dialog.dismiss();
            }
        };

        dialog.setTitle(R.string.favorite_manage_dialog_name);
        dialog.setPositiveButton(R.string.ok_button, editorButtonHandler);
        dialog.setNegativeButton(R.string.cancel_button, editorButtonHandler);

        // Disables OK while the title field is empty, so a favorite cannot be renamed to an empty
        // title.
        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean enabled = !TextUtils.isEmpty(titleEditText.getText());
                dialog.setPositiveButtonEnabled(enabled);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        };
        titleEditText.addTextChangedListener(textWatcher);
        urlEditText.addTextChangedListener(textWatcher);

        dialog.setCustomView(contentView);
        // Called once by hand so the OK button state matches the initial title before the user
        // types anything.
        textWatcher.onTextChanged(favorite.getTitle(), 0, 0, 0);

        IMEController.setKeyboardMode(((Activity)context).getWindow(), IMEController.KeyboardMode.ADJUST_NOTHING);

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                IMEController.setKeyboardMode(((Activity)context).getWindow(), previousMode);
            }
        });

        dialog.show();
    }

    /**
     * Unregisters the cell's previous tag from its old favorite before attaching a new one.
     * Without that step, a reused cell would still be redrawn when the old favorite changed.
     */
    protected void bindViewTag(View view, Favorite favorite){
        ViewTag oldTag = getViewTag(view);
        if (oldTag != null){
            oldTag.favorite.removeListener(oldTag);
        }
        ViewTag newTag = new ViewTag(this, favorite, view);
        view.setTag(R.id.grid_view_data_tag_key, newTag);
        favorite.addListener(newTag);
    }

    private ViewTag getViewTag(View view){
        ViewTag viewTag = (ViewTag)view.getTag(R.id.grid_view_data_tag_key);
        return viewTag;
    }

    /**
     * Night mode overrides every type with the night text colour. In day mode, single favorites
     * use textColor and all three folder types share the grid title colour.
     */
    public void updateTitleColor(View view, Type type, boolean nightMode) {
        TextView textView = (TextView)view.findViewById(R.id.title);
        if (textView != null) {
            if (nightMode) {
                textView.setTextColor(view.getContext().getResources().getColor(R.color.text_color_in_night_mode));
            } else {
                switch (type) {
                case SINGLE_FAVORITE_VIEW_TYPE:
                    textView.setTextColor(textColor);
                    break;
                case FOLDER_VIEW_TYPE:
                case SAVED_PAGE_FOLDER_VIEW_TYPE:
                case LEGACY_BOOKMARK_FOLDER_VIEW_TYPE:
                    textView.setTextColor(view.getContext().getResources().getColor(R.color.grid_item_title_color));
                    break;
                }
            }
        }
    }

    public Favorite.VisualState getVisualState(View view) {
        return getFavorite(view).getVisualState();
    }

    /**
     * Undoes what getView bound. The favorite releases the view and stops notifying its tag, and
     * any stat overlay is cleared. A single favorite's thumbnail state is also refreshed when the
     * cell scrolled out of view.
     */
    public void reset(View view, FavoritesAdapter.ResetReason reason){
        ViewTag viewTag = getViewTag(view);
        viewTag.favorite.recycleView(view);
        viewTag.favorite.removeListener(viewTag);
        View overlay = view.findViewById(R.id.grid_item_overlay);
        if (overlay instanceof FavoriteStatView) {
            ((FavoriteStatView) overlay).reset();
        }

        if (reason == FavoritesAdapter.ResetReason.SCROLLED_OUT_OF_VIEW) {
            switch (viewTag.favorite.getViewType()) {
            case SINGLE_FAVORITE_VIEW_TYPE:
                ThumbnailImageView image = (ThumbnailImageView) view.findViewById(R.id.grid_image);
                image.refreshState();
                break;
            }
        }
    }

    public void setListener(Listener listener){
        this.listener = listener;
    }

    void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Fades the delete button towards the state given by the current editMode, so setEditMode
     * should be called first. Entering edit mode fades it from alpha 0 to 1, and leaving fades it
     * from 1 to 0. Visibility is only updated when the fade ends. Any running fade is cancelled
     * first so two animations do not fight over the alpha.
     */
    void animateDeleteButton(final View itemView) {
        final View deleteButton = itemView.findViewById(R.id.delete_button);
        if (deleteButton != null) {
            ViewPropertyAnimator.animate(deleteButton).cancel();
            float initialValue = editMode ? 0.0f : 1.0f;
            ViewHelper.setAlpha(deleteButton, initialValue);
            ViewPropertyAnimator.animate(deleteButton)
                    .alpha(1.0F - initialValue)
                    .setDuration(itemView.getResources().getInteger(R.integer.favorites_anim_duration))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animator) {
                            ViewUtils.setVisibility(deleteButton, editMode ? View.VISIBLE : View.INVISIBLE);
                        }
                    })
                    .start();
        }
    }

    @Override
    public void onClick(View view) {
        // In edit mode taps are handled in onTouch instead, so this does nothing there.
        if (!editMode && listener != null) {
            listener.onUIAction(UIAction.CLICK, view, getFavorite(view));
        }
    }

    /**
     * Set once a long-click or drag has been reported for the current gesture. ACTION_UP reads it
     * to suppress the tap action and then clears it.
     */
    boolean longClicked;

    @Override
    public boolean onLongClick(View view) {
        if (!editMode && listener != null) {
            longClicked = true;
            listener.onUIAction(UIAction.LONG_CLICK, view, getFavorite(view));
        }
        // Returning true consumes the long press only when it was reported.
        return !editMode && listener != null;
    }

    /**
     * One runnable is shared by all cells; setView retargets it, so only the most recently touched
     * cell is checked.
     */
    CheckForFavoriteDrag dragCheck;

    private void postDragCheck(View view) {
        if (dragCheck == null) {
            dragCheck = new CheckForFavoriteDrag();
        }
        dragCheck.setView(view);
        // Waits just past the tap timeout, so a quick tap is released and cancelled before any
        // drag check runs.
        view.postDelayed(dragCheck, ViewConfiguration.getTapTimeout() + 5);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always returns false, so the view's own click and long-click handling still runs
        // alongside this tracking.
        if (editMode && listener != null) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    assert !longClicked;
                    postDragCheck(v);
                    break;
                case MotionEvent.ACTION_CANCEL:
                    v.removeCallbacks(dragCheck);
                    longClicked = false;
                    break;
                case MotionEvent.ACTION_UP:
                    v.removeCallbacks(dragCheck);
                    Favorite ourFavorite = getFavorite(v);
                    Type ourType = ourFavorite.getViewType();
                    // With no drag started, releasing a folder reports a CLICK, while releasing a
                    // single favorite opens the title editor.
                    if (!longClicked) {
                        if (ourType != Type.SINGLE_FAVORITE_VIEW_TYPE) {
                            listener.onUIAction(UIAction.CLICK, v, getFavorite(v));
                        } else {
                            showEditor(v.getContext(), getFavorite(v));
                        }
                    }
                    longClicked = false;
                    break;
            }
        }
        return false;
    }

    /**
     * Starts a drag once the cell is still pressed and attached after the delay. Until then it
     * reposts itself every 50 ms, stopping when a drag begins, when edit mode ends, or when
     * ACTION_UP or ACTION_CANCEL removes it.
     */
    class CheckForFavoriteDrag implements Runnable {
        private View view;

        public void setView(View view) {
            this.view = view;
        }

        @Override
        public void run() {
            if (view != null && editMode) {
                if (view.isPressed() && view.getParent() != null) {
                    longClicked = true;
                    listener.onUIAction(UIAction.DRAG, view, getFavorite(view));
                }
                if (!longClicked) {
                    view.postDelayed(dragCheck, 50L); // Check again until a drag starts.
                }
            }
        }
    }
}
