package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarino.browser.R;

/**
 * The last card of a news list: it shows whether more news can be loaded, are loading, have run
 * out or failed, and passes a click on to its listener while more can be loaded.
 */
public class FooterView extends LinearLayout {

    public enum FooterState {
        Normal,
        Loading,
        TheEnd,
        LoadError
    }

    private final TextView textView;
    private FooterState state = FooterState.Normal;
    private View.OnClickListener footerClickListener;

    public FooterView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        textView = new TextView(context);
        addView(textView);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (footerClickListener != null
                        && (state == FooterState.Normal || state == FooterState.LoadError)) {
                    footerClickListener.onClick(v);
                }
            }
        });
        setState(FooterState.Normal);
    }

    public void setOnFooterClickListener(View.OnClickListener listener) {
        footerClickListener = listener;
    }

    public FooterState getState() {
        return state;
    }

    public void setState(FooterState state) {
        this.state = state;
        switch (state) {
            case Loading:
                textView.setText(R.string.news_footer_loading);
                break;
            case TheEnd:
                textView.setText(R.string.news_footer_the_end);
                break;
            case LoadError:
                textView.setText(R.string.click_to_retry);
                break;
            default:
                textView.setText(R.string.news_footer_load_more);
                break;
        }
    }
}
