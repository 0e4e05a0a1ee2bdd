/*
 * Binds LazyLoader to an ImageView: the loading and state resources it inherits, loadingRes and
 * stateRes, are shown as the view's image.
 */
package unnamed;

import android.util.AttributeSet;
import android.widget.ImageView;

class ImageViewStateHelper extends LazyLoader<ImageView> {
   public ImageViewStateHelper( ImageView view,  AttributeSet attrs) {
        super(view, attrs);
    }

    @Override
    protected  void applyLoading() {
        view.setImageResource(loadingRes);
    }

    @Override
    protected void applyStateIcon() {
        view.setImageResource(stateRes);
    }
}
