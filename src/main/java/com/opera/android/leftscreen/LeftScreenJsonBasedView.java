/*
 * Section that fills its grid from a JSON feed, caches the feed, and refetches on a day and hour
 * schedule. A single-thread scheduled executor runs fetchTask. fetchTask downloads from getUrl,
 * calls the subclass's parseResponse under lock, posts updateView through Scheduler, and saves the
 * raw JSON with the current month, day and hour. initialize fetches now when the cached day is
 * stale, or otherwise schedules a fetch just after midnight, then restores the cached JSON and
 * registers an event handler. requestNowOrLater2 runs on expand and on right-title clicks, and it
 * fetches when the cache is not from the current hour.
 */
package com.opera.android.leftscreen;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.opera.android.EventDispatcher;
import com.opera.base.Scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

abstract class LeftScreenJsonBasedView extends LeftScreenCollapsibleView {

	/**
	 * Refilled by parseResponse on the executor thread and read while binding, both only under
	 * lock.
	 */
	protected final List<JsonItem> items = new ArrayList<>();
	/**
	 * Keeps rising across rebinds and is wrapped by modulo, so each right-title click shows the
	 * following group.
	 */
	private int currentIndex;

	static class JsonItem {
		final String title;
		final String url;

		JsonItem(final String title, final String url) {
			super();
			this.title = title;
			this.url = url;
		}
	}
	static class HotSpotsJsonItem extends JsonItem {
		final int rank;

		HotSpotsJsonItem(final String title, final String url, final int rank) {
			super(title, url);
			this.rank = rank;
		}


	}
	protected abstract void bindItem(int row, int column, JsonItem item);

	protected abstract int getRequiredCount();

	final Object lock = new Object();

	protected void scheduleFetch(long value, TimeUnit unit) {
		executor.schedule(fetchTask, value, unit);
	}

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Holds only the midnight fetch from initialize, which requestNowOrLater2 cancels.
	 */
	private ScheduledFuture scheduledTask;
	private final Runnable fetchTask = new Runnable() {
		@Override
		public void run() {

			final String response = LeftScreenUtils.fetchJson(getUrl());
			// An empty download leaves the current items and the cache untouched.
			if (!TextUtils.isEmpty(response)) {
				boolean parsed;
				// Parsing clears and refills items, so it must not overlap a bind on another
				// thread.
				synchronized (lock) {
					parsed = parseResponse(response);
				}
				// The JSON is saved only after a successful parse, so the cache never holds data
				// that failed to parse.
				if (parsed) {
					Scheduler.post(new Runnable() {
						@Override
						public void run() {
							updateView();
						}
					});
					saveJson(response);
				}
			}
		}
	};

	/**
	 * The base version clears items and reports failure. Overrides call it first to empty the
	 * list, then return true once they have refilled it.
	 */
	protected boolean parseResponse(String response) {

		items.clear();
		return false;
	}

	final void updateView() {
		synchronized (lock) {
			// With fewer items than required, the whole section is hidden. For example, 3 items
			// against a requirement of 4 gives GONE. Otherwise currentIndex resets, so a new list
			// starts at its first item.
			if (items.size() < getRequiredCount()) {
				setVisibility(GONE);
			} else {
				setVisibility(VISIBLE);
				currentIndex = 0;
				bindItems();
			}
		}
	}

	protected void onBeforeBind() {}

	/**
	 * Binds rows times columns items from currentIndex onward. For example, a 1×4 grid over 6
	 * items binds 0 to 3, and the next call binds 4, 5, 0 and 1.
	 */
	private void bindItems() {

		final int size = items.size();
		assert size >= getRequiredCount();
		onBeforeBind();
		for (int i = 0; i < getRowCount(); ++i) {
			for (int j = 0; j < getColumnCount(); ++j) {
				bindItem(i, j, items.get(currentIndex % size));
				++currentIndex;
			}
		}
		onAfterBind();
	}

	protected void onAfterBind() {
	}

	@Override
	protected void onToggled() {
		if (expanded) {
			requestNowOrLater2();
		}
	}

	@Override
	protected void onRightTitleClick() {
		synchronized (lock) {
			// The modulo in bindItems needs a non-empty list, which is checked here.
			if (!items.isEmpty()) {
				bindItems();
			}
		}

		requestNowOrLater2();
	}

	protected abstract String getUrl();

	protected abstract int getRowCount();

	protected abstract int getColumnCount();

	protected abstract Object createEventHandler();

	/**
	 * Subclasses call this after preparing their views, because getName, binding and the event
	 * handler depend on them.
	 */
	protected void initialize() {
		final Calendar cal = Calendar.getInstance();
		int currentMonth = cal.get(Calendar.MONTH);
		int currentDay = cal.get(Calendar.DATE);
		int currentHour = cal.get(Calendar.HOUR_OF_DAY);
		int currentMinute = cal.get(Calendar.MINUTE);

		// Otherwise the delay is 63 − minute + (23 − hour) × 60 minutes. For example, at 22:10
		// that is 53 + 60 = 113 minutes, which lands at 00:03.
		if (isStale(currentMonth, currentDay)) {
			fetchNow();

			clearScheduledHour();
		} else {
			// a few minutes past the coming midnight
			scheduledTask = executor.schedule(fetchTask, 63 - currentMinute
							+ (23 - currentHour) * 60, TimeUnit.MINUTES);

			// Scheduled fetches do not outlive the process, so a stored hour is no longer valid.
			clearScheduledHour();
		}

		// Cached JSON is shown immediately, even when a fetch was just queued, and the fetch
		// replaces it when it succeeds.
		final String jsonStr = LeftScreenLocalStorage.getInstance().getItem(
				getName() + "_jsondata");
		if (!TextUtils.isEmpty(jsonStr)) {
			applyResponse(jsonStr);
		}

		EventDispatcher.register(createEventHandler(), EventDispatcher.Group.Main);
	}

	protected void fetchNow() {
		executor.execute(fetchTask);
	}

	protected void requestNowOrLater2() {

		LeftScreenUtils.logMessage("requestNowOrLater() called for "
				+ getName());

		// cancel(true) also interrupts the midnight fetch if it is already running.
		if (scheduledTask != null) {
			scheduledTask.cancel(true);
			scheduledTask = null;
		}

		final Calendar cal = Calendar.getInstance();
		int currentMonth = cal.get(Calendar.MONTH);
		int currentDay = cal.get(Calendar.DATE);
		int currentHour = cal.get(Calendar.HOUR_OF_DAY);

		int currentMinute = cal.get(Calendar.MINUTE);

		final LeftScreenLocalStorage localStorage = LeftScreenLocalStorage
				.getInstance();
		int lastMonth = localStorage.getInt(getName() + "_month");
		int lastDay = localStorage.getInt(getName() + "_day");
		int lastHour = localStorage.getInt(getName() + "_hour");

		int scheduledHour = localStorage.getInt(getName() + "_scheduled_hour");

		LeftScreenUtils.logMessage("month = " + currentMonth + ", day = "
				+ currentDay + ", hour = " + currentHour);
		LeftScreenUtils.logMessage("lastMonth = " + lastMonth
				+ ", lastDay = " + lastDay + ", lastHour = " + lastHour);

		// A value that was never saved reads as −1 and always differs, so a first call fetches.
		// For example, data saved at 9:xx is fetched again at 10:xx.
		if ((currentMonth != lastMonth) || (currentDay != lastDay)
				|| (currentHour != lastHour)) {
			LeftScreenUtils
					.logMessage("client is not latest, request latest now...");
			fetchNow();
		}

		// Wraps hour 23 to 0.
		int nextHour = (currentHour + 1) % 24;

		LeftScreenUtils.logMessage("last scheduledHour = " + scheduledHour
				+ ", nextHour = " + nextHour);
		// The stored hour stops a second fetch being queued for the same coming hour. For example,
		// at 14:20 a fetch is queued 43 minutes ahead, at 15:03, and 15 is stored.
		if (scheduledHour != nextHour) {
			LeftScreenUtils
					.logMessage("hasn't scheduled for nextHour, schedule for it now.");
			// a few minutes past the next full hour
			scheduleFetch(63 - currentMinute, TimeUnit.MINUTES);
			localStorage.putInt2(getName() + "_scheduled_hour", nextHour);
		}
	}

	private boolean isStale(int currentMonth, int currentDay) {
		final LeftScreenLocalStorage localStorage = LeftScreenLocalStorage
				.getInstance();
		int lastMonth = localStorage.getInt(getName() + "_month");
		int lastDay = localStorage.getInt(getName() + "_day");
		// A negative day means nothing has ever been saved, so the cache counts as stale.
		if (lastDay < 0) {
			return true;
		}
		return lastMonth != currentMonth || lastDay != currentDay;
	}

	/**
	 * Runs on the calling thread. updateView takes lock again, which Java's reentrant monitors
	 * allow.
	 */
	private void applyResponse(final String json) {
		synchronized (lock) {
			if (parseResponse(json)) {
				updateView();
			}
		}
	}

	/**
	 * Records when the data was fetched, and isStale and requestNowOrLater2 compare against these
	 * values.
	 */
	final void saveJson(final String json) {
		final Calendar cal = Calendar.getInstance();
		int currentMonth = cal.get(Calendar.MONTH);
		int currentDay = cal.get(Calendar.DATE);
		int currentHour = cal.get(Calendar.HOUR_OF_DAY);
		final LeftScreenLocalStorage localStorage = LeftScreenLocalStorage
				.getInstance();
		localStorage.setItem(getName() + "_jsondata", json);
		localStorage.putInt2(getName() + "_month", currentMonth);
		localStorage.putInt2(getName() + "_day", currentDay);
		localStorage.putInt2(getName() + "_hour", currentHour);
	}

	/**
	 * −1 never equals an hour from 0 to 23, so the next requestNowOrLater2 schedules again.
	 */
	private void clearScheduledHour() {
		LeftScreenLocalStorage.getInstance().putInt2(
				getName() + "_scheduled_hour", -1);
	}

	public LeftScreenJsonBasedView(Context context) {
		super(context);
	}

	public LeftScreenJsonBasedView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	}
