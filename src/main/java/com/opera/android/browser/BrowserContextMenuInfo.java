package com.opera.android.browser;

import android.graphics.Rect;

import com.opera.android.op.WebReferrerPolicy;

/**
 * What a long press on a page hit: BrowserContextMenu builds its items from it, and the tab acts
 * on the picked item with its URLs and the touched rectangle.
 */
public interface BrowserContextMenuInfo extends ContextMenuInfo {
    boolean isLink();

    /** A link that can be downloaded (not a mail link). */
    boolean canSaveLink();

    boolean isImage();

    /** Audio or video. */
    boolean isDownloadable();

    boolean hasSelectableText();

    boolean isEditable();

    boolean isPassword();

    boolean isReadOnly();

    /** A text field of a form that a search engine can be made from. */
    boolean isSearchable();

    String getLinkUrl();

    String getImageUrl();

    String getReferrer();

    WebReferrerPolicy getReferrerPolicy();

    String getSearchFormUrl();

    Rect getTouchRect();
}
