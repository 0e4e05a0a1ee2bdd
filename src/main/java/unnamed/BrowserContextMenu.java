/*
 * Fills the menu for a long-press on a page from the HitTestContext flags and lets
 * ContextMenuBuilder place and show it. showContextMenu clears the previous items, adds entries in
 * a fixed order, then calls the base method, which shows nothing and returns null when no entry
 * was added. Link entries can appear together with image entries, while image, video or audio, and
 * text selection are mutually exclusive branches. Editable-field entries come last.
 */
package unnamed;

import android.view.View;

import com.opera.android.OperaMainActivity;
import com.opera.android.custom_views.WrappingPopupMenu;
import com.opera.android.utilities.ClipboardUtils;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.SystemUtil;
import com.tencent.mtt.R;

public class BrowserContextMenu extends ContextMenuBuilder<HitTestContext> {
    public BrowserContextMenu(ActionListener<HitTestContext> actionListener) {
        super(actionListener);
    }

    @Override
    public WrappingPopupMenu showContextMenu(OperaMainActivity activity, View rootView, HitTestContext context) {
        clearMenuItems();
        // Items that open a tab are still added but disabled once the tab count reaches the device
        // limit.
        boolean canOpenNewTab = activity.getTabManager().getTabCount() < DeviceInfoUtils.getMaxTabCount();
        if (context.isLink()) {
            addMenuItem(R.string.ctx_menu_open_in_new_tab, ContextMenuBuilder.MenuAction.OPEN_IN_NEW_TAB, canOpenNewTab);
            addMenuItem(R.string.ctx_menu_open_in_new_tab_background, ContextMenuBuilder.MenuAction.OPEN_IN_NEW_TAB_BACKGROUND, canOpenNewTab);
            addMenuItem(R.string.ctx_menu_copy_link_address, ContextMenuBuilder.MenuAction.COPY_LINK_ADDRESS);
            // Mail links get no download entry; every download entry also depends on
            // SystemUtil.isDownloadAvailable.
            if (!context.isMailLink() && SystemUtil.isDownloadAvailable()) {
                addMenuItem(R.string.ctx_menu_download, ContextMenuBuilder.MenuAction.SAVE_LINK);
            }
        }
        if (context.isImage()) {
            addMenuItem(R.string.ctx_menu_open_image, ContextMenuBuilder.MenuAction.OPEN_IMAGE, canOpenNewTab);
            addMenuItem(R.string.ctx_menu_share_image, ContextMenuBuilder.MenuAction.SHARE_IMAGE);
            if (SystemUtil.isDownloadAvailable()) {
                addMenuItem(R.string.ctx_menu_save_image, ContextMenuBuilder.MenuAction.SAVE_URL);
            }
        } else if ((context.isVideo() || context.isAudio())) {
            if (SystemUtil.isDownloadAvailable()) {
                addMenuItem(R.string.ctx_menu_download, ContextMenuBuilder.MenuAction.SAVE_URL);
            }
        } else if (context.allowsTextSelection()) {
            addMenuItem(R.string.ctx_menu_select_text, ContextMenuBuilder.MenuAction.SELECT_TEXT);
        }

        // Paste and the search-engine entry need an editable field that is not a password field.
        if (context.isEditText() && !context.isPassword() && !context.isNotEditable()) {
            if (ClipboardUtils.hasText()) {
                addMenuItem(R.string.ctx_menu_paste, ContextMenuBuilder.MenuAction.PASTE);
            }

            // This entry appears only while SearchEngineManager reports isUpdating and the field
            // has searchable text.
            if (context.hasSearchableText() && SearchEngineManager.getInstance().isUpdating()) {
                addMenuItem(R.string.ctx_menu_add_search_engine, ContextMenuBuilder.MenuAction.ADD_SEARCH_ENGINE);
            }
        }

        return super.showContextMenu(activity, rootView, context);
    }

    @Override
    protected WrappingPopupMenu createMenu(OperaMainActivity activity) {
        // Swaps in the browser menu layout while keeping the same bubble layout as the base class.
        return (WrappingPopupMenu) MenuPopup
            .createFromLayout(activity, R.layout.browser_popup_menu_wrapping, R.layout.popup_bubble_wrapping);
    }
}
