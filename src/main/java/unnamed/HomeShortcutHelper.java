/*
 * Creates home-screen launcher shortcuts and records which built-in ones were added. addShortcut
 * resolves a label and icon for a ShortcutType and asks DrarinoUtils to create the shortcut with
 * an intent from IntentHandler. It then adds the type's name to a comma-joined set stored under
 * the "shortcut" setting and shows a toast. isShortcutAdded reads that same stored set, so
 * addShortcutIfMissing only creates a shortcut whose name is not yet recorded. addUrlShortcut
 * builds a bookmark shortcut instead, using a loaded launcher icon when one exists and a bundled
 * icon otherwise, and records nothing.
 */
package unnamed;

import com.opera.android.OpThemedToast;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.Toast;

import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DrarinoUtils;
import com.tencent.mtt.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class HomeShortcutHelper {
    /**
     * Lazily created in getInstance; the recorded names live in settings, not in this object.
     */
    private static HomeShortcutHelper instance;

    /**
     * Each constant's name is the token stored in the recorded-shortcut set, so renaming one
     * leaves existing records unmatched.
     */
    public enum ShortcutType {
        NEWSFLOW("newsflow");

        private String mName;

        private ShortcutType(String name) {
            this.mName = name;
        }

        public String getName() {
            return this.mName;
        }

    }

    private HomeShortcutHelper() {

    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static HomeShortcutHelper getInstance() {
        if (null == instance) {
            instance = new HomeShortcutHelper();
        }
        return instance;
    }

    public void addShortcut(Context context, ShortcutType type) {
        // A null type creates nothing and shows no toast.
        if (null == type) {
            return;
        }

        String shortName = "";
        int iconRes = 0;
        switch (type) {
            case NEWSFLOW:
                shortName = context.getString(R.string.shortcut_name_newsflow);
                iconRes = R.drawable.icon_newsflow;
                break;
            default:
                // never happen
                break;
        }

        DrarinoUtils.createShortcutIfAbsent(context, shortName, Intent.ShortcutIconResource.fromContext(context, iconRes), createShortcutIntent(context, type));
        // The name is recorded once the create call returns; isShortcutAdded relies on this record
        // rather than on the launcher.
        addShortcutName(type.getName());
        OpThemedToast.makeText(context, context.getString(R.string.shortcut_add_toast, shortName), Toast.LENGTH_SHORT).show();
    }

    public void addShortcutIfMissing(Context context, ShortcutType type) {
        if (! isShortcutAdded(type)) {
            addShortcut(context, type);
        }
    }

    private Intent createShortcutIntent(Context context, ShortcutType type) {
        Intent intent = null;
        switch (type) {
            case NEWSFLOW:
                intent = IntentHandler.createNewsFlowIntent(context, true);
                break;
            default:
                // never happen
                break;
        }
        return intent;
    }

    private void addShortcutName(String name) {
        updateShortcutNames(name, true);
    }

    private Set<String> getShortcutNames() {
        // get shortcut names
        String shortcutNamesStr = SettingsManager.getInstance().getString("shortcut");
        String[] arr = TextUtils.split(shortcutNamesStr, ",");
        // The set drops duplicates, e.g. a stored "newsflow,newsflow" reads back as the single
        // name "newsflow".
        return new HashSet<String>(Arrays.asList(arr));
    }

    private void saveShortcutNames(Set<String> names) {
        // Join order follows the HashSet, so the stored order carries no meaning; only membership
        // is read back.
        String shortcutNamesStr = TextUtils.join(",", names);
        // save shortcut names
        SettingsManager.getInstance().putString("shortcut", shortcutNamesStr);
    }

    /**
     * Rebuilds the whole stored string on every change: stored "newsflow" plus an added "x" saves
     * "newsflow,x" or "x,newsflow".
     */
    private void updateShortcutNames(String name, boolean add) {
        // get shortcut names
        Set<String> shortcutNameSet = getShortcutNames();
        // modify shortcut names
        if (add) {
            shortcutNameSet.add(name);
        } else {
            shortcutNameSet.remove(name);
        }
        // save shortcut names
        saveShortcutNames(shortcutNameSet);
    }

    public boolean isShortcutAdded(ShortcutType type) {
        return getShortcutNames().contains(type.getName());
    }

    public void addUrlShortcut(Context context, String bookmarkTitle, String bookmarkURL) {
        // The icon lookup is keyed by the bookmark URL; when a bitmap is found it is also put into
        // the intent extras before the bitmap-based creation call.
        Intent intent = IntentHandler.createBookmarkIntent(context, bookmarkURL);
        Bitmap icon = IconLoader.getInstance().getLauncherIcon(bookmarkURL);
        if (null != icon) {
            intent.putExtra(Intent.EXTRA_SHORTCUT_ICON, icon);
            DrarinoUtils.createShortcutWithBitmap(context, bookmarkTitle, icon, intent);
        } else {
            // Without a loaded icon, falls back to the bundled bookmark drawable.
            DrarinoUtils.createShortcutIfAbsent(
                    context,
                    bookmarkTitle,
                    Intent.ShortcutIconResource.fromContext(context, R.drawable.bookmark_icon),
                    intent);
        }
    }
}
