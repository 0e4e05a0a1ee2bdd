/*
 * Keeps the popup's input float bar hidden except while input is locked for editing and the soft
 * keyboard is shown. Two flags, focused from EditLockEvent and keyboardShown from
 * onSoftKeyboardChanged, change only on a real change, and each change calls disableOverlapAnchor
 * to show or hide the bar. The event listener is registered in the constructor and unregistered in
 * dismiss.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.opera.android.EventDispatcher;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.ViewUtils;
import com.tencent.mtt.R;

/**
 * Suggestion popup whose input float bar is shown only while the input is
 * focused and the soft keyboard is shown.
 */
class KeyboardFloatBar extends SuggestionPopup2 {
    private final View floatBar;
    private boolean focused;
    private boolean keyboardShown;
    private final FocusEventListener listener5;

    public KeyboardFloatBar(Context context, SpeedDialListAdapter adapter,
                            boolean compatibilityMode) {
        super(context, adapter, compatibilityMode);
        floatBar = rootView.findViewById(R.id.input_float_bar);
        floatBar.setVisibility(View.GONE);
        // Until the first keyboard callback, keyboardShown starts true in portrait and false
        // otherwise.
        keyboardShown = DeviceInfoUtils.isPortrait(context);
        // Make float bar visible iff focused and keyboard is visible
        listener5 = new FocusEventListener();
        EventDispatcher.register(listener5);
    }

    @Override
    public void dismiss() {
        EventDispatcher.unregister(listener5);
        super.dismiss();
    }

    @Override
    public void onSoftKeyboardChanged(boolean shown) {
        if (keyboardShown == shown) {
            return;
        }
        keyboardShown = shown;
        disableOverlapAnchor();
    }

    /**
     * When both flags are true the bar fades in; otherwise any running animation is cancelled and
     * the bar is hidden.
     */
    private void disableOverlapAnchor() {
        if (focused && keyboardShown) {
            animateIn();
        } else {
            floatBar.clearAnimation();
            ViewUtils.setVisibility(floatBar, View.GONE);
        }
    }

    private void animateIn() {
        // A bar that is already visible is left alone, so repeated calls do not restart the 350 ms
        // fade from alpha 0.
        if (floatBar.getVisibility() != View.VISIBLE) {
            floatBar.setVisibility(View.VISIBLE);
            floatBar.setAlpha(0f);
            floatBar.animate()
                    .alpha(1)
                    .setDuration(350)
                    .start();
        }
    }

    class FocusEventListener {
        private FocusEventListener() {
        }

        @Subscribe
        public void onFocusChanged(EditLockEvent event) {
            if (focused == event.locked) {
                return;
            }
            focused = event.locked;
            disableOverlapAnchor();
        }
    }
}
