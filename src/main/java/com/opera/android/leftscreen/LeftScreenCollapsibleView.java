/*
 * Section layout whose title bar collapses and expands its content. onFinishInflate finds the
 * title views and registers click handling. A click on the title area flips expanded, shows or
 * hides the separator and the subclass's content view, cross-fades the two right-hand titles, and
 * then calls onToggled. A click on the right title goes to onRightTitleClick. Subclasses supply
 * getName, getContentView and that click action, and they may disable title-area toggling.
 */
package com.opera.android.leftscreen;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.opera.android.nightmode.NightModeLinearLayout;
import com.opera.android.statistic.EventLogger;
import com.drarino.browser.R;

abstract class LeftScreenCollapsibleView extends NightModeLinearLayout implements
		View.OnClickListener {
	/**
	 * Hook that runs after each toggle, once visibility and the animation are set up, so expanded
	 * already holds the new state.
	 */
	protected void onToggled() {

	}

	protected abstract String getName();

	protected abstract void onRightTitleClick();

	protected abstract View getContentView();

	/**
	 * Starts true, which matches onFinishInflate making the collapsed title transparent.
	 */
	protected boolean expanded = true;

	private void toggleExpanded() {
		expanded = !expanded;

		if (expanded) {
			// Only expanding is logged, tagged with the subclass's name.
			EventLogger.logNameWithValue(EventLogger.Scope.UI, EventLogger.Name.LEFTSCREEN_EXPANDED_COUNT, getName());
		}

		separator.setVisibility(expanded ? VISIBLE : GONE);
		getContentView().setVisibility(expanded ? VISIBLE : GONE);

		startAnimation();

		onToggled();
	}

	private AnimatorSet animator;
	private AnimatorHandler animatorHandler;

	/**
	 * onAnimationCancel sets animating. While it is set, onAnimationStart skips showing the first
	 * view. The next onAnimationEnd call only clears the flag and does not hide the second view.
	 */
	static class AnimatorHandler extends AnimatorListenerAdapter {
		private boolean animating;
		private View first;
		private View second;

		/**
		 * first is the view fading in and second is the one fading out. startAnimation sets them
		 * before each start.
		 */
		final void setViews(View firstView, View secondView) {
			first = firstView;
			second = secondView;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			// Needed because a view hidden by an earlier end can fade back in. For example,
			// collapsing leaves rightTitle INVISIBLE, and expanding makes it VISIBLE again here.
			if (!animating) {
				first.setVisibility(VISIBLE);
			}
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			// After an uninterrupted fade, the faded-out title is hidden as well as transparent.
			if (!animating) {
				second.setVisibility(INVISIBLE);
			} else {
				animating = false;
			}
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			animating = true;
		}
	}

	/**
	 * When expanding, rightTitle fades from 0 to 1 while rightTitleCollapsed fades from 1 to 0
	 * over 200 ms. Collapsing swaps the two roles.
	 */
	private void startAnimation() {
		TextView fadeInView;
		TextView fadeOutView;
		if (expanded) {
			fadeInView = rightTitle;
			fadeOutView = rightTitleCollapsed;
		} else {
			fadeInView = rightTitleCollapsed;
			fadeOutView = rightTitle;
		}

		// One animator and handler are reused for the view's lifetime. On later toggles, cancel is
		// called on the existing animator before the new views are set.
		if (animator == null) {
			animator = new AnimatorSet();
			animatorHandler = new AnimatorHandler();
			animator.addListener(animatorHandler);
		} else {
			animator.cancel();
		}

		animatorHandler.setViews(fadeInView, fadeOutView);

		// Both alpha fades run in parallel inside the single reused set.
		animator.playTogether(ObjectAnimator.ofFloat(fadeInView, "alpha", 0f, 1f),
				ObjectAnimator.ofFloat(fadeOutView, "alpha", 1f, 0f));
		animator.setDuration(200L).start();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		// Dispatches by view id. The title area only reaches here when isTitleAreaClickable
		// returned true during inflation.
		if (id == R.id.right_title) {
			onRightTitleClick();
		} else if (id == R.id.title_area) {
			toggleExpanded();
		}
	}

	protected TextView leftTitle;
	protected TextView rightTitle;
	protected TextView rightTitleCollapsed;
	protected View separator;

	public LeftScreenCollapsibleView(Context context) {
		super(context);
	}

	public LeftScreenCollapsibleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * A subclass returns false so that its section cannot be collapsed from the title area.
	 */
	protected boolean isTitleAreaClickable() {
		return true;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		leftTitle = (TextView) findViewById(R.id.left_title);
		rightTitle = (TextView) findViewById(R.id.right_title);
		rightTitle.setOnClickListener(this);

		if (isTitleAreaClickable()) {
			findViewById(R.id.title_area).setOnClickListener(this);
		}

		rightTitleCollapsed = (TextView) findViewById(R.id.right_title_collapsed);
		// Hidden at first because the view starts expanded.
		ViewHelper.setAlpha(rightTitleCollapsed, 0f);

		separator = findViewById(R.id.section_title_bottom_separator);
	}
}
