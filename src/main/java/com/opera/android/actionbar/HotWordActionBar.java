/*
 * Rotates the address bar hint through the hot words of the active omni-bar search engine and
 * posts a `HotWordEvent` for each label it shows. A single main-looper `Handler` runs
 * `rotateRunnable`, which advances `hotWordIndex`, shows the label, and reschedules itself every
 * 5000 ms while `autoRotate` is set. `callbackPending` mirrors whether a post is queued, so
 * cancels and restarts don't stack up. The inner `EventHandler` is registered in `setup` and again
 * on reattach; it turns dispatcher events into calls to `updateControls`, `isModeButtonShown` or
 * `updateHint`.
 */
package com.opera.android.actionbar;

import com.opera.android.search.Location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.opera.android.EventDispatcher;
import com.opera.android.search.SearchResourcesProvider;

import java.util.ArrayList;
import java.util.List;

import unnamed.AddressBarView;
import unnamed.FavoritesEvent;
import unnamed.FlagPair;
import unnamed.HotWordEvent;
import unnamed.HotWordsChangedEvent;
import unnamed.HotWordsParser;
import unnamed.NavigationRequest;
import unnamed.SearchEngineInfo;
import unnamed.SearchEngineManager;
import unnamed.StartPageVisibilityEvent;
import unnamed.StopEvent;
import unnamed.Subscribe;

public class HotWordActionBar extends AddressBarView {

    private List<HotWordsParser.HotWord> hotWords = new ArrayList<HotWordsParser.HotWord>();
    private HotWordsParser.HotWord currentHotWord;

    /**
     * Starts at -1 so the first run shows index 0. For example, with three words the index goes 0,
     * 1, 2, then wraps back to 0.
     */
    private int hotWordIndex = -1;
    private boolean autoRotate;
    private boolean editing;

    private boolean callbackPending;
    private Handler handler = new Handler(Looper.getMainLooper());
    private EventHandler eventHandler;
    private boolean registered;

    public HotWordActionBar(Context context) {
        super(context);
    }

    public HotWordActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HotWordActionBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            callbackPending = false;

            int count = hotWords.size();
            // With no hot words, it restores the default hint and stops without rescheduling.
            if (count == 0) {
                updateHint();
                return;
            }

            hotWordIndex++;
            if (hotWordIndex >= count) {
                hotWordIndex = 0;
            }
            currentHotWord = hotWords.get(hotWordIndex);
            String label = currentHotWord.getLabel();
            // An empty label falls back to the default hint and posts `DEFAULT`, so listeners
            // restore their own title.
            if (TextUtils.isEmpty(label)) {
                updateHint();
                EventDispatcher.post(new HotWordEvent(HotWordEvent.HotWordType.DEFAULT, ""));
            } else {
                setHintText(label);
                EventDispatcher.post(new HotWordEvent(HotWordEvent.HotWordType.HOT_WORD, label));
            }

            // Reschedules only while `autoRotate` is set; `isModeButtonShown` clears that flag,
            // which ends the cycle after the current run.
            if (autoRotate) {
                scheduleRotation(5000);
            }
        }
    };

    @Override
    public void setup(AddressBarListener listener) {
        super.setup(listener);

        // `setup` may run more than once, but the handler object and its registration are each
        // created at most once until detach.
        if (eventHandler == null) {
            eventHandler = new EventHandler();
        }
        if (!registered) {
            EventDispatcher.register(eventHandler, EventDispatcher.Group.Main);
            registered = true;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-registers only if `setup` already created the handler, and restarts the rotation that
        // detaching cancelled.
        if (eventHandler != null && !registered) {
            EventDispatcher.register(eventHandler, EventDispatcher.Group.Main);
            registered = true;
            updateModeButton();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (registered) {
            EventDispatcher.unregister(eventHandler);
            registered = false;
        }
        updateLeftButton();
        super.onDetachedFromWindow();
    }

    /**
     * Cancels any queued rotation first. Unless editing, it then loads hot words if none are held
     * and restarts rotation: after 5000 ms when active, otherwise at once. `autoRotate` is set
     * after posting, which works because the runnable reads it only when it runs.
     */
    public void updateControls(boolean active) {
        updateLeftButton();

        if (editing) {
            return;
        }

        if (hotWords.size() == 0) {
            resetUrlSelection();
        }

        if (active) {
            scheduleRotation(5000);
        } else {
            updateScanButton();
        }

        autoRotate = true;
    }

    public void isModeButtonShown() {
        updateLeftButton();
        autoRotate = false;
    }

    /**
     * Removes the queued `rotateRunnable`, if any, and clears `callbackPending`; every stop path
     * goes through this cancel step.
     */
    private void updateLeftButton() {
        if (callbackPending) {
            handler.removeCallbacks(rotateRunnable);
            callbackPending = false;
        }
    }

    private void updateModeButton() {
        // Posts only when rotation is wanted and nothing is queued, so a second call doesn't
        // double the cycle.
        if (autoRotate && !callbackPending) {
            updateScanButton();
        }
    }

    private void scheduleRotation(int interval) {
        callbackPending = handler
                .postDelayed(rotateRunnable, interval);
    }

    private void updateScanButton() {
        callbackPending = handler.post(rotateRunnable);
    }

    /**
     * Replaces the list only when the engine has a non-empty group; otherwise the current words
     * stay.
     */
    private void resetUrlSelection() {
        SearchEngineInfo info = SearchEngineManager.getProvider(Location.OMNI_BAR).getActiveSearchEngine();
        HotWordsParser.HotWordGroup group = SearchResourcesProvider.getHotWords(info.getId());
        if (group != null) {
            List<HotWordsParser.HotWord> hotWordList = group.getHotWords();
            if (hotWordList.size() > 0) {
                hotWords.clear();
                hotWords.addAll(hotWordList);
            }
        }
    }

    @Override
    public void updateHint() {
        // Also forgets the shown word, so Enter and focus handling stop treating the field as
        // showing a hot word.
        updateLeftButton();
        currentHotWord = null;

        super.updateHint();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Pressing Enter on an empty field submits the displayed hot word as the text. It also
        // sets `editing`, so `updateControls` won't restart rotation.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            editing = true;
            if (currentHotWord != null && isUrlEmpty()) {
                setUrlText(currentHotWord.getLabel(), false);
            }
        }

        return super.onEditorAction(v, actionId, event);
    }

    @Override
    public void onUrlFocusChanged(boolean hasFocus) {
        super.onUrlFocusChanged(hasFocus);

        if (hasFocus) {
            isEditing();
        }
    }

    /**
     * Picks the keyboard action when the field gains focus: search when a hot word is shown in an
     * empty field, go otherwise.
     */
    private void isEditing() {
        if (currentHotWord != null && isUrlEmpty()) {
            getUrlField().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        } else {
            urlField.setImeOptions(EditorInfo.IME_ACTION_GO);
        }
    }

    class EventHandler {
        private EventHandler() {}

        @Subscribe
        public void onSearchReset(HotWordsChangedEvent e) {
            updateLeftButton();
            resetUrlSelection();
            // New words restart from the first entry on the next run.
            hotWordIndex = -1;
            updateModeButton();
        }

        @Subscribe
        public void onKeyboardHidden(FavoritesEvent e) {
            editing = false;
            updateControls(false);
        }

        // The omnibar's focus change posts StopEvent with the opposite of the focus state.
        @Subscribe
        public void onFocusChanged(StopEvent e) {
            if (e.stopped)
                updateControls(true);
        }

        @Subscribe
        public void onNetworkChanged(StartPageVisibilityEvent e) {
            // `enabled` clears `editing` and resumes rotation at once; disabled stops rotation and
            // restores the default hint.
            if (e.enabled) {
                editing = false;
                updateControls(false);
            } else {
                isModeButtonShown();
                updateHint();
            }
        }

        @Subscribe
        public void onVisibilityChanged(FlagPair e) {
            // Rotation resumes only when `enabled` is set and `suggest` is not; every other
            // combination stops it.
            if (e.enabled && e.suggest)
                isModeButtonShown();
            else if (e.enabled)
                updateControls(false);
            else
                isModeButtonShown();
        }

        @Subscribe
        public void onEditingStarted(NavigationRequest n) {
            editing = true;
        }
    }
}
