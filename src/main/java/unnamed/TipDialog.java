/*
 * Two-button tip dialog whose texts and listeners are set on the instance before it is shown.
 * showWithTexts stores a title, two body lines and two button labels, then shows the dialog.
 * onCreate inflates the layout, finds the views and wires the buttons; onStart reapplies
 * dismissibility and all texts on every show. Each button dismisses the dialog first and then
 * calls its optional listener. The dismissible flag controls both back-key and outside-touch
 * cancelling.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.opera.android.nightmode.NightModeTextView;
import com.tencent.mtt.R;

public class TipDialog extends Dialog {
    private String firstText;
    private String secondText;

    private NightModeTextView titleView;
    private NightModeTextView firstView;
    private NightModeTextView secondView;

    private View.OnClickListener confirmListener;
    private String confirmText;
    private NightModeTextView confirmView;

    private String cancelText;
    private NightModeTextView cancelView;
    private View.OnClickListener cancelListener;

    private String titleText;



    /**
     * Defaults to true. setDismissible must be called before show to affect the first display;
     * onStart reapplies the flag on later shows.
     */
    private boolean dismissible = true;

    public TipDialog(Context context) {
        super(context, R.style.time_dialog);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_feedback_tip_dialog);


        // These are set again in onStart: onCreate runs only once, so onStart is what picks up a
        // changed flag on later shows.
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);

        titleView = (NightModeTextView) this.findViewById(R.id.dialog_tips_title);
        firstView = (NightModeTextView) this.findViewById(R.id.dialog_tips_first);
        secondView = (NightModeTextView)this.findViewById(R.id.dialog_tips_second);
        confirmView = (NightModeTextView) this.findViewById(R.id.tip_dialog_confirm);
        if (!TextUtils.isEmpty(firstText)){
            firstView.setText(firstText);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }

        // The listener fires after dismiss, so a listener that reopens or replaces the dialog
        // finds it already closed.
        confirmView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(null != confirmListener) {
                    confirmListener.onClick(v);
                }
            }
        });

        cancelView = (NightModeTextView) this.findViewById(R.id.tip_dialog_cancel);
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }

        cancelView.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if(null != cancelListener) {
                    cancelListener.onClick(v);
                }
            }
        });
    }

    public void setDismissible(boolean dismiss) {
        this.dismissible = dismiss;
    }

    public void setConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
    }

    public void setCancelListener(View.OnClickListener listener) {
        cancelListener = listener;
    }

    @Override
    public void onStart() {
        setCancelable(dismissible);
        setCanceledOnTouchOutside(dismissible);

        // An empty or null text leaves the view's current text, which may be the layout default or
        // a value from an earlier show; only the title and the second line are hidden when empty.
        if (!TextUtils.isEmpty(firstText)){
            firstView.setText(firstText);
        }
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }

        if (!TextUtils.isEmpty(titleText)){
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleText);
        }
        else {
            titleView.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(secondText)){
            secondView.setVisibility(View.VISIBLE);
            secondView.setText(secondText);
        }
        else {
            secondView.setVisibility(View.GONE);
        }
    }

    /**
     * Texts are stored before super.show(), because show triggers onCreate on first use and
     * onStart every time, and both read these fields. For example, passing null for first and
     * second keeps the first line's existing text and hides the second line.
     */
    public void showWithTexts(String title, String first, String second, String confirm, String cancel) {
        titleText = title;
        firstText = first;
        secondText = second;
        confirmText = confirm;
        cancelText = cancel;
        super.show();
    }
}
