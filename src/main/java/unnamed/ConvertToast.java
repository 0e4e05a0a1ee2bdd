/*
 * Builds a centred, short-duration toast from an inflated custom layout whose text view shows the
 * given message. The constructor does all the setup, and show() only displays the prepared toast,
 * so it can be called again to show the same message.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.nightmode.NightModeTextView;
import com.tencent.mtt.R;

public class ConvertToast {

    private Toast toast;

    public ConvertToast(Context context, String message) {
        View view = LayoutInflater.from(context).inflate(R.layout.user_center_convert_transition_toast, null);
        NightModeLinearLayout toastLiner = (NightModeLinearLayout) view.findViewById(R.id.toast_liner);
        NightModeTextView toastTips = (NightModeTextView) view.findViewById(R.id.toast_tips);

        // The container is forced to a fixed 286 by 60 dp box, converted to pixels for the current
        // screen density.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int) HttpUtils.dpToPx(context, 286), (int) HttpUtils.dpToPx(context, 60));
        toastLiner.setLayoutParams(layoutParams);
        toastTips.setText(message);

        toast = new Toast(context);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(view);
    }

    public void show() {
        toast.show();
    }
}
