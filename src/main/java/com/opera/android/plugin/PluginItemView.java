/*
 * A list row that inflates its own layout and shows a plugin's icon, caption and an optional
 * status line under the caption.
 */
package com.opera.android.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarino.browser.R;

public class PluginItemView extends LinearLayout {

    private final ImageView iconView;
    private final TextView captionView;
    private final TextView statusView;

    public PluginItemView(Context context) {
        super(context);
        // attachToRoot is true, so the inflated views become children of this LinearLayout and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.plugin_item_view, this, true);

        iconView = (ImageView) findViewById(R.id.image);
        captionView = (TextView) findViewById(R.id.caption);
        statusView = (TextView) findViewById(R.id.status);
    }

    public void setCaption(String caption) {
        captionView.setText(caption);
    }

    /**
     * Accepts either an Integer drawable resource id or a Bitmap. Any other value, including null,
     * leaves the current image as it is, and only fails when assertions are enabled.
     */
    public void setIcon(Object icon) {
        if (icon instanceof Integer) {
            iconView.setImageResource((Integer)icon);
        } else if (icon instanceof Bitmap) {
            iconView.setImageBitmap((Bitmap)icon);
        } else {
            assert(false): "should never be reached";
        }
    }

    public void setStatus(String status) {
        // An empty or null status hides the status line and centers the caption vertically. A
        // non-empty status pushes the caption to the bottom so the status fits under it.
        captionView.setGravity(TextUtils.isEmpty(status) ? Gravity.CENTER_VERTICAL : Gravity.BOTTOM);
        statusView.setVisibility(TextUtils.isEmpty(status) ? GONE : VISIBLE);
        statusView.setText(status);
    }
}
