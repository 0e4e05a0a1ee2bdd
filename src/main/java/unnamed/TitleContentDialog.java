/*
 * Transparent alert dialog with a title, a content line and one button that only dismisses it.
 * Content is set through the chainable setContent before the first show, since onCreate copies it
 * into the view only once. Empty or null values leave the layout's text in place.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.mtt.R;

public class TitleContentDialog extends Dialog {
    private String title;
    private String content;

    public TitleContentDialog(Context context) {
        super(context, R.style.transparent_dialog);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_dialog_alert);

        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(com.pw.R.id.title)).setText(title);
        }

        if (!TextUtils.isEmpty(content)) {
            ((TextView) findViewById(com.pw.R.id.content)).setText(content);
        }
        // The button only dismisses; no listener or event is involved.
        findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public TitleContentDialog setContent(String content) {
        this.content = content;
        return this;
    }
}
