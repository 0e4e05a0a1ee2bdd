package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.opera.android.EventDispatcher;
import com.opera.android.browser.BrowserFragment;
import com.opera.android.utilities.DeviceInfoUtils;
import com.opera.android.utilities.IOUtils;
import com.opera.android.utilities.OpLog;
import com.opera.android.utilities.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Saves the open tabs to a state file and restores them on the next start.
 */
public class SessionRestoreManager {
    /**
     * Log tag used for every warning this class writes.
     */
    private static final String TAG = "SessionRestore";

    /**
     * Version of the serialized SessionState structure.
     */
    private static final int SESSION_STATE_VERSION = 1;

    /**
     * Delay before saving the state after it has been requested.
     */
    private static final int SAVE_DELAY = 5000;

    /**
     * Bound to the looper of the thread that constructs the manager; delayed saves and retries run
     * on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * URL that the loaded state is made to show in its selected tab.
     */
    private String currentUrl;

    /**
     * Title that goes with {@link #currentUrl}.
     */
    private String currentTitle;

    private TabManager tabManager;

    /**
     * Saved phase for the most recent session.
     */
    private SessionPhase savedPhase;

    /**
     * Saved phase for the second-most recent session.
     */
    private SessionPhase previousPhase;

    /**
     * The current phase of session restore.
     */
    private SessionPhase phase;

    /**
     * Non-null while a delayed save is posted and has not yet become a task, so at most one is
     * pending.
     */
    private SaveStateRunnable saveRunnable;

    /**
     * Non-null from startSaveTask until onSaveFinished; while set, new save runnables wait instead
     * of starting a second write.
     */
    private SaveStateTask saveTask;

    /**
     * Holds the result of discardCorruptState: true means the saved state was dropped this start,
     * so beginRestore loads nothing.
     */
    private boolean stateRestored;

    /**
     * Set by loadState only when the converted tab state is non-null; cleared by
     * clearPendingState.
     */
    private SessionState pendingState;

    private Context context;

    private PreferenceManager prefs;

    /**
     * Only sets the flag; the file is deleted by discardCorruptState during the next init.
     */
    public void discardSession() {
        setDiscardSessionAtStartup(true);
    }

    /**
     * Stores whether or not the session should be discarded at next start up.
     *
     * @param set True if the session restore should be discarded. False otherwise.
     */
    private void setDiscardSessionAtStartup(boolean set) {
        prefs.putBoolean("discard_session_at_startup", set);
    }

    /**
     * Gets whether or not to discard the session.
     *
     * @return True if the session should be discarded, false otherwise.
     */
    private boolean isDiscardSessionAtStartup() {
        try {
            // Defaults to false when the key was never written.
            return prefs.getBoolean("discard_session_at_startup", false);
        }
        // The stored value may be of another type.
        catch (ClassCastException e) {
            return false;
        }
    }

    /**
     * Discards the saved state if {@link #isDiscardSessionAtStartup} returns true, or if loading
     * the state failed in both of the last two sessions.
     *
     * @return True if the state has been discarded, false otherwise.
     */
    private boolean discardCorruptState() {
        boolean discard = false;
        // savedPhase and previousPhase are the phases the last two runs ended in, so a state file
        // that makes loading fail is dropped after the second failed attempt.
        if (isLoadingPhase(savedPhase) && isLoadingPhase(previousPhase)) {
            OpLog.warn(TAG, "Discarding state because loading state failed twice in a row.");
            discard = true;
        }

        discard |= isDiscardSessionAtStartup();

        if (discard) {
            // Reset so an explicit discard request applies to one start only.
            setDiscardSessionAtStartup(false);
            // Delete the state file.
            context.deleteFile("appstate.bin");
            return true;
        }

        return false;
    }

    public void setCurrentTabIsOperaPage(boolean isOperaPageInCurrentTab) {
        prefs.putBoolean("current_tab_is_opera_page", isOperaPageInCurrentTab);
    }

    /**
     * Must run before any other method, since it creates prefs and sets context. Order matters:
     * for example, last run ended in RUNNING and the one before in NOT_RUNNING, so afterwards
     * previous_phase holds RUNNING and phase holds INITIALIZE.
     */
    public void init(Context context) {
        this.context = context;

        prefs = new PreferenceManager("sessionrestore");

        // Read before setPhase overwrites the phase key.
        savedPhase = loadPhase("phase");
        previousPhase = loadPhase("previous_phase");

        // Set initialization phase, and save the new previous phase.
        savePhase("previous_phase", savedPhase);
        setPhase(SessionPhase.INITIALIZE);

        // NOT_RUNNING is written only by shutdown, so any other saved phase means the process
        // ended without it.
        if (!isNotRunning(savedPhase)) {
            if (!isNotRunning(previousPhase)) {
                OpLog.warn(TAG, "ExampleBrowser does not seem to have exited cleanly the last two times. "
                        + "Previous time exit occured during phase "
                        + savedPhase
                        + " and before that during "
                        + previousPhase);
            } else {
                OpLog.warn(TAG, "ExampleBrowser does not seem to have exited cleanly last time. "
                        + "Previous time exit occured during phase "
                        + savedPhase);
            }
        }

        stateRestored = discardCorruptState();
    }

    /**
     * Returns true only when a state is pending and was not discarded in init.
     */
    public boolean beginRestore(TabManager tabManager, String currentUrl, String currentTitle) {
        this.tabManager = tabManager;
        this.currentUrl = currentUrl;
        this.currentTitle = currentTitle;

        if (!stateRestored) {
            // Without a state file, the current URL is used as the state once, and the migrated
            // flag keeps that from repeating.
            if (hasStateFile() || hasMigratedLegacySession()) {
                loadState(false);
            } else {
                loadState(true);
                setMigratedLegacySession();
            }
        }

        setPhase(SessionPhase.RESTORE_PENDING);
        return !stateRestored && pendingState != null;
    }

    /**
     * Flushes a scheduled save only when no write is in flight; otherwise the posted runnable
     * stays scheduled.
     */
    public void shutdown() {
        // Save right away if a save is scheduled and no save task is running.
        if (saveRunnable != null && saveTask == null) {
            handler.removeCallbacks(saveRunnable);
            saveRunnable = null;

            startSaveTask();
        }

        // Marks a clean exit for the next init.
        setPhase(SessionPhase.NOT_RUNNING);
    }

    public void markRunning() {
        setPhase(SessionPhase.RUNNING);
    }

    /**
     * Persisted at once so that if the process dies, the next init sees the phase it died in.
     */
    private void setPhase(SessionPhase newPhase) {
        phase = newPhase;
        savePhase("phase", phase);
    }

    private void savePhase(String key, SessionPhase phase) {
        // Stored as an ordinal, so the order of SessionPhase constants is part of the saved data.
        prefs.putInt(key, phase.ordinal());
    }

    private SessionPhase loadPhase(String key) {
        try {
            int ordinalValue = prefs.getInt(key, SessionPhase.NOT_RUNNING.ordinal());
            SessionPhase[] phases = SessionPhase.values();
            // Out-of-range ordinals fall back to NOT_RUNNING, which counts as a clean exit.
            if (ordinalValue >= 0 && ordinalValue < phases.length) {
                return phases[ordinalValue];
            } else {
                return SessionPhase.NOT_RUNNING;
            }
        } catch (ClassCastException e) {
            return SessionPhase.NOT_RUNNING;
        }
    }

    private void setMigratedLegacySession() {
        prefs.putBoolean("has_migrated_legacy_session", true);
    }

    private boolean hasMigratedLegacySession() {
        try {
            return prefs.getBoolean("has_migrated_legacy_session", false);
        }
        // The stored value may be of another type.
        catch (ClassCastException e) {
            return false;
        }
    }

    private boolean isLoadingPhase(SessionPhase phase) {
        return phase == SessionPhase.DESERIALIZE || phase == SessionPhase.RESTORE_STATE;
    }

    private boolean isNotRunning(SessionPhase phase) {
        return phase == SessionPhase.NOT_RUNNING;
    }

    private boolean hasStateFile() {
        return context.getFileStreamPath("appstate.bin").exists();
    }

    /**
     * Loads the saved state into {@link #pendingState}.
     *
     * @param replaceWithCurrent If this is true, the state file is not read and the state is
     *                           made to show the current URL.
     */
    private void loadState(boolean replaceWithCurrent) {
        // DESERIALIZE is persisted before reading so that a crash while reading counts as a
        // loading failure.
        DataInputStream in = null;
        try {
            setPhase(SessionPhase.DESERIALIZE);

            SessionState state = new SessionState();
            if (!replaceWithCurrent) {
                in = new DataInputStream(new BufferedInputStream(context.openFileInput("appstate.bin")));
                state.readFrom(in);
            }

            // && binds tighter than ||, so this is (both previous runs unclean) ||
            // replaceWithCurrent.
            if (!isNotRunning(savedPhase) && !isNotRunning(previousPhase) || replaceWithCurrent) {
                ensureCurrentEntry(state);
            }

            // convertState may return null, in which case pendingState is left unchanged.
            state.tabState = tabManager.convertState(state.tabState);

            if (state.tabState != null) {
                pendingState = state;
            }
        } catch (FileNotFoundException e) {
            // No state saved yet.
        } catch (Exception e) {
            // This also catches the version mismatch thrown by readFrom, so an unreadable file
            // leaves no pending state.
            OpLog.warn(TAG, "loadState failed during phase '" + phase + "': " + e.getMessage());
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Restores the last state saved.
     *
     * @return True if the state was restored, false otherwise.
     */
    public boolean restoreLastState() {
        // RESTORE_STATE is persisted before applying tabs so that a crash there counts as a
        // loading failure; finally always moves to RUNNING.
        boolean restored = false;
        try {
            setPhase(SessionPhase.RESTORE_STATE);

            applyTabs(pendingState);
            restored = true;
        } catch (Exception e) {
            OpLog.warn(TAG, "resotreLastState failed during phase '" + phase + "': " + e.getMessage());

            if (phase == SessionPhase.RESTORE_STATE) {
                // Keep a single tab and replace it with one showing the current URL.
                while (tabManager.getTabCount() > 1) {
                    tabManager.removeTab(tabManager.getTabs().get(0));
                }

                if (tabManager.getTabCount() == 1) {
                    tabManager.openTab(
                            tabManager.getTabs().get(0),
                            true,
                            currentUrl,
                            BrowserController.OpenSource.UiLink);
                    tabManager.removeTab(tabManager.getTabs().get(0));
                }
            }
        } finally {
            setPhase(SessionPhase.RUNNING);
        }

        return restored;
    }

    /**
     * Posts events for the tabs in the pending state, then clears it.
     */
    public void clearPendingState() {
        // Events must be posted before clearing, because postTabEvents reads pendingState.
        postTabEvents();
        pendingState = null;
    }

    /**
     * Posts a {@link TabEntryNavigateEvent} for all tabs in the pending state.
     */
    private void postTabEvents() {
        if (pendingState != null) {
            // Assumes the pending tab state is a BrowserFragment.TabsState; any other type throws
            // ClassCastException.
            BrowserFragment.TabsState tabState = (BrowserFragment.TabsState) pendingState.tabState;
            for (Tab.TabEntry tabEntry : tabState.tabEntries) {
                EventDispatcher.post(new TabEntryNavigateEvent(tabEntry));
            }
        }
    }

    /**
     * Selects the tab whose current entry is the current URL. If there is none, a tab for it is
     * added, or the selected tab gets it as a new entry when no more tabs are allowed.
     */
    private void ensureCurrentEntry(SessionState state) {
        // The first tab whose current entry URL equals currentUrl wins. A null currentUrl never
        // matches.
        BrowserFragment.TabsState tabsState = (BrowserFragment.TabsState) state.tabState;
        int index = 0;
        for (Tab.TabEntry tabEntry : tabsState.tabEntries) {
            if (((BrowserTab.NavigationSnapshot) tabEntry).getCurrentEntry().url.equals(currentUrl)) {
                tabsState.currentIndex = index;
                return;
            }
            index++;
        }

        // For example, with a limit of 16 and 16 saved tabs, the selected tab is replaced instead
        // of a tab being added.
        if (tabsState.tabEntries.size() < DeviceInfoUtils.getMaxTabCount()) {
            BrowserTab.NavigationSnapshot snapshot = createNavigationSnapshot(currentUrl, currentTitle, null);
            tabsState.tabEntries.add(snapshot);
            tabsState.currentIndex = tabsState.tabEntries.size() - 1;
        } else {
            // The selected tab keeps only its current entry as back history; its older history is
            // dropped.
            BrowserTab.NavigationSnapshot.SnapshotEntry previousEntry =
                    ((BrowserTab.NavigationSnapshot) tabsState.tabEntries.get(tabsState.currentIndex)).getCurrentEntry();
            BrowserTab.NavigationSnapshot snapshot = createNavigationSnapshot(currentUrl, currentTitle, previousEntry);
            tabsState.tabEntries.set(tabsState.currentIndex, snapshot);
        }
    }

    /**
     * Creates a tab entry whose history is the given previous entry, if any, followed by the
     * given URL.
     */
    private BrowserTab.NavigationSnapshot createNavigationSnapshot(String url, String title,
            BrowserTab.NavigationSnapshot.SnapshotEntry previousEntry) {
        // The history is [previous, new] or [new], and currentIndex points at the last entry: 1 or
        // 0.
        List<BrowserTab.NavigationSnapshot.SnapshotEntry> entries = new LinkedList<>();
        if (previousEntry != null) {
            entries.add(previousEntry);
        }
        entries.add(new BrowserTab.NavigationSnapshot.SnapshotEntry(url, url, title));
        BrowserTab.NavigationSnapshot snapshot = new BrowserTab.NavigationSnapshot();
        snapshot.entries = entries;
        snapshot.selectedIndex = entries.size() - 1;
        return snapshot;
    }

    /**
     * File layout: an int version, then the bytes of the tab state.
     */
    static class SessionState {
        private TabManager.TabStateStore tabState;

        private SessionState() {
        }

        public void writeTo(DataOutputStream out) throws IOException {
            out.writeInt(SESSION_STATE_VERSION);

            tabState.writeState(out);
        }

        public void readFrom(DataInputStream in) throws IOException {
            int version = in.readInt();
            // Any other version, older or newer, throws, so changing SESSION_STATE_VERSION makes
            // existing saves unreadable.
            if (version != SESSION_STATE_VERSION) {
                throw new RuntimeException("Unhandled version " + version + ", expected " + SESSION_STATE_VERSION);
            }

            // Always read as BrowserFragment.TabsState, whatever wrote it.
            tabState =new BrowserFragment.TabsState();
            tabState.readState(in);
        }
    }

    /**
     * Ordinals are persisted: append new constants only, and never reorder them.
     */
    enum SessionPhase {
        INITIALIZE, DESERIALIZE, RESTORE_PENDING, RESTORE_STATE, RUNNING, NOT_RUNNING
    }

    /**
     * Writes the given state to the state file in the background.
     */
    class SaveStateTask extends AsyncTask<Object, Void, Boolean> {
        private SaveStateTask() {
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            return writeState(params);
        }

        /**
         * params[0] is the SessionState to write; params[1] is the Boolean passed on to
         * onPostExecute.
         */
        protected Boolean writeState(Object[] params) {
            DataOutputStream out = null;

            try {
                FileOutputStream os = context.openFileOutput("appstate.bin.tmp", 0);
                out = new DataOutputStream(new BufferedOutputStream(os));

                ((SessionState) params[0]).writeTo(out);

                out.flush();
                // Flush the buffer, then fsync, so the bytes are on disk before the rename makes
                // the file current.
                os.getFD().sync();

                // Rename temporary file to the correct name, thereby ensuring we have the
                // either the old file or the new one, nothing half-way.
                if (!context.getFileStreamPath("appstate.bin.tmp").renameTo(context.getFileStreamPath("appstate.bin"))) {
                    // The old appstate.bin stays in place when the rename fails.
                    OpLog.warn(TAG, "Couldn't rename appstate.bin.tmp to appstate.bin");
                }
            } catch (Exception e) {
                OpLog.warn(TAG, "Failed to save state: " + e.getMessage());

                // Attempt to delete the temporary file if creating it failed.
                File temporaryFile = context.getFileStreamPath("appstate.bin.tmp");
                if (temporaryFile.exists()) {
                    if (!temporaryFile.delete()) {
                        OpLog.warn(TAG, "Failed to delete temporary state file appstate.bin.tmp");
                    }
                }
            } finally {
                IOUtils.closeQuietly(out);
            }

            // Returned whether or not the write succeeded.
            return (Boolean) params[1];
        }

        @Override
        protected void onPostExecute(Boolean removeDuplicates) {
            onSaveFinished(removeDuplicates);
        }

        protected void onSaveFinished(Boolean removeDuplicates) {
            // Clearing this lets a waiting SaveStateRunnable start the next write.
            saveTask = null;
            if(removeDuplicates) {
                // The rewrite started from here passes false, so it does not trigger this again.
                removeStartPageDuplicates();
            }
        }
    }

    class SaveStateRunnable implements Runnable {
        private SaveStateRunnable() {
        }

        @Override
        public void run() {
            // While a write is running, this retries every 1000 ms; saveRunnable stays set so new
            // requests are merged into this one.
            if (saveTask == null) {
                startSaveTask();
                saveRunnable = null;
            } else {
                handler.postDelayed(saveRunnable, 1000);
            }
        }
    }

    /**
     * Schedules a save of the state, unless the state is being loaded.
     */
    public void scheduleSave() {
        // Save requests during DESERIALIZE or RESTORE_STATE are dropped, not deferred.
        if (isLoadingPhase(phase)) {
            return;
        }
        scheduleSaveRunnable();
    }

    private void scheduleSaveRunnable() {
        // Requests made within SAVE_DELAY (5000 ms) of the first one merge into a single write.
        if (saveRunnable == null) {
            saveRunnable = new SaveStateRunnable();
            // postDelayed returns false when the looper is exiting.
            if (!handler.postDelayed(saveRunnable, SAVE_DELAY)) {
                OpLog.warn(TAG, "Failed to schedule saving of state.");
                saveRunnable = null;
            }
        }
    }

    private void startSaveTask() {
        saveTask = new SaveStateTask();
        // The snapshot is taken on the calling thread; only the write runs in the background. True
        // asks for the start page duplicate check afterwards.
        saveTask.execute(createSnapshot(), true);
    }

    private SessionState createSnapshot() {
        SessionState sessionState = new SessionState();
        sessionState.tabState = tabManager.createState(false);
        return sessionState;
    }

    /**
     * Restore the tabs from the given state.
     *
     * @param restoredState The tabs that were saved.
     */
    private void applyTabs(SessionState restoredState) {
        // Restore tabs
        tabManager.restoreTabs(restoredState.tabState);
    }

    /**
     * Removes saved tabs whose history has the same URLs as an open, non-incognito start page tab.
     */
    private void removeStartPageDuplicates() {
        if (tabManager != null && tabManager.getTabCount() > 0) {
            List<Tab.TabEntry> startPages = new ArrayList<Tab.TabEntry>();
            List<Tab> tabs = tabManager.getTabs();

            // Find start pages and save them.

            for (int i = 0; i < tabs.size(); ++i) {
                Tab tab = tabs.get(i);
                // Incognito tabs are skipped; the URL must match the literal exactly.
                if (!tab.isIncognito() && "operaui://startpage?idx=1".equals(tab.getUrl())) {
                    startPages.add(tab.getTabEntry());
                }
            }

            if (!startPages.isEmpty()) {
                DataInputStream in = null;
                try {
                    SessionState state = new SessionState();
                    in = new DataInputStream(new BufferedInputStream(context.openFileInput("appstate.bin")));
                    state.readFrom(in);

                    if(state.tabState != null && state.tabState instanceof BrowserFragment.TabsState) {
                        List<Tab.TabEntry> tabsToRemove = new ArrayList<Tab.TabEntry>();
                        List<Tab.TabEntry> tabEntries = ((BrowserFragment.TabsState)(state.tabState)).tabEntries;
                        for (Tab.TabEntry tabEntry : tabEntries) {
                            for (Tab.TabEntry startPage : startPages) {
                                List<BrowserTab.NavigationSnapshot.SnapshotEntry> historyA = ((BrowserTab.NavigationSnapshot) tabEntry).entries;
                                List<BrowserTab.NavigationSnapshot.SnapshotEntry> historyB = ((BrowserTab.NavigationSnapshot) startPage).entries;

                                // A match needs the same length and the same URL at every
                                // position; titles are ignored. For example, [A,B] matches [A,B]
                                // but not [A].
                                if (historyA.size() == historyB.size()) {
                                    int matchedSize = 0;
                                    for(int i=0; i < historyA.size(); ++i) {
                                        if(historyA.get(i).url.equals(historyB.get(i).url)) {
                                            ++matchedSize;
                                        }
                                    }
                                    if(matchedSize == historyA.size()) {
                                        tabsToRemove.add(tabEntry);
                                    }
                                }
                            }
                        }

                        // Remove the duplicates.
                        if (!tabsToRemove.isEmpty()) {
                            // An entry that matches several start pages is listed several times;
                            // the contains check skips repeats.
                            for (Tab.TabEntry tabA : tabsToRemove) {
                                if (tabEntries.contains(tabA)) {
                                    tabEntries.remove(tabA);
                                }
                            }

                            // Save changed state back to file.
                            (new SaveStateTask()).execute(state, false);
                        }
                    }

                } catch (FileNotFoundException e) {
                    // Failures are ignored.
                } catch (Exception e) {
                    // Failures are ignored.
                } finally {
                    IOUtils.closeQuietly(in);
                }
            }
        }
    }
}
