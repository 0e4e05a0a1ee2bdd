/*
 * Shows a modal loading dialog that back presses and outside touches cannot cancel, and that does
 * not dim what lies behind it. The constructor flag decides in onCreate whether a black backdrop
 * view or an animated image is visible. The image's frame animation starts when the dialog's
 * window attaches and stops when it detaches. Key events are forwarded to the owner activity.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

public class LoadingDialog extends Dialog {

    private boolean showBlackBackdrop;

    public LoadingDialog(Context context, boolean blackBackdrop) {
        super(context, R.style.loading_dialog);
        showBlackBackdrop = blackBackdrop;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_dialog_loading);

        setCancelable(false);
        setCanceledOnTouchOutside(false);
        // A dim amount of zero keeps the content behind undimmed, so any darkening comes only from
        // the black view.
        getWindow().setDimAmount(0);

        View black = findViewById(R.id.black);
        View i = findViewById(com.pw.R.id.image);
        if (showBlackBackdrop) {
            ViewUtils.setVisibility(black, View.VISIBLE);
            ViewUtils.setVisibility(i, View.GONE);
        } else {
            ViewUtils.setVisibility(black, View.GONE);
            ViewUtils.setVisibility(i, View.VISIBLE);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // This needs an owner activity to be set on the dialog; returning false reports the event
        // as not handled by the dialog itself.
        getOwnerActivity().dispatchKeyEvent(event);
        return false;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        ImageView i = (ImageView) findViewById(com.pw.R.id.image);
        // The image's drawable must be an AnimationDrawable, or this cast fails.
        AnimationDrawable animation = (AnimationDrawable) i.getDrawable();
        animation.start();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ImageView i = (ImageView) findViewById(com.pw.R.id.image);
        AnimationDrawable animation = (AnimationDrawable) i.getDrawable();
        animation.stop();
    }
}
