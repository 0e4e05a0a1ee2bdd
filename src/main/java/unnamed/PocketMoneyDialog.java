/*
 * Wraps a bottom-anchored, full-width dialog that offers an earn action. The constructor builds
 * the dialog and then wires the earn button to the listener, so the dialog exists before anything
 * is bound to it. Tapping the button dismisses the dialog, calls the listener, then posts a page
 * event for the task page.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.opera.android.EventDispatcher;
import com.tencent.mtt.R;

public class PocketMoneyDialog {

    public interface EarnListener {
        void onEarn();
    }

    private Dialog dialog;
    private Context context;

    public PocketMoneyDialog(Context context, EarnListener earnListener) {
        this.context = context;

        createDialog();
        bindEarnButton(earnListener);
    }

    private void createDialog() {
        // The null check limits creation to once per instance; the constructor is the only caller
        // shown.
        if (dialog == null) {
            dialog = new Dialog(context, R.style.time_dialog);
            dialog.setCancelable(false);
            // requestWindowFeature has to run before setContentView, otherwise the platform
            // throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.user_center_pocket_money_dialog);
            Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM);
            dialog.setCanceledOnTouchOutside(true);
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(dm);
            window.setWindowAnimations(R.style.dialogstyle);
            WindowManager.LayoutParams params = window.getAttributes();
            // The width is set to the full display width in pixels, read from the default display,
            // so the bottom dialog spans the screen.
            params.width = dm.widthPixels;
            window.setAttributes(params);
        }
    }

    public void bindEarnButton(final EarnListener listener) {
        dialog.findViewById(R.id.earn_money).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onEarn();
                EventDispatcher.post(new PageEvent(PageEvent.PageSource.TASK_PAGE));
            }
        });
    }

    public void show() {
        dialog.show();
    }
}
