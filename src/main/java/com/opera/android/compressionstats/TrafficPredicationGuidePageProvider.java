/*
 * Guide page that animates a progress bar while TrafficPredicationEngine computes predictions,
 * then lists the predicted items and reveals a finish button. createView inflates and binds the
 * views, and onSelected starts the animations unless both animators already exist. Before data
 * arrives, the bar creeps to half level. onDone stores the predictions, runs the bar from its
 * current level to full and starts the item animator. Its update listener adds rows, and the end
 * listener calls showResultState. rootView, resultList, progressDrawable and trafficItems are
 * package-private because those helper listeners read them.
 */
package com.opera.android.compressionstats;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.ValueAnimator;
import com.opera.android.AnimatorCallback;
import com.opera.android.EventDispatcher;
import com.opera.android.GuideFinishedEvent;
import com.opera.android.GuidePagerAdapter;
import com.opera.android.utilities.DisplayUtil;
import com.opera.android.utilities.ViewUtils;
import com.drarino.browser.R;

import java.util.List;

public class TrafficPredicationGuidePageProvider
        implements GuidePagerAdapter.GuidePageProvider, View.OnClickListener, TrafficPredicationEngine.Listener {

    /**
     * progressDrawable is replaced on each startProgressAnimation, and trafficItems stays null
     * until onDone.
     */
    View rootView;
    ViewGroup resultList;
    ClipDrawable progressDrawable;
    List trafficItems;

    /**
     * Shared end listener for the full-level runs. It reacts only when the value ends at 10000.
     */
    private final AnimatorListenerAdapter animatorListener = new TrafficPredicationGuidePageProvider$1(this);

    private Context context;
    private View progressView;
    private View actionButton;
    private ValueAnimator progressAnimator;
    private ValueAnimator itemAnimator;
    /**
     * Set by onDone. It chooses between the direct 2-second run and the slow half-level run.
     */
    private boolean dataLoaded;
    private TrafficPredicationEngine engine;

    public TrafficPredicationGuidePageProvider() {
        engine = new TrafficPredicationEngine();
        engine.setListener(this);
    }

    /**
     * Draws a solid bar as wide as the screen times maxLevel percent, so 100 fills the whole width
     * and 50 half of it. It reads resources through context, so createView must have run first.
     */
    private Drawable createProgressDrawable(int maxLevel) {
        int width = DisplayUtil.getScreenSize().x;
        int height = context.getResources().getDimensionPixelSize(R.dimen.traffic_predication_progress_height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Paint p = new Paint();
        p.setColor(context.getResources().getColor(R.color.traffic_predication_progress));
        c.drawRect(0, 0, width * maxLevel / 100, height, p);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    final View createItemView(TrafficPredicationEngine.TrafficDataItem item, ViewGroup parent) {
        assert item != null && parent != null;
        // Inflated against parent for its layout parameters but not attached; the caller adds it.
        View template = LayoutInflater.from(context).inflate(R.layout.traffic_predication_item, parent, false);
        ((ImageView) template.findViewById(R.id.item_icon)).setImageDrawable(item.icon);
        ((TextView) template.findViewById(R.id.item_title)).setText(item.title);
        ((TextView) template.findViewById(R.id.item_url)).setText(item.host);
        ((TextView) template.findViewById(R.id.traffic_saved)).setText(item.subtitle);
        return template;
    }

    /**
     * Replaces progressAnimator with a new animator whose every frame sets the drawable level. The
     * previous animator is not stopped here, so onDone cancels a running one first.
     */
    private void animateProgress(int from, int to, int duration, Interpolator interpolator,
            Animator.AnimatorListener listener) {
        progressAnimator = ValueAnimator.ofInt(new int[]{from, to}).setDuration(duration);
        progressAnimator.setInterpolator(interpolator);
        progressAnimator.addListener(listener);
        progressAnimator.addUpdateListener(new TrafficPredicationGuidePageProvider$2(this));
        progressAnimator.start();
    }

    /**
     * Without loaded data only the bar starts; onDone starts the items later.
     */
    private void startAnimations() {
        startProgressAnimation();
        if (dataLoaded) {
            startItemAnimation();
        }
    }

    private void startProgressAnimation() {
        // Nothing starts while the root is off screen. progressAnimator then stays null, so a
        // later onSelected tries again.
        if (rootView.isShown()) {
            // Horizontal clip from the left: level 0 shows nothing, 5000 half the bitmap and 10000
            // all of it.
            progressDrawable = new ClipDrawable(createProgressDrawable(100), Gravity.LEFT, ClipDrawable.HORIZONTAL);
            progressDrawable.setLevel(0);
            ViewUtils.setBackground(progressView, progressDrawable);

            // With data ready, the bar goes straight to full in 2 s and then triggers the result
            // state. Otherwise it creeps to half in 10 s under a strong decelerate and waits for
            // onDone.
            if (dataLoaded) {
                animateProgress(0, 10000, 2000, new AccelerateDecelerateInterpolator(), animatorListener);
            } else {
                animateProgress(0, 5000, 10000, new DecelerateInterpolator(3), new AnimatorCallback());
            }
        }
    }

    private void cancelProgressAnimation() {
        if (progressAnimator != null) {
            // Seeking to the current play time fires one last update at the present value before
            // the update listeners are removed, so the drawable level matches where the bar
            // stopped.
            progressAnimator.setCurrentPlayTime(progressAnimator.getCurrentPlayTime());
            progressAnimator.removeAllUpdateListeners();
            progressAnimator.cancel();
            progressAnimator = null;
        }
    }

    /**
     * progressView and actionButton are cast to TextView here, so the layout must supply TextViews
     * for both ids.
     */
    final void showResultState() {
        ((TextView) progressView).setBackgroundColor(Color.WHITE);
        ((TextView) progressView).setText(R.string.after_calculate_traffic);
        ((TextView) actionButton).setVisibility(View.VISIBLE);
    }

    private void startItemAnimation() {
        // An empty list returns early. Otherwise the range 0 to -1 would make the row listener ask
        // for item 0.
        if (!rootView.isShown() || !dataLoaded || trafficItems.size() == 0) {
            return;
        }

        // adds one result item per distinct animated index
        itemAnimator = ValueAnimator.ofInt(new int[]{0, trafficItems.size() - 1}).setDuration(2000);
        itemAnimator.addUpdateListener(new TrafficPredicationGuidePageProvider$3(this));
        itemAnimator.start();
    }

    @Override
    public View createView(Context context) {
        this.context = context;
        // Inflated without a parent; whoever calls createView attaches it.
        rootView = LayoutInflater.from(this.context).inflate(R.layout.traffic_predication_view, null);

        progressView = rootView.findViewById(R.id.predicate_progress);
        resultList = (ViewGroup) rootView.findViewById(R.id.result_list);
        actionButton = rootView.findViewById(R.id.action_button);
        actionButton.setOnClickListener(this);

        // Both animators exist only after the item animation has started on an earlier view. A
        // recreated view is therefore filled with every item at once and shown in its result
        // state, without animating again.
        if (progressAnimator != null && itemAnimator != null) {
            for (TrafficPredicationEngine.TrafficDataItem item
                    : (List<TrafficPredicationEngine.TrafficDataItem>) trafficItems) {
                resultList.addView(createItemView(item, resultList));
            }

            showResultState();
        }

        return rootView;
    }

    @Override
    public void releaseView(Context context) {

    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onSelected() {
        // Starts again unless both animators exist, for example when the page was off screen at
        // its first selection.
        if (progressAnimator == null || itemAnimator == null) {
            startAnimations();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_button) {
            EventDispatcher.post(new GuideFinishedEvent());
        }
    }

    @Override
    public void onDone() {
        // Set before the predictions are read so that startItemAnimation's guard passes.
        dataLoaded = true;
        trafficItems = engine.getPredictions();
        // When no bar has started yet, nothing runs now. The next onSelected sees dataLoaded and
        // goes straight to full and the items.
        if (progressAnimator != null) {
            if (progressAnimator.isRunning()) {
                // finish the progress from its current level and start showing the items
                cancelProgressAnimation();
                // Continues from the current level to full in 2.3 s. From 3000, for example, it
                // covers the remaining 7000 levels, and then the end listener shows the result
                // state.
                animateProgress(progressDrawable.getLevel(), 10000, 2300, new AccelerateInterpolator(), animatorListener);
                startItemAnimation();
            } else {
                // The half-level run has already ended; continue the bar from its level and show
                // the items.
                animateProgress(progressDrawable.getLevel(), 10000, 2300, new AccelerateInterpolator(), animatorListener);
                startItemAnimation();
            }
        }
    }
}
