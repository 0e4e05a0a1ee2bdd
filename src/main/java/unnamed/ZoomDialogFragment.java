/*
 * Shows a bottom dialog with zoom in and zoom out buttons for the current tab's text size, plus a
 * translucent dim layer over the activity. The buttons post ZoomChangedEvent along with the label
 * to update; with no tab or on a start page they are disabled instead. The dim view is added to
 * the activity's drag_area and fades in when the view is created, then fades out and is removed on
 * dismiss.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.settings.SettingsManager;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.SystemUtil;
import com.opera.android.utilities.UrlUtils;
import com.tencent.mtt.R;

public class ZoomDialogFragment extends DialogFragment {
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SettingsManager se = SettingsManager.getInstance();
        // The theme follows night mode as it stands when the dialog is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, se.isNightMode() ? R.style.NightModeOperaDialog
                : R.style.OperaDialog);

    }

    @Override
    public void onStart() {
        // Window size and position are set before super.onStart, which shows the dialog: full
        // screen width less 20dp, raised 10dp from the bottom edge.
        getDialog().getWindow().getAttributes().width = getResources().getDisplayMetrics().widthPixels - DisplayUtil.dpToPx(20.0f);
        getDialog().getWindow().getAttributes().y = DisplayUtil.dpToPx(10.0f);
        getDialog().getWindow().setGravity(Gravity.BOTTOM);
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setCanceledOnTouchOutside(true);
        // System dimming is cleared because the dim view added below takes its place.
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.control_center_dialog, container, false);
        getDialog().getWindow().setWindowAnimations(DeviceInfoUtils.isPortrait(getActivity())
                ? R.style.functionMenuBottomDialogAnimation
                : R.style.landscapeFunctionMenuBottomDialogAnimation
        );
        Tab tab = SystemUtil.getMainActivity().getTabManager().getCurrentTab();

        if (tab != null && !UrlUtils.isStartpageUrl(tab.getUrl())) {
            final TextView textView = (TextView) layout.findViewById(R.id.current_text_size);
            int pageZoom = tab.getTabController().getPageSettings().getTextZoom();
            // A zoom of zero or below keeps the layout's default label.
            if (pageZoom > 0) {
                textView.setText(pageZoom + "%");
            }
            View.OnClickListener clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean increase = v.getId() == R.id.zoom_in;
                    // The label travels with the event so the handler can write the new size into
                    // it.
                    EventDispatcher.post(new ZoomChangedEvent(increase, textView));
                }
            };
            layout.findViewById(R.id.zoom_in).setOnClickListener(clickListener);
            layout.findViewById(R.id.zoom_out).setOnClickListener(clickListener);
        } else {
            ViewGroup textSizeChanger = (ViewGroup) layout.findViewById(R.id.text_size_changer);
            textSizeChanger.setEnabled(false);
            // Only direct children are disabled; the loop does not go deeper.
            for (int i = 0; i < textSizeChanger.getChildCount(); i++) {
                textSizeChanger.getChildAt(i).setEnabled(false);
            }
        }
        rootView = createDimView();
        animateVisibility(true);
        return layout;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Skips the fade when the fragment is detached or being removed, since animateVisibility
        // needs getActivity.
        if (!isAdded() || isRemoving()) {
            return;
        }
        animateVisibility(false);
    }

    private void animateVisibility(final boolean visible) {
        final ViewGroup dragArea = (ViewGroup) getActivity().findViewById(R.id.drag_area);
        if (visible) {
            dragArea.addView(rootView);
        }
        // Showing fades alpha from 0 to 1 and hiding from 1 to 0, each over 500 ms. The view
        // leaves drag_area only after the fade-out ends, so it stays visible while it fades.
        float from = visible ? 0f : 1f;
        float to = 1 - from;
        rootView.setAlpha(from);
        ViewPropertyAnimator animator = rootView.animate().alpha(to).setDuration(500);
        if (!visible) {
            animator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dragArea.removeView(rootView);
                }
            });
        }
        animator.start();
    }

    private View createDimView() {
        View dimView = new View(getActivity());
        dimView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Black at alpha 0x33, about 20% opacity.
        dimView.setBackgroundColor(0x33000000);
        return dimView;
    }
}
