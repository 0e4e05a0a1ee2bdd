/*
 * Contract for one page of a tabbed pager: its page and indicator views, title, context menu, key
 * handling and clicks.
 */
package unnamed;

import android.view.View;

public interface PagerPage extends View.OnClickListener {
    String getTitle();

    View createPageView();
    void destroyPageView();
    View createIndicatorView(int position);
    View getPageContextMenu();
    void onDestroy();
    boolean onKeyUp(int keyCode);
    void showContextMenu(boolean show);
}
