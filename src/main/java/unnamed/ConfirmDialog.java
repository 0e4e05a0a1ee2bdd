/*
 * Shows a dialog with no window title bar, holding a title, a message, a secondary message and two
 * buttons, and reports which button was pressed. The setters only store texts and listeners, and
 * onCreate reads them once, so they must be set before the dialog is first shown. Views are looked
 * up by resource name through ResourceUtils. Either button dismisses the dialog before calling its
 * listener.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ConfirmDialog extends Dialog {

    private String title;
    private String content;
    private String subContent;
    private String confirmText;
    private String cancelText;

    private CancelListener cancelListener;
    private ConfirmListener confirmListener;

    public ConfirmDialog(Context context) {
        super(context);
        // Runs in the constructor, before onCreate calls setContentView, because Android requires
        // requestWindowFeature to come before content is set.
        hideTitleBar();
    }

    private void hideTitleBar() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtils.findLayoutRes(getContext(), "bxb_dialog"));
        TextView titleView = findViewById(ResourceUtils.findIdRes(getContext(), "title"));
        // A null or empty title hides the title view; an empty sub-content does the same for its
        // view below.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }
        TextView contentView = findViewById(ResourceUtils.findIdRes(getContext(), "content"));
        // The content is set even when null, which leaves the text view empty.
        contentView.setText(content);
        TextView subContentView = findViewById(ResourceUtils.findIdRes(getContext(), "sub_content"));
        if (TextUtils.isEmpty(subContent)) {
            subContentView.setVisibility(View.GONE);
        } else {
            subContentView.setText(subContent);
        }
        TextView cancelView = findViewById(ResourceUtils.findIdRes(getContext(), "cancel"));
        // An empty button text keeps whatever label the layout gives that button.
        if (!TextUtils.isEmpty(cancelText)) {
            cancelView.setText(cancelText);
        }
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
        TextView confirmView = findViewById(ResourceUtils.findIdRes(getContext(), "confirm"));
        if (!TextUtils.isEmpty(confirmText)) {
            confirmView.setText(confirmText);
        }
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onConfirmClicked();
            }
        });
    }

    public void setTitleText(String text) {
        this.title = text;
    }

    public void setContent(String text) {
        this.content = text;
    }

    public void setSubContent(String text) {
        this.subContent = text;
    }

    public void setConfirmText(String confirmText) {
        this.confirmText = confirmText;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setCancelListener(CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * Dismisses first, then notifies; with no listener set, the click only closes the dialog.
     */
    private void onCancelClicked() {
        dismiss();
        if (cancelListener != null) {
            cancelListener.onCancelled();
        }
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    private void onConfirmClicked() {
        dismiss();
        if (confirmListener != null) {
            confirmListener.onConfirmed();
        }
    }

    public interface CancelListener {
        void onCancelled();
    }

    public interface ConfirmListener {
        void onConfirmed();
    }
}
