/*
 * Attaches a popup menu of text options to an anchor view, opened by long press at the last raw
 * touch point. The anchor's touch listener records coordinates and the long-click listener shows
 * the popup. Scrolling hides it and marks a reposition, and the next pre-draw posts it again at
 * the same point after 100 ms unless it was dismissed meanwhile. The dismissed flag is shared by
 * all listeners and the inner popup. Detaching the anchor calls release, which unregisters every
 * listener it added and clears the callback and option references.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.opera.android.utilities.Check;
import com.opera.android.utilities.DeviceInfoUtils;
import com.tencent.mtt.R;

public class LongPressMenu {
    private Context context;
    private OnOptionSelectedListener listener;
    private PopupMenu menu;
    private String[] options;
    private View anchor;
    /**
     * Raw screen coordinates of the latest touch on the anchor, used for both the first show and
     * any reposition.
     */
    private int touchX;
    private int touchY;
    /**
     * Set by a scroll while the menu is open; cleared by the next pre-draw, which reschedules the
     * menu.
     */
    private boolean needsReposition;
    private View.OnAttachStateChangeListener detachListener = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewDetachedFromWindow(View view) {
            release();
        }

        @Override
        public void onViewAttachedToWindow(View view) {

        }
    };

    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            // Only the first pre-draw after a scroll reschedules; clearing the flag keeps later
            // frames from reposting.
            if (needsReposition) {
                needsReposition = false;
                scheduleMenu(100);
            }
            return true;
        }

    };

    private ViewTreeObserver.OnScrollChangedListener scrollListener = new ViewTreeObserver.OnScrollChangedListener() {

        @Override
        public void onScrollChanged() {
            // Hides the popup once per scroll burst; the dismissed check keeps scrolls of a closed
            // menu from scheduling a reposition.
            if (!needsReposition && !dismissed) {
                needsReposition = true;
                if (menu != null) {
                    menu.hide();
                }
            }
        }

    };

    /**
     * Starts true: nothing is shown until a long press.
     */
    private boolean dismissed = true;

    public interface OnOptionSelectedListener {
        void onOptionSelected(int position, String value);
    }

    public LongPressMenu(View anchor, String[] menuItemTitles, OnOptionSelectedListener listener) {
        // Asserts at least one title and a listener; the anchor is dereferenced next, so it must
        // not be null either.
        Check.isTrue(menuItemTitles != null && menuItemTitles.length > 0 && listener != null);
        this.anchor = anchor;
        this.context = this.anchor.getContext();
        this.options = menuItemTitles;
        this.listener = listener;
        attachListeners();
    }

    private void attachListeners() {
        anchor.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                show(touchX, touchY);
                return true;
            }
        });

        anchor.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int) event.getRawX();
                touchY = (int) event.getRawY();
                // Returning false lets the touch reach the anchor's normal handling, which is
                // where the long click is detected.
                return false;
            }
        });

        anchor.addOnAttachStateChangeListener(detachListener);
        anchor.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        anchor.getViewTreeObserver().addOnScrollChangedListener(scrollListener);
        // Built after options is assigned, since the PopupMenu constructor reads options.
        menu = new PopupMenu(context);
    }


    /**
     * Cancels any pending show first, so repeated scrolls leave at most one queued show; a delay
     * of zero or less shows at once.
     */
    private void scheduleMenu(int delayMillis) {
        anchor.removeCallbacks(showMenuRunnable);
        if (delayMillis <= 0) {
            showMenuRunnable.run();
        } else {
            anchor.postDelayed(showMenuRunnable, delayMillis);
        }
    }

    private final Runnable showMenuRunnable = new Runnable() {

        @Override
        public void run() {
            // A dismiss during the delay cancels the reposition.
            if (dismissed) {
                return;
            }

            if (menu != null) {
                menu.showAt(touchX, touchY);
            }
        }

    };

    /**
     * Marks the menu dismissed even if it is already hidden, which also stops a queued reposition
     * from showing it.
     */
    public void dismiss() {
        this.dismissed = true;
        if (menu != null && menu.isShowing()) {
            menu.hide();
        }
    }

    /**
     * Resets any earlier state, then clears dismissed so the scroll and reposition logic track
     * this showing.
     */
    private void show(int x, int y) {
        dismiss();
        dismissed = false;
        menu.showAt(x, y);
    }

    /**
     * Undoes everything attachListeners registered; dismiss runs first so a visible popup closes
     * before the listeners go away.
     */
    public void release() {
        dismiss();
        anchor.setOnLongClickListener(null);
        anchor.setOnTouchListener(null);
        anchor.removeOnAttachStateChangeListener(detachListener);
        detachListener = null;
        anchor.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        preDrawListener = null;
        anchor.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
        scrollListener = null;
        listener = null;
        options = null;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    /**
     * Inner class so item clicks and the touch interceptor share the outer options, listener and
     * dismissed state.
     */
    class PopupMenu {
        private PopupWindow popup;
        private int menuWidth;

        public PopupMenu(Context context) {
            LayoutInflater inflater = LayoutInflater.from(context);
            LinearLayout menuLayout = (LinearLayout) inflater.inflate(R.layout.select_menu_window, null);
            // One TextView per option with a separator between neighbours, so n options add n-1
            // separators.
            for (int i = 0; i < options.length; i++) {
                TextView menuItemView = (TextView) inflater.inflate(R.layout.select_menu_item, menuLayout, false);
                menuItemView.setText(options[i]);
                final int index = i;
                menuItemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reports the index and its title, then closes the menu through the outer
                        // dismiss.
                        listener.onOptionSelected(index, options[index]);
                        dismiss();
                    }
                });
                menuLayout.addView(menuItemView);
                if (i != options.length - 1) {
                    inflater.inflate(R.layout.select_menu_item_seperator, menuLayout);
                }
            }

            // Measured once with unspecified bounds, so menuWidth is the natural width showAt uses
            // for clamping.
            menuLayout.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            menuWidth = menuLayout.getMeasuredWidth();

            popup = new PopupWindow(
                    menuLayout,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    false);
            popup.setClippingEnabled(false);
            // A background drawable lets the window handle outside touches; being transparent, it
            // leaves only the layout visible.
            popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            popup.setOutsideTouchable(true);
            popup.setTouchable(true);
            popup.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A touch outside closes the popup, so the menu counts as dismissed.
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                        dismissed = true;
                    }
                    return false;
                }
            });
        }

        public void showAt(int x, int y) {
            // Places the popup 30 px right of and 300 px above the touch. Example: a touch at
            // (500, 200) gives y -100, which the check below raises to 16.
            x = x + 30;
            y = y - 300;

            // An x at or below zero, or a negative y, snaps to a 16 px margin.
            if (x <= 0) {
                x = 16;
            }
            if (y < 0) {
                y = 16;
            }

            // keep the menu inside the screen width
            if (x + menuWidth > DeviceInfoUtils.getScreenWidth(context)) {
                // Example: screen width 1080, menuWidth 400 and x 900 give x 664, leaving a 16 px
                // right margin.
                x = DeviceInfoUtils.getScreenWidth(context) - menuWidth - 16;
            }

            // NO_GRAVITY makes x and y absolute; the anchor only supplies the window to attach to.
            popup.showAtLocation(anchor, Gravity.NO_GRAVITY, x, y);
        }

        /**
         * Hides without touching dismissed, so a scroll hide can be undone by a reposition.
         */
        public void hide() {
            if (popup.isShowing()) {
                popup.dismiss();
            }
        }

        public boolean isShowing() {
            return popup.isShowing();
        }

    }
}
