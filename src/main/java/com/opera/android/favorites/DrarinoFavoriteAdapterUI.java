/*
 * Binds favorite grid entries and lays a notification badge over the base binding. bindFavorite
 * runs the base binding first and then bindNotifier, which calls updateNotifier with isAlive set
 * to true. updateNotifier uses the static helpers of DrarinoFavNotification to choose a badge
 * style and count, inflates the badge stub only when a badge is first needed, and hides the badge
 * when there is nothing to show. postDragCheck reports whether the entry's preview image or folder
 * preview is ready.
 */
package com.opera.android.favorites;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.opera.android.custom_views.ThumbnailImageView;
import com.drarino.browser.R;

public class DrarinoFavoriteAdapterUI extends FavoriteAdapterUI {

	public DrarinoFavoriteAdapterUI() { super(); }
	public DrarinoFavoriteAdapterUI(int hiddenFlag) { super(hiddenFlag); }

	@Override
	protected void bindFavorite(Context context, View view, Favorite fav) {
		super.bindFavorite(context, view, fav);
		bindNotifier(view, fav);
	}

	/**
	 * COUNTER sets the top margin and placeholder width to zero, NEW works out offsets from
	 * dimension resources, and UNKNOWN keeps the current margins and background because resId
	 * stays 0.
	 */
	private  static void applyNotifyStyle(View notify, DrarinoFavNotification.NotifyType type) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)notify.getLayoutParams();
		Resources resources = notify.getResources();
		View placeholder = notify.findViewById(R.id.place_holder);

		int resId = 0;
		if (type == DrarinoFavNotification.NotifyType.COUNTER) {
			resId = R.drawable.notify_counter;
			params.topMargin = 0;
			placeholder.getLayoutParams().width = 0;
		} else if (type == DrarinoFavNotification.NotifyType.NEW) {
			resId = R.drawable.notify_new;
			int padding = resources.getDimensionPixelSize(R.dimen.favorite_shadow_thickness);
			int topMargin = resources.getDimensionPixelSize(R.dimen.drarino_grid_margin_top);
			int endMargin = resources.getDimensionPixelSize(R.dimen.drarino_grid_margin_right);
			int offset = resources.getDimensionPixelSize(R.dimen.favorite_shadow_offset);

			// For example, a top margin of 10, padding of 4 and offset of 2 give 10 + 4 - 2 - 1 =
			// 11 pixels.
			params.topMargin = topMargin + padding - offset - 1;
			placeholder.getLayoutParams().width = endMargin + padding - 1;
		}

		notify.setLayoutParams(params);
		if (resId != 0) notify.findViewById(R.id.entry_notifier).setBackgroundResource(resId);
	}

	void updateNotifier(View view, Favorite fav, boolean isAlive) {
        DrarinoFavNotification.NotifyType notifyType = DrarinoFavNotification.NotifyType.UNKNOWN;
		boolean isSupported = false;
		boolean isAccessed = false;
		if (isAlive) {
			// Pinned favorites always use the counter style, and their count is the sum over their
			// children.
			if (fav.isPinned()) {
				isSupported = true;
                notifyType = DrarinoFavNotification.NotifyType.COUNTER;
			} else {
				isAccessed = DrarinoFavNotification.hasNotification(fav);
				if (isAccessed) {
                    notifyType = DrarinoFavNotification.getNotifyType(fav);
                    isSupported = notifyType == DrarinoFavNotification.NotifyType.COUNTER;
				}
			}
		}

		int count = 0;
		// For counter types the count decides visibility, so a counter favorite whose count is 0
		// shows no badge even when hasNotification returned true.
		if (isSupported) {
			count = DrarinoFavNotification.countNotifications(fav);
			isAccessed = count > 0;
		}

		View notify = view.findViewById(R.id.notify_container);
		if (isAccessed) {
			// The badge layout comes from the stub on first use, and later calls find the
			// container directly.
			if (notify == null) {
				ViewStub stub = (ViewStub)view.findViewById(R.id.notify_stub);
				if (stub != null) notify = stub.inflate();
			}

			if (notify != null) {
				applyNotifyStyle(notify, notifyType);
				TextView tv = (TextView)notify.findViewById(R.id.entry_notifier);
				// Counts above 99 are capped, so 150 shows "99+"; a NEW badge has count 0 and
				// shows empty text.
				tv.setText(count > 99 ? "99+" : count > 0 ? String.valueOf(count) : "");
			}
		}

		// Hides a badge that was shown earlier once the favorite has nothing to notify.
		if (notify != null) notify.setVisibility(isAccessed ? View.VISIBLE : View.GONE);
	}

	void bindNotifier(View rootView, Favorite fav) {
		updateNotifier(rootView, fav, true);
	}

    public boolean postDragCheck( View view ) {
        Favorite fav = getFavorite(view);
        assert fav != null;
        boolean result = false;
        // View types not listed here leave the result false.
        switch (fav.getViewType()) {
            case SINGLE_FAVORITE_VIEW_TYPE:
                result = ((ThumbnailImageView)view.findViewById(R.id.grid_image)).isReady();
                break;

            case FOLDER_VIEW_TYPE:
            case SAVED_PAGE_FOLDER_VIEW_TYPE:
                result = ((FolderPreviewLayout)view.findViewById(R.id.folder_grid)).isReady();
                break;
        }

        return result;
    }
}
