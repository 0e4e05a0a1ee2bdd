/*
 * Contract for one page of a pager: its header indicator and horizontal scroll controller, view
 * creation and binding, position and bounds, title, refresh, resume and pause, and a scroll
 * listener.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface PagerPage2 {

    PageIndicator getHeader();

    ObservableHorizontalScrollView getController();

    void setPosition(int position);

    void setBounds(int height, int navigationBarHeight);

    String getTitle(Context context);

    void refresh();

    int getCount2();

    void setView(View view);

    View createView(LayoutInflater inflater, ViewGroup container);

    void bindView(View parent);

    void onResume();

    void onPause();

    void setListener3(StartPageController.PageScrollListener listener);

}
