package com.opera.android.marketing;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.opera.android.custom_views.OperaDialog;
import com.opera.android.utilities.SystemUtil;

/**
 * A pushed marketing dialog: title, a custom view (an image) with the message under it, and up to
 * two buttons, each running its action, if it has one, and closing the dialog.
 */
public class MarketingDialog extends OperaDialog {
    private View marketingView;

    public MarketingDialog(Context context) {
        super(context);
    }

    @Override
    public void setCustomView(View view) {
        marketingView = view;
        super.setCustomView(view);
    }

    /** Shown under the custom view, which hides the dialog's own message. */
    public void setMarketingMessage(CharSequence message) {
        if (marketingView instanceof ViewGroup) {
            TextView text = new TextView(getContext());
            text.setText(message);
            ((ViewGroup) marketingView).addView(text);
        } else {
            setMessage(message);
        }
    }

    /** Shows the dialog on the main activity. */
    public static void showDialog(DialogInfo info) {
        MarketingDialog dialog = new MarketingDialog(SystemUtil.getMainActivity());
        dialog.setTitle(info.title);
        dialog.setMessage(info.message);
        for (int i = 0; i < info.buttonTitles.length && i < 2; i++) {
            final Action action = info.buttonActions[i];
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    if (action != null) {
                        action.execute();
                    }
                }
            };
            if (i == 0) {
                dialog.setPositiveButton(info.buttonTitles[i], listener);
            } else {
                dialog.setNegativeButton(info.buttonTitles[i], listener);
            }
        }
        dialog.show();
    }

    /**
     * Run when its marketing dialog button is pressed.
     */
    public interface Action {
        void execute();
    }

    /**
     * What a pushed marketing dialog shows: title, message and one action per button title (null for
     * a button that only closes the dialog).
     */
    public static class DialogInfo {
        public String title;
        public String message;
        public String[] buttonTitles = new String[0];
        public Action[] buttonActions = new Action[0];
    }
}
