/*
 * Pager adapter that builds each page's view through the abstract createView, adds it to the
 * container and keeps it in a sparse array keyed by position until destroyItem removes it. Because
 * every item reports POSITION_NONE, the pager rebuilds all pages whenever notifyDataSetChanged is
 * called.
 */
package unnamed;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

public abstract class SparseViewPagerAdapter extends PagerAdapter {

    private SparseArray<View> views = new SparseArray<View>();

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createView(container, position);
        container.addView(view);

        views.put(position, view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        bindView(view, position);
        container.removeView(view);
        views.remove(position);
    }

    abstract View createView(ViewGroup container, int position);

    abstract void bindView(View view, int position);

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

}
