package unnamed;

import android.graphics.Rect;

import com.opera.android.op.WebReferrerPolicy;

/**
 * What a long press on a page hit: the browser context menu builds its items from it, and the tab
 * acts on the chosen item with its URLs and bounds. GestureWebView's WebContextTarget describes a
 * WebView hit.
 */
public interface HitTestContext extends ContextMenuTarget {
    boolean isLink();

    boolean isVideo();

    boolean isImage();

    boolean isAudio();

    boolean isEditText();

    boolean isPlugin();

    boolean isMailLink();

    boolean isNotEditable();

    /** A password field: paste and add-search-engine are not offered in it. */
    boolean isPassword();

    /** A text field of a form that a search engine can be made from. */
    boolean hasSearchableText();

    String getFormUrl();

    boolean allowsTextSelection();

    String getLinkText();

    String getSrcUrl();

    WebReferrerPolicy getReferrerPolicy();

    String getReferrerUrl();

    String getLinkUrl();

    Rect getHitRect();
}
