/*
 * A popup whose content holds a LinearLayout with id item_container. setItems fills it with the
 * given views and inserts a separator between neighbours; a click on any item reports its tag to
 * the ItemListener and detaches the popup. The container is looked up in onViewsInflated, so
 * setAnchorLayout, which both factory methods call, must run before setItems.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.tencent.mtt.R;

import java.util.Iterator;
import java.util.List;

public class MenuPopup extends AnchoredPopup implements View.OnClickListener {
    public interface ItemListener {
        void onItemSelected(Object tag);
    }

    public static MenuPopup create(Context c, int anchorLayout) {
        MenuPopup popup = new MenuPopup(c);
        popup.setAnchorLayout(anchorLayout);
        return popup;
    }

    /**
     * The popup layout's root must be a MenuPopup; it is inflated without a parent.
     */
    public static MenuPopup createFromLayout(Context c, int popupLayout, int anchorLayout) {
        MenuPopup popup = (MenuPopup) LayoutInflater.from(c).inflate(popupLayout, null);
        popup.setAnchorLayout(anchorLayout);
        return popup;
    }

    protected LinearLayout itemContainer;
    private int separatorLayoutRes = R.layout.popup_menu_separator;

    protected ItemListener listener2;

    public MenuPopup(Context c) { super(c); }

    public MenuPopup(Context c, AttributeSet attrs) { super(c, attrs); }

    public MenuPopup(Context c, AttributeSet attrs, int styleAttr) { super(c, attrs, styleAttr); }

    public LinearLayout getItemContainer() { return itemContainer; }

    @Override
    protected void onViewsInflated() {
        itemContainer = (LinearLayout) findViewById(R.id.item_container);
    }

    public void setItemListener(ItemListener listener) { listener2 = listener; }

    private void addItem(View item) {
        item.setOnClickListener(this);
        itemContainer.addView(item);
    }

    protected int getSeparatorLayout() { return separatorLayoutRes;   }

    private void addSeparator(LayoutInflater inflater) { inflater.inflate(getSeparatorLayout(), itemContainer, true); }

    public void setItems(List<View> items) {
        Iterator<View> i = items.iterator();
        // An empty list returns early and leaves the current items in place. Otherwise the old
        // items are cleared, and n items get n-1 separators.
        if( !i.hasNext() ) return;

        itemContainer.removeAllViews();

        LayoutInflater inflater = LayoutInflater.from(getContext());
        addItem(i.next());
        while( i.hasNext() ) {
            addSeparator(inflater);
            addItem(i.next());
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is read before the popup detaches. Unlike dismiss, removeFromParent posts a
        // PopupDismissEvent but does not call the PopupListener's onDismiss.
        if( listener2 != null ) listener2.onItemSelected(v.getTag());
        removeFromParent();
    }
}
