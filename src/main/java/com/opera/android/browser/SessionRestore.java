/*
 * Saves the browser's tab state to a private file and restores it at startup. It also records the
 * current lifecycle phase in shared preferences, so that a run which ended while loading can be
 * detected. initialize must run first: it reads the phases recorded by the last two runs and
 * decides whether to discard the saved file. restoreSession then reads or migrates the state and
 * hands it to the TabManager. While running, saveLater posts a save five seconds ahead, and the
 * write itself runs on an AsyncTask. stop starts any pending save early and records NOT_RUNNING.
 */
package com.opera.android.browser;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public class SessionRestore {
	/**
	 * Bound to the looper of the thread that constructs this object; scheduled saves and their
	 * one-second retries are posted here.
	 */
	final Handler handler = new Handler();
	private String url;
	private String title;

	Context context;
	private SharedPreferences prefs;
	private TabManager tabManager;

	private Phase phase;
	/**
	 * Phase the previous run had reached when it ended; NOT_RUNNING means it shut down cleanly.
	 */
	private Phase lastPhase;
	/**
	 * Phase recorded for the run before the previous one, shifted in by initialize.
	 */
	private Phase previousPhase;

	/**
	 * Set once by initialize; when true, restoreSession loads nothing and reports no restore.
	 */
	private boolean discarded;

	/**
	 * Non-null while a save is posted to the handler but has not yet started.
	 */
	ScheduledSave scheduledSave;
	/**
	 * Non-null from saveStateAsync until onPostExecute, so at most one file write is in flight.
	 */
	AsyncSaveTask asyncSaveTask;

	// The phase in which Opera is currently in. It is used to detect if the
	// previous run ended without passing through NOT_RUNNING, and in which
	// phase that happened.
	//
	// These phases are written to a shared preferences settings immediately
	// as they are entered.
	enum Phase {
		INITIALIZE,
		DESERIALIZE,
		RESTORE_STATE,
		RUNNING,
		NOT_RUNNING
	}

	static class State {
		public TabManager.State tabState;

		public State() {
		}

		public void readFrom(DataInputStream in) throws IOException {
			// A leading format version of 1 precedes the tab data; any other value throws, and
			// loadState catches and logs it.
			int version = in.readInt();
			if (version == 1) {
				tabState = new BrowserFragment.State();
				tabState.readFrom(in);
			} else {
				throw new RuntimeException(
						"Unhandled version " + version + ", expected 1");
			}
		}

		public void writeTo(DataOutputStream out) throws IOException {
			out.writeInt(1);
			tabState.writeTo(out);
		}
	}

	static class AsyncSaveTask extends AsyncTask<State, Void, Void> {
		final SessionRestore restore;

		AsyncSaveTask(SessionRestore restore) {
			this.restore = restore;
		}

		private static final String filename = "appstate.bin";

		@Override
		protected Void doInBackground(State... params) {
			assert params.length == 1;
			DataOutputStream out = null;
			try {
				// Writing to the .tmp file first leaves the previous appstate.bin intact if the
				// process dies mid-write.
				FileOutputStream stream = restore.context.openFileOutput(
						filename + ".tmp",
						Context.MODE_PRIVATE);
				out = new DataOutputStream(new BufferedOutputStream(stream));
				params[0].writeTo(out);

				out.flush();
				// Syncing before the rename makes sure the new contents are on disk before they
				// replace the old file.
				stream.getFD().sync();

				// Rename to the correct filename.
				File tmp = restore.context.getFileStreamPath(filename + ".tmp");
				File target = restore.context.getFileStreamPath(filename);
				// A failed rename is only logged, and the old appstate.bin stays in place.
				if (!tmp.renameTo(target)) {
					OpLog.error("SessionRestore", "Couldn't rename appstate.bin.tmp to appstate.bin");
				}
			} catch (Exception e) {
				OpLog.error("SessionRestore", "Failed to save state: " + e.getMessage());
				// Any failure removes the partial temp file, so a later save starts fresh and
				// appstate.bin is untouched.
				File tmp = restore.context.getFileStreamPath(filename + ".tmp");
				if (tmp.exists()) {
					if (!tmp.delete()) {
						OpLog.error("SessionRestore", "Failed to delete temporary state file " + filename + ".tmp");
					}
				}
			} finally {
				IOUtils.closeQuietly(out);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread after the write; clearing the field lets ScheduledSave and
			// stop start the next save.
			restore.asyncSaveTask = null;
		}
	}

	static class ScheduledSave implements Runnable {
		final SessionRestore restore;

		ScheduledSave(SessionRestore restore) {
			this.restore = restore;
		}

		@Override
		public void run() {
			// A write is still running, so this retries every second instead of starting a second,
			// overlapping task.
			if (restore.asyncSaveTask != null) {
				restore.handler.postDelayed(restore.scheduledSave, 1000);
			} else {
				restore.saveStateAsync();
				restore.scheduledSave = null;
			}
		}
	}

	/**
	 * A missing key, a non-int value or an out-of-range ordinal all give NOT_RUNNING, which counts
	 * as a clean exit; for example, a stored 7 maps to NOT_RUNNING.
	 */
	private Phase loadPhase(String key) {
		try {
			int index = prefs.getInt(key, Phase.NOT_RUNNING.ordinal());
			Phase[] values = Phase.values();
			if (index >= 0 && index < values.length) {
				return values[index];
			} else {
				return Phase.NOT_RUNNING;
			}
		} catch (ClassCastException e) {
			return Phase.NOT_RUNNING;
		}
	}

	private void savePhase(String key, Phase phase) {
		SharedPreferences.Editor edit = prefs.edit();
		// The ordinal is stored, so reordering Phase would change the meaning of values saved by
		// earlier runs.
		edit.putInt(key, phase.ordinal());
		edit.apply();
	}

	private void setPhase(Phase phase) {
		this.phase = phase;
		savePhase("phase", phase);
	}

	private boolean isLoadingPhase(Phase phase) {
		return phase == Phase.DESERIALIZE || phase == Phase.RESTORE_STATE;
	}

	private boolean isNotRunning(Phase phase) {
		return phase == Phase.NOT_RUNNING;
	}

	private boolean isDiscardSessionAtStartup() {
		try {
			return prefs.getBoolean("discard_session_at_startup", false);
		} catch (ClassCastException e) {
			return false;
		}
	}

	private void setDiscardSessionAtStartup(boolean discard) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("discard_session_at_startup", discard);
		edit.apply();
	}

	/**
	 * Discards when both recorded runs ended in DESERIALIZE or RESTORE_STATE, for example
	 * RESTORE_STATE then DESERIALIZE, or when discardSession set the flag. Clearing the flag and
	 * deleting the file makes the discard happen once.
	 */
	private boolean shouldDiscardState() {
		boolean discardState = false;
		if (isLoadingPhase(lastPhase) && isLoadingPhase(previousPhase)) {
			OpLog.error("SessionRestore", "Discarding state because loading state "
					+ "failed twice in a row.");
			discardState = true;
		}
		if (isDiscardSessionAtStartup()) {
			discardState = true;
		}

		if (discardState) {
			setDiscardSessionAtStartup(false);
			context.deleteFile("appstate.bin");
		}

		return discardState;
	}

	private boolean hasMigratedLegacySession() {
		try {
			return prefs.getBoolean("has_migrated_legacy_session", false);
		} catch (ClassCastException e) {
			return false;
		}
	}

	private void setMigratedLegacySession() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("has_migrated_legacy_session", true);
		edit.apply();
	}

	private boolean hasSavedState() {
		File file = context.getFileStreamPath("appstate.bin");
		return file.exists();
	}

	final void saveStateAsync() {
		assert asyncSaveTask == null;
		asyncSaveTask = new AsyncSaveTask(this);
		// The tab state is captured on the calling thread; only serialization and file I/O run in
		// the background.
		asyncSaveTask.execute(captureState());
	}

	private State captureState() {
		State result = new State();
		result.tabState = tabManager.captureState(false);
		return result;
	}

	private void restoreTabs(State state) {
		tabManager.restoreState(state.tabState);
	}

	/**
	 * DESERIALIZE is recorded before reading and RESTORE_STATE before the tabs are handed over, so
	 * a crash in either step shows up at the next initialize. A missing file is ignored silently.
	 */
	private void loadState(boolean migrateLegacy) {
		DataInputStream in = null;

		try {
			setPhase(Phase.DESERIALIZE);

			State state = new State();
			if (migrateLegacy) {
				state.tabState = TabStateMigration.migrate();
			} else {
				FileInputStream fstream = context.openFileInput("appstate.bin");
				BufferedInputStream stream = new BufferedInputStream(fstream);
				in = new DataInputStream(stream);

				state.readFrom(in);
			}

			// If either of the last two runs exited cleanly, a saved session is restored as saved.
			// After two unclean exits in a row, the given url is forced into the selection.
			if (isNotRunning(lastPhase) || isNotRunning(previousPhase)) {
				// Only a migrated session gets the given url selected.
				if (migrateLegacy) {
					selectOrAddTab(state);
				}
			} else {
				// Opera did not exit cleanly the last two times; make sure
				// the given url is selected.
				selectOrAddTab(state);
			}
			setPhase(Phase.RESTORE_STATE);
			restoreTabs(state);
		} catch (FileNotFoundException ignore) {
		} catch (Exception e) {
			OpLog.error("SessionRestore", "loadState failed during phase '"
					+ phase + "': " + e.getMessage());

			// Tabs can exist only once restoreTabs has started.
			if (phase == Phase.RESTORE_STATE) {
				// Tabs may have been created. Replace them with a single tab
				// showing the given url.
				while (tabManager.getTabCount() > 1) {
					tabManager.closeTab((Tab) tabManager.getTabs().get(0));
				}
				if (tabManager.getTabCount() == 1) {
					Tab created = (Tab) tabManager.getTabs().get(0);
					// Opens the url with the remaining tab as parent, then closes whatever tab is
					// at index 0.
					tabManager.openTab(created, true, url, Browser.UrlOrigin.UiLink);
					tabManager.closeTab((Tab) tabManager.getTabs().get(0));
				}
			}
		} finally {
			IOUtils.closeQuietly(in);
		}
	}

	/**
	 * The first tab whose current entry equals url exactly is selected. Otherwise a new tab is
	 * appended while there are fewer than 99. At 99 tabs, the selected tab is replaced: with
	 * selectedIndex 4, tab 4 gets the history [old current entry, url] with currentIndex 1.
	 */
	private void selectOrAddTab(State state) {
		// Does one of the tabs already have this url? If so, select that instead.
		int i = 0;
		BrowserFragment.State browserState = (BrowserFragment.State) state.tabState;
		for (Tab.State tabState : browserState.tabs) {
			TabImpl.State tab = (TabImpl.State) tabState;
			boolean match = (tab.getCurrentEntry().url.equals(url));
			if (match) {
				browserState.selectedIndex = i;
				return;
			}
			i++;
		}

		// Create a new tab using the current url, and select that. When there
		// are too many tabs, the selected tab gets the url instead.
		final int kMaxNumWebViews = 99;
		if (browserState.tabs.size() < kMaxNumWebViews) {
			TabImpl.State tab = createTabState(url, title, null);
			browserState.tabs.add(tab);
			browserState.selectedIndex = browserState.tabs.size() - 1;
		} else {
			TabImpl.State current =
					(TabImpl.State) browserState.tabs.get(browserState.selectedIndex);
			TabImpl.State.Entry oldEntry = current.getCurrentEntry();
			TabImpl.State tab = createTabState(url, title, oldEntry);
			browserState.tabs.set(browserState.selectedIndex, tab);
		}
	}

	private TabImpl.State createTabState(
			String url,
			String title,
			TabImpl.State.Entry currentEntry) {
		LinkedList<TabImpl.State.Entry> entries =
				new LinkedList<TabImpl.State.Entry>();
		if (currentEntry != null) {
			entries.add(currentEntry
			);
		}
		entries.add(new TabImpl.State.Entry(
				url,
				url,
				title
		));

		TabImpl.State state = new TabImpl.State();
		state.entries = entries;
		// Points at the new url entry: index 0 without a prior entry, 1 with one.
		state.currentIndex = entries.size() - 1;
		return state;
	}

	public void discardSession() {
		// Only takes effect at the next initialize, through shouldDiscardState.
		setDiscardSessionAtStartup(true);
	}

	public void initialize(Context context) {
		this.context = context;
		prefs = this.context.getSharedPreferences("sessionrestore",
				Context.MODE_PRIVATE
		);

		// Find out how the last session ended.
		lastPhase = loadPhase("phase");
		previousPhase = loadPhase("previous_phase");
		// Shifts the history: the phase the last run ended in becomes previous_phase before the
		// current phase is overwritten with INITIALIZE.
		savePhase("previous_phase", lastPhase);
		setPhase(Phase.INITIALIZE);

		if (!isNotRunning(lastPhase)) {
			if (!isNotRunning(previousPhase)) {
				OpLog.error("SessionRestore",
						"Opera does not seem to have exited cleanly the last "
								+ "two times. "
								+ "Previous time exit occured during phase "
								+ lastPhase + " and before that during "
								+ previousPhase);
			} else {
				OpLog.error("SessionRestore",
						"Opera does not seem to have exited cleanly last time. "
								+ "Previous time exit occured during phase "
								+ lastPhase);
			}
		}

		discarded = shouldDiscardState();
	}

	public boolean restoreSession(TabManager tabManager,
								  String url,
								  String title) {
		this.tabManager = tabManager;
		this.url = url;
		this.title = title;
		if (!discarded) {
			// Migration is attempted only when there is no state file and no earlier migration.
			// The flag is set even if migration threw, because loadState swallows exceptions.
			if (hasSavedState() || hasMigratedLegacySession()) {
				loadState(false);
			} else {
				// Migrate legacy session the first time.
				loadState(true);
				setMigratedLegacySession();
			}
		}

		// RUNNING is recorded whether or not anything was loaded or discarded.
		setPhase(Phase.RUNNING);
		return !discarded;
	}

	public boolean isRestored() {
		return !discarded;
	}

	public void stop() {
		// If a write is already running, the pending save stays posted and runs through its own
		// retry.
		if (scheduledSave != null) {
			if (asyncSaveTask == null) {
				// Start the scheduled save now instead of waiting for it.
				handler.removeCallbacks(scheduledSave);
				scheduledSave = null;
				saveStateAsync();
			} else {
				// Can't make an immediate save because there's already an
				// async operation going on.
			}
		}
		// Recording NOT_RUNNING marks a clean exit, so the next initialize reports no failure.
		setPhase(Phase.NOT_RUNNING);
	}

	public void resume() {
		setPhase(Phase.RUNNING);
	}

	public void saveLater() {
		// No saving while state is being loaded.
		if (!isLoadingPhase(phase)) {
			scheduleSave();
		}
	}

	private void scheduleSave() {
		// Calls are coalesced: at most one save is pending, and it runs five seconds after the
		// first request. postDelayed returns false when the looper is quitting.
		if (scheduledSave == null) {
			scheduledSave = new ScheduledSave(this);
			if (!handler.postDelayed(scheduledSave, 5000)) {
				OpLog.error("SessionRestore", "Failed to schedule saving of state.");
				scheduledSave = null;
			}
		} else {
			// Something already scheduled a save.
		}
	}
}
