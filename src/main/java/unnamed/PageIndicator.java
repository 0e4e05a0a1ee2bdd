/*
 * Contract for a view showing a position within a page count, optionally animated.
 */
package unnamed;

import android.view.View;

public interface PageIndicator {

    public View getView();

    public void setPageCount(int newCount);

    public void setListener(Listener l);

    public void setAnimated(boolean animated);

    public int getPosition();

    public void setPosition(int position);

    public static interface Listener {
    }

}
