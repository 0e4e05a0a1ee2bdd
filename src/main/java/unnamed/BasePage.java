/*
 * Base for one page of a tabbed pager. A subclass supplies a layout, a title string and a context
 * menu, and this class inflates the page and a cached tab indicator and tracks whether the menu is
 * shown. Clicks and key-ups become TabSelectedEvent, BackEvent and ContextMenuEvent posts. The
 * shown flag stops repeated show or hide calls from posting twice.
 */
package unnamed;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.tencent.mtt.R;

public abstract class BasePage implements PagerPage {
    private final Context mContext;
    private int mIndex;
    private View mIndicatorView;
    private View mContextMenu;
    private final int mLayoutId;
    private final int mTextId;
    private final int mIconId;
    private boolean mIsContextMenuShown;

    public BasePage(Context context, int layoutId, int idString, int idDrawable) {
        // -1 means no indicator exists yet, so clicks cannot post a tab selection until
        // createIndicatorView records the position.
        this.mIndex = -1;
        this.mContext = context;
        this.mLayoutId = layoutId;
        this.mTextId = idString;
        this.mIconId = idDrawable;
    }

    @Override
    public View createPageView() {
        return View.inflate(this.getContext(), this.mLayoutId, null);
    }

    @Override
    public void destroyPageView() {}

    @Override
    public View createIndicatorView(int pos) {
        // The indicator is built once. Later calls return the cached view and keep the first
        // position, even if a different pos is passed.
        if (this.mIndicatorView == null) {
            TextView view = (TextView)View.inflate(this.getContext(), R.layout.tab_indicator_view, null);
            view.setText(this.mTextId);
            this.mIndex = pos;
            this.mIndicatorView = view;
        }
        return this.mIndicatorView;
    }

    @Override
    public View getPageContextMenu() {
        return this.mContextMenu;
    }

    @Override
    public String getTitle() {
        return this.mContext.getResources().getString(this.mTextId);
    }

    @Override
    public void onClick(View view) {
        if (view == this.mIndicatorView && this.mIndex >= 0) {
            EventDispatcher.post(new TabSelectedEvent(this.mIndex));
        }

        // Every click ends by setting the menu state: only the menu button can open it, and any
        // other click, the back button included, closes it.
        boolean shouldBeShown = false;
        switch (view.getId()) {
            case R.id.context_menu_button: {
                shouldBeShown = !this.mIsContextMenuShown;
                break;
            }
            case R.id.back: {
                if (this.mIsContextMenuShown) break;
                this.handleBack();
                break;
            }
        }
        this.showContextMenu(shouldBeShown);
    }

    @Override
    public boolean onKeyUp(int keyCode) {
        boolean bl = true;
        boolean handled;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = this.mIsContextMenuShown;
            this.showContextMenu(false);
            // Back counts as handled only if it closed an open menu. With the menu hidden it
            // returns false, so the caller can act on the key.
            handled = this.mIsContextMenuShown != handled ? bl : false;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            this.showContextMenu(!this.mIsContextMenuShown);
            handled = bl;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    public void onDestroy() {}

    public Context getContext() {
        return this.mContext;
    }

    @Override
    public void showContextMenu(boolean show) {
        if (show != this.mIsContextMenuShown) {
            if (show && this.mContextMenu == null) {
                this.mContextMenu = this.createContextMenu();
                // With no menu from the subclass, nothing is posted and the flag stays false, so
                // the menu button and key have no effect.
                if (this.mContextMenu == null) {
                    return;
                }
                this.mContextMenu.setOnClickListener(this);
            }
            EventDispatcher.post(new ContextMenuEvent(show));
            this.mIsContextMenuShown = show;
        }
    }

    protected void handleBack() {
        EventDispatcher.post(new BackEvent());
    }

    protected abstract View createContextMenu();
}
