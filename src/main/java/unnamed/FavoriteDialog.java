/*
 * Dialog that saves the current tab, with a title and URL prefilled from the tab that the user can
 * edit. It offers four targets: speed dial, bookmark, launcher shortcut and saved page, with speed
 * dial selected first. onClick keeps one target selected and adjusts the URL field and the folder
 * row to fit it. On OK it routes through saveByTarget to the matching add method. A true result
 * closes the dialog at once; the saved-page path returns false and closes from its own callback
 * instead.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.opera.android.EventDispatcher;
import com.opera.android.savedpages.SavedPageManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.IMEController;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class FavoriteDialog extends BaseDialog2 implements View.OnClickListener {

    private EditText titleInput;

    private EditText urlInput;

    private View positionPrompt;

    private TextView positionText;

    private View positionMark;

    private View selectedSaveOption;

    private BookmarkFolder selectedPosition;

    private String originalUrl;

    private String customUrl;

    private Tab currentTab;

    private Toast toast;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        currentTab = SystemUtil.getMainActivity().getTabManager().getCurrentTab();
        // originalUrl keeps the tab's URL for the saved-page option, while customUrl holds
        // whatever the user typed while the field was editable.
        originalUrl = customUrl = currentTab.getUrl();
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.favorite_dialog, container, false);
        titleInput = (EditText) view.findViewById(R.id.favorite_dialog_page_title);
        titleInput.setText(currentTab.getTitle());
        urlInput = (EditText) view.findViewById(R.id.favorite_dialog_page_url);
        urlInput.setText(originalUrl);
        positionPrompt = view.findViewById(R.id.favorite_dialog_prompt_position);
        positionText = (TextView) view.findViewById(R.id.favorite_dialog_page_position);
        positionText.setOnClickListener(this);
        positionMark = view.findViewById(R.id.favorite_dialog_page_position_mark);
        // The root view shares this listener. Unless its id matches a case, a click reaching it
        // takes the default branch and closes the dialog, as Cancel does.
        view.setOnClickListener(this);
        view.findViewById(R.id.favorite_dialog_save_to_startpage).setOnClickListener(this);
        view.findViewById(R.id.favorite_dialog_save_to_bookmark).setOnClickListener(this);
        View launcherView = view.findViewById(R.id.favorite_dialog_save_to_launcher);
        // On the listed manufacturers the launcher option and its spacing view are hidden and get
        // no listener, so that target can never be chosen.
        if (isLauncherShortcutUnsupported()) {
            launcherView.setVisibility(View.GONE);
            view.findViewById(R.id.favorite_dialog_save_to_launcher_margin).setVisibility(View.GONE);
        } else {
            launcherView.setOnClickListener(this);
        }
        view.findViewById(R.id.favorite_dialog_save_to_savedpage).setOnClickListener(this);
        selectedSaveOption = view.findViewById(R.id.favorite_dialog_save_to_startpage);
        selectedSaveOption.setSelected(true);
        view.findViewById(R.id.ok).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The content is 290 dp wide when DisplayUtil.getScreenWidth() reports 480 or less, and
        // 300 dp otherwise.
        int width = DisplayUtil.dpToPx(DisplayUtil.getScreenWidth() <= 480 ? 290f : 300f);
        View root = getView();
        View contentView = root.findViewById(R.id.favorite_dialog_contents);
        setViewWidth(contentView, width);
    }

    private void setViewWidth(View view, int width) {
        // Only LinearLayout params are resized; a missing view or any other params type keeps the
        // width from the layout.
        boolean validLayoutParams = view != null && view.getLayoutParams() != null
                && view.getLayoutParams() instanceof LinearLayout.LayoutParams;
        if (validLayoutParams) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
            layoutParams.width = width;
            view.setLayoutParams(layoutParams);
        }
    }

    @Override
    public void onClick(View view) {
        // Clicks that arrive while the fragment is not attached, or is being removed, are dropped,
        // because later steps need getActivity() and the live views.
        if (isDetached() || !isAdded() || isRemoving()) {
            return;
        }
        switch (view.getId()) {
        case R.id.favorite_dialog_save_to_startpage:
        case R.id.favorite_dialog_save_to_bookmark:
        case R.id.favorite_dialog_save_to_launcher:
        case R.id.favorite_dialog_save_to_savedpage:
            if (selectedSaveOption != view) {
                selectedSaveOption.setSelected(false);
                view.setSelected(true);
                selectedSaveOption = view;
            }
            // Switching to the saved-page option stores the edited URL in customUrl and shows
            // originalUrl in a disabled field; switching back restores the edit. Moving between
            // two editable options leaves the text alone, because the enabled state does not
            // change.
            boolean enabledInput = (view.getId() != R.id.favorite_dialog_save_to_savedpage);
            if (enabledInput != urlInput.isEnabled()) {
                urlInput.setEnabled(enabledInput);
                if (enabledInput) {
                    urlInput.setText(customUrl);
                } else {
                    customUrl = urlInput.getText().toString();
                    urlInput.setText(originalUrl);
                }
            }
            // The folder prompt, text and mark are shown only for the bookmark option.
            boolean selectPositionEnabled = (view.getId() == R.id.favorite_dialog_save_to_bookmark);
            positionPrompt.setVisibility(selectPositionEnabled ? View.VISIBLE : View.GONE);
            positionText.setVisibility(selectPositionEnabled ? View.VISIBLE : View.GONE);
            positionMark.setVisibility(selectPositionEnabled ? View.VISIBLE : View.GONE);
            break;
        case R.id.favorite_dialog_page_position:
            // The picker is handed off through EventDispatcher rather than shown here. The choice
            // comes back in onFolderSelected, which updates the label only when a different folder
            // is picked.
            final FolderPicker folderPicker = FolderPicker.newInstance();
            folderPicker.setListener(new FolderPickerListener() {
                @Override
                public void onFolderSelected(BookmarkFolder bookmarkFolder) {
                    if (bookmarkFolder != FavoriteDialog.this.selectedPosition) {
                        FavoriteDialog.this.selectedPosition = bookmarkFolder;
                        positionText.setText(bookmarkFolder.getTitle());
                    }
                }

                @Override
                public void onCancel() {

                }
            });
            EventDispatcher.post(new FolderPickerEvent(folderPicker));
            break;
        case R.id.ok:
            int selectedSaveOptionId = selectedSaveOption.getId();
            // The dialog closes only on a true result; the start page target also logs a
            // statistics event.
            if (saveByTarget(selectedSaveOptionId)) {
                if (selectedSaveOptionId == R.id.favorite_dialog_save_to_startpage) {
                    Statistics.logEvent(Statistics.Category.UI, Statistics.Action.FAV_FROM_FM_BOOKMARK);
                }
                close();
            }
            break;
        default:
            close();
            break;
        }
    }

    @Override
    public void close() {
        Activity activity = getActivity();
        // Hides the soft keyboard for whichever view holds focus before the dialog goes away.
        View v = activity.getCurrentFocus();
        IMEController.hideKeyboard(v);
        super.close();
    }

    private boolean saveByTarget(int selectedSaveOptionId) {
        String title = titleInput.getText().toString();
        String url = urlInput.getText().toString();
        switch (selectedSaveOptionId) {
        case R.id.favorite_dialog_save_to_startpage:
            return addToSpeedDial(title, url);
        case R.id.favorite_dialog_save_to_savedpage:
            return saveToSavedPages(title);
        case R.id.favorite_dialog_save_to_bookmark:
            return addBookmark(title, url);
        case R.id.favorite_dialog_save_to_launcher:
            return addToLauncher(title, url);
        default:
            return false;
        }
    }

    private boolean addToSpeedDial(String title, String url) {
        SpeedDialManager.getInstance().addFavorite(title, null, url);
        showToast(R.string.tooltip_added_to_speed_dial);
        return true;
    }

    private boolean addBookmark(String title, String url) {
        BookmarkManager bookmarkManager = BookmarkManager.getInstance();
        // A returned id of 0 or less keeps the dialog open with no message. selectedPosition is
        // the folder the picker last set, or null if none was picked.
        long id = bookmarkManager.addBookmarkInFolder(title, url, selectedPosition);
        return id > 0;
    }

    /**
     * Compares Build.MANUFACTURER case-insensitively against a fixed list of manufacturers.
     */
    private boolean isLauncherShortcutUnsupported() {
        return "Meizu".equalsIgnoreCase(Build.MANUFACTURER) || "BBK".equalsIgnoreCase(Build.MANUFACTURER)
                || "vivo".equalsIgnoreCase(Build.MANUFACTURER) || "K-Touch".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * The confirmation toast is shown only on custom ROMs or for one further manufacturer;
     * elsewhere the shortcut is added silently.
     */
    private boolean shouldShowLauncherToast() {
        if (DeviceInfoUtils.isCustomRom() || "LGE".equalsIgnoreCase(Build.MANUFACTURER)) {
            return true;
        } else {
            return false;
        }
    }

    private boolean addToLauncher(String title, String url) {
        Activity activity = getActivity();
        LauncherShortcutManager.getInstance().addUrlShortcut(activity, title, url);
        if (shouldShowLauncherToast()) {
            showToast(R.string.favorite_dialog_save_to_launcher_successed);
        }
        return true;
    }

    // Saving happens asynchronously once a folder is chosen; the dialog closes itself afterwards
    private boolean saveToSavedPages(final String title) {
        SavedPageManager.getInstance().ensureFolderSelected(new Runnable() {
            @Override
            public void run() {
                // A null tab counts as success. The getActivity() checks skip all UI work if the
                // fragment has lost its activity before this callback runs.
                if (currentTab == null || currentTab.savePage(title)) {
                    if (getActivity() != null) {
                        close();
                    }
                } else if (getActivity() != null) {
                    OpThemedToast.makeText(getActivity(), R.string.savedpage_save_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Returning false stops onClick from closing the dialog before the save finishes.
        return false;
    }

    private void showToast(int resId) {
        // One Toast is created lazily and then reused, so a new message replaces the text of the
        // last one instead of queueing another toast.
        if (toast == null) {
            toast = OpThemedToast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
        }
        toast.show();
    }

}
