/*
 * A non-interactive anchored popup that shows a single text tip and closes itself whenever it is
 * asked to update its visibility.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.tencent.mtt.R;

public class TipPopup extends AnchoredPopup implements Popup {

    public TipPopup(Context context) {
        super(context);
    }

    /**
     * Inflates the given layout as the anchor view and sets the string resource textId on its
     * tip_text child, so the layout must contain that id.
     */
    public static TipPopup create(Context context, int layoutId, int textId) {
        TipPopup popup = new TipPopup(context);
        popup.setAnchorLayout(layoutId);
        ((TextView) popup.getAnchorView().findViewById(R.id.tip_text))
                .setText(textId);
        return popup;
    }

    @Override
    protected void initClickListener() {
        super.initClickListener();
        setOnClickListener(null);
        setClickable(false);
        setFocusable(false);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void updateVisibility() {
        dismiss();
    }
}
