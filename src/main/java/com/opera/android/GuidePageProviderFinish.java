/*
 * Supplies the last guide page, whose content tracks whether first-start pushed content is still
 * loading, has failed or is ready. Dispatcher events move the state, and each show method both
 * records the state and, when a view exists, updates the button, spinner and texts. The state
 * survives releaseView, so createView replays it on every new view. The button either posts
 * GuideFinishedEvent when ready, or returns to waiting and posts a retry operation.
 */
package com.opera.android;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.opera.android.custom_views.MinMaxLinearLayout;
import com.opera.android.utilities.DisplayUtil;
import com.drarino.browser.R;

public class GuidePageProviderFinish extends GuidePageProviderStaticResource {
    public GuidePageProviderFinish(int imageRes) {
        this(imageRes, R.layout.guide_page_1);
    }

    public GuidePageProviderFinish(int imageRes, int layoutRes) {
        super(layoutRes, imageRes, R.string.guide_page_header_explore_waiting,
                R.string.guide_page_explore_waiting);
        // Field initializers have already built eventHandler by this point; onDestroy removes the
        // registration.
        EventDispatcher.register(eventHandler);
    }

    enum State {
        WAITING,
        FAILED,
        READY
    }

    private final EventHandler eventHandler = new EventHandler(this);

    static class EventHandler {
        final GuidePageProviderFinish owner;

        EventHandler(GuidePageProviderFinish owner) {
            this.owner = owner;
        }

        public void onPushedContentFailed(FirstStartPushedContentFailedEvent event) {
            owner.showFailed();
        }

        public void onReady(FirstStartReadyEvent event) {
            owner.showReady();
        }
    }

    /**
     * Starts WAITING. Events may arrive before any view exists, and in that case only this field
     * changes.
     */
    State state = State.WAITING;

    private View progressView;
    private Button finishButton;

    @Override
    public View createView(Context context) {
        View page = super.createView(context);
        // For this layout type, the image's minimum height is scaled to the display width. With a
        // 1080 px wide display, a 300 px minimum dimension and a 540 px intrinsic image width,
        // minHeight becomes 1080*300/540 = 600 px in integer math.
        if (page instanceof MinMaxLinearLayout) {
            ImageView image = (ImageView) page.findViewById(R.id.image);
            int imageWidth = image.getDrawable().getIntrinsicWidth();
            Resources res = context.getResources();
            int minImageHeight = res.getDimensionPixelSize(R.dimen.guide_finished_image_min_height);
            int imageHeight = DisplayUtil.getDisplaySize().x * minImageHeight / imageWidth;
            MinMaxLinearLayout.LayoutParams lp = (MinMaxLinearLayout.LayoutParams) image.getLayoutParams();
            lp.minHeight = imageHeight;
        }
        page.findViewById(R.id.continue_stub).setVisibility(View.VISIBLE);
        progressView = page.findViewById(R.id.guide_progress);
        finishButton = (Button) page.findViewById(R.id.guide_finish_button);
        // Reapplies the current state to the fresh view.
        if (state == State.WAITING)
            showWaiting();
        else if (state == State.FAILED)
            showFailed();
        else if (state == State.READY)
            showReady();

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == State.READY) {
                    EventDispatcher.post(new GuideFinishedEvent());
                } else {
                    // Any state other than READY, including FAILED, shows the spinner again before
                    // asking for a retry.
                    showWaiting();
                    EventDispatcher.post(new RetryCheckForPushedContentOperation());
                }
            }
        });

        return page;
    }

    void showWaiting() {
        state = State.WAITING;
        // This null check is what lets events change the state while no view exists. headerView
        // and textView come from the base class's createView.
        if (finishButton != null) {
            finishButton.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            headerView.setText(R.string.guide_page_header_explore_waiting);
            textView.setText(R.string.guide_page_explore_waiting);
        }
    }

    void showFailed() {
        state = State.FAILED;
        if (finishButton != null) {
            finishButton.setText(R.string.guide_page_explore_retry_button);
            finishButton.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            headerView.setText(R.string.guide_page_header_explore_retry);
            textView.setText(R.string.guide_page_explore_retry);
        }
    }

    @Override
    public void releaseView(Context context) {
        finishButton = null;
        progressView = null;
    }

    void showReady() {
        state = State.READY;
        if (finishButton != null) {
            finishButton.setText(R.string.guide_finish_button);
            finishButton.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.GONE);
            headerView.setText(R.string.guide_page_header_explore_ready);
            textView.setText(R.string.guide_page_explore);
        }
    }

    @Override
    public void onDestroy() {
        EventDispatcher.unregister(eventHandler);
    }
}
