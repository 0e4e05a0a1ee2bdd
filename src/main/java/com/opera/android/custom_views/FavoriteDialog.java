/*
 * Builds a form, prefilled with the current tab's title and URL, that saves the page to speed
 * dial, bookmarks, a home screen shortcut or saved pages. The option views act as one choice group
 * tracked by selectedOption, starting at speed dial. Choosing saved pages locks the URL field to
 * the tab's URL and stashes any edit. OK runs the save for the selected option and closes only
 * when that save reports success; a click whose id matches no case closes the dialog.
 */
package com.opera.android.custom_views;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.opera.android.BaseFragment;
import com.opera.android.LaunchIntents;
import com.opera.android.LaunchSource;
import com.opera.android.OperaStartActivity;
import com.opera.android.bookmarks.BookmarkManager;
import com.opera.android.browser.Tab;
import com.opera.android.favorites.FavoriteManager;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.DisplayUtils;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.ShortcutUtils;
import com.drarino.browser.R;

/**
 * The dialog for the star buttons. Users can choose to bookmark the current
 * page, or save it onto homescreen.
 */
public class FavoriteDialog extends BaseFragment implements View.OnClickListener {
	private EditText titleInput;
	private EditText urlInput;
	/**
	 * The tab's URL, shown while saved pages is selected.
	 */
	private String originalUrl;
	/**
	 * The user's URL edit, kept while saved pages locks the field and restored when another option
	 * is picked.
	 */
	private String editedUrl;
	private View selectedOption; // speeddial by default
	/**
	 * One toast is reused; later messages change its text and show it again.
	 */
	private Toast toast;
	Tab currentTab;

	private void setViewWidth(View v, int w) {
		// The width is set only for LinearLayout params; any other view or params are left
		// unchanged.
		if (v == null || v.getLayoutParams() == null
				|| !(v.getLayoutParams() instanceof LinearLayout.LayoutParams))
			return;
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
		lp.width = w;
		v.setLayoutParams(lp);
	}

	/**
	 * An id matching no case leaves saveSucceed false, so the dialog stays open.
	 */
	private boolean saveByOption(int option) {
		boolean saveSucceed = false;
		String title = titleInput.getText().toString();
		String url = urlInput.getText().toString();
		switch (option) {
		case R.id.favorite_dialog_save_to_savedpage:
			saveSucceed = saveToSavedPages(title);
			break;
		case R.id.favorite_dialog_save_to_startpage:
			saveSucceed = saveToSpeedDial(title, url);
			break;
		case R.id.favorite_dialog_save_to_bookmark:
			saveSucceed = saveToBookmarks(title, url);
			break;
		case R.id.favorite_dialog_save_to_launcher:
			saveSucceed = saveToLauncher(title, url);
			break;
		}
		return saveSucceed;
	}

	private boolean saveToSavedPages(String title) {
		(com.opera.android.savedpages.SavedPageManager.getInstance())
				.savePage(new SavePageCallback(this, title));
		// Returns false so onClick does not close the dialog here; the save is handed to
		// SavedPageManager with a callback holding this fragment and the title.
		return false;
	}

	private boolean saveToSpeedDial(String title, String url) {
		FavoriteManager.getInstance().addFavorite(title, null, url);
		showToast(R.string.tooltip_added_to_speed_dial);
		return true;
	}

	private void showToast(int resId) {
		if (toast == null) {
			toast = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
		} else {
			toast.setText(resId);
		}
		toast.show();
	}

	private boolean saveToBookmarks(String title, String url) {
		BookmarkManager bookmarksDb = BookmarkManager.getInstance();
		long bookmarkId = bookmarksDb.addBookmark(title, url);
		// Success means an id above zero.
		return bookmarkId > 0;
	}

	private boolean saveToLauncher(String title, String url) {
		FragmentActivity activity = getActivity();
		// The shortcut opens OperaStartActivity with the page URL as data and is tagged as a home
		// screen bookmark launch.
		Intent intent = new Intent(Intent.ACTION_MAIN, Uri.parse(url), activity,
				OperaStartActivity.class);
		LaunchIntents.setSource(intent,
				LaunchSource.BOOKMARK_HOMESCREEN_SHORTCUT);
		ShortcutUtils.addShortcut(activity, title, Intent.ShortcutIconResource.fromContext(
				activity, R.drawable.bookmark_icon), intent);

		// A confirmation toast appears only on devices that need it; the result is true either
		// way.
		if (needsLauncherWorkaround()) {
			showToast(R.string.favorite_dialog_save_to_launcher_successed);
		}
		return true;
	}

	private boolean isMeizuOrBbk() {
		return "Meizu".equalsIgnoreCase(Build.MANUFACTURER)
				|| "BBK".equalsIgnoreCase(Build.MANUFACTURER);
	}

	private boolean needsLauncherWorkaround() {
		return com.opera.android.utilities.DeviceUtils.needsShortcutToast()
				|| "LGE".equalsIgnoreCase(Build.MANUFACTURER);
	}

	@Override
	protected void close() {
		IMEController.hideKeyboard(getActivity().getCurrentFocus());
		super.close();
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored once the fragment is detached, not added or being removed.
		if (isDetached() || !isAdded() || isRemoving()) {
			return;
		}

		int id = v.getId();
		switch (id) {
		case R.id.favorite_dialog_save_to_startpage:
		case R.id.favorite_dialog_save_to_bookmark:
		case R.id.favorite_dialog_save_to_launcher:
		case R.id.favorite_dialog_save_to_savedpage:

			// Moves the selection mark so that exactly one option is selected.
			if (selectedOption != v) {
				selectedOption.setSelected(false);
				v.setSelected(true);
				selectedOption = v;
			}

			boolean toEnable = (id != R.id.favorite_dialog_save_to_savedpage);
			// The URL is swapped only when the enabled state changes, so moving between two URL
			// options keeps the edit. E.g. edit to X under bookmarks, then pick saved pages: X is
			// stashed and the original URL is shown; pick speed dial: X returns.
			if (toEnable != urlInput.isEnabled()) {
				urlInput.setEnabled(toEnable);
				if (toEnable) {
					urlInput.setText(editedUrl);
				} else {
					editedUrl = urlInput.getText().toString();
					urlInput.setText(originalUrl);
				}
			}

			break;

		case R.id.ok:
			// Only a successful save closes the dialog; saved pages always returns false here.
			if (saveByOption(selectedOption.getId())) {
				close();
			}
			break;

		default:
			close();
			break;

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		currentTab = SystemUtil.getMainActivity()
				.getTabManager().getCurrentTab();
		editedUrl = originalUrl = currentTab.getUrl();
		String title = currentTab.getTitle();
		// An empty title falls back to the URL.
		if (TextUtils.isEmpty(title)) {
			title = originalUrl;
		}

		View content = inflater.inflate(R.layout.favorite_dialog, container,
				false);

		titleInput = (EditText) content
				.findViewById(R.id.favorite_dialog_page_title);
		titleInput.setText(title);
		urlInput = (EditText) content
				.findViewById(R.id.favorite_dialog_page_url);
		urlInput.setText(originalUrl);

		// The root view is also a click target; its clicks match no option id and fall to the
		// default case, which closes.
		content.setOnClickListener(this);
		content.findViewById(R.id.favorite_dialog_save_to_startpage)
				.setOnClickListener(this);
		content.findViewById(R.id.favorite_dialog_save_to_bookmark)
				.setOnClickListener(this);

		View launcherOption = content
				.findViewById(R.id.favorite_dialog_save_to_launcher);
		// On these makers the launcher option and its margin are hidden and get no listener.
		if (isMeizuOrBbk()) {
			launcherOption.setVisibility(View.GONE);
			content.findViewById(R.id.favorite_dialog_save_to_launcher_margin)
					.setVisibility(View.GONE);
		} else {
			launcherOption.setOnClickListener(this);
		}

		content.findViewById(R.id.favorite_dialog_save_to_savedpage)
				.setOnClickListener(this);

		selectedOption = content
				.findViewById(R.id.favorite_dialog_save_to_startpage);
		selectedOption.setSelected(true);

		content.findViewById(R.id.ok).setOnClickListener(this);
		content.findViewById(R.id.cancel).setOnClickListener(this);
		return content;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Screens up to 480 wide get a 290 dp panel and wider ones 300 dp, converted to pixels.
		int width = DisplayUtils.dpToPx(com.opera.android.utilities.DisplayUtils
				.getScreenWidth() <= 480 ? 290.0F : 300.0F);
		setViewWidth(getView().findViewById(R.id.favorite_dialog_contents),
				width);
	}

}
