/*
 * Tracks screen-on, screen-off and user-present broadcasts through one shared instance and passes
 * each one on to weakly held listeners. start() has to run before addListener, removeListener or
 * any broadcast, because it creates the listener list and registers the receiver on the
 * application context. While paused, user-present events are held in a flag instead of being
 * delivered, and resume() delivers at most one of them. Screen on and off are delivered whether
 * paused or not.
 */
package com.opera.android.utilities;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScreenStateMonitor
{
    public enum State
    {
        ON,
        OFF,
        USER_PRESENT,
    }

    public interface ScreenStateListener
    {
        void onScreenStateChanged(State screenState);
    }

    /**
     * The instance is created eagerly with the class, but it has no listener list or receiver
     * until start() runs.
     */
    public static ScreenStateMonitor getInstance()
    {
        return instance;
    }

    public void start()
    {
        listeners = new ArrayList<>();
        receiver = new ScreenStateReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        SystemUtil.getAppContext().registerReceiver(receiver, filter);
    }

    public void addListener(ScreenStateListener listener)
    {
        // Duplicates are checked by identity, so adding the same object twice keeps one entry.
        // Cleared references are not pruned here; that happens on the next removal or
        // notification.
        for (WeakReference<ScreenStateListener> existingListenerRef : listeners)
        {
            ScreenStateListener existingListener = existingListenerRef.get();
            if (existingListener == listener)
            {
                return;
            }
        }

        // A weak reference lets a listener be garbage collected without ever calling
        // removeListener.
        listeners.add(new WeakReference<>(listener));
    }

    public void removeListener(ScreenStateListener listener)
    {
        Iterator<WeakReference<ScreenStateListener>> i = listeners.iterator();
        while (i.hasNext())
        {
            ScreenStateListener existingListener = i.next().get();
            // Entries whose referent was collected are dropped in the same pass, so a removal also
            // tidies the list.
            if (existingListener == null || existingListener == listener)
            {
                i.remove();
            }
        }
    }

    private static final ScreenStateMonitor instance = new ScreenStateMonitor();

    private List<WeakReference<ScreenStateListener>> listeners;
    private ScreenStateReceiver receiver;

    // Present events are to be delayed if paused.
    // A paused monitor will only set this flag and the first resume() call will actually notify listeners.
    private boolean pendingUserPresent;
    /**
     * Set by pause() and cleared by resume(). The receiver reads it to decide whether user-present
     * is held back.
     */
    private boolean paused;

    /**
     * Calls each live listener in list order and removes entries whose referent was collected.
     * Removing through the iterator keeps the loop valid while the list shrinks.
     */
    private void notifyListeners(State newState)
    {
        Iterator<WeakReference<ScreenStateListener>> i = listeners.iterator();
        while (i.hasNext())
        {
            ScreenStateListener existingListener = i.next().get();
            if (existingListener == null)
            {
                i.remove();
            }
            else
            {
                existingListener.onScreenStateChanged(newState);
            }
        }
    }

    class ScreenStateReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
                return;

            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            {
                // ON goes out before the keyguard check, so listeners hear it even while paused.
                notifyListeners(State.ON);

                KeyguardManager keyguardManager =
                        (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

                // While paused, a screen that turns on without the keyguard locked
                // counts as a pending user present event.
                if (paused && !keyguardManager.inKeyguardRestrictedInputMode())
                {
                    pendingUserPresent = true;
                }
            }
            else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            {
                notifyListeners(State.OFF);
            }
            else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            {
                // While paused only the flag is set, so several user-present broadcasts during one
                // pause collapse into a single delivery on resume.
                if (paused)
                {
                    pendingUserPresent = true;
                }
                else
                {
                    notifyListeners(State.USER_PRESENT);
                }
            }
        }
    }

    public void pause()
    {
        paused = true;
    }

    public void resume()
    {
        paused = false;
        if (pendingUserPresent)
        {
            notifyListeners(State.USER_PRESENT);
            // The flag is cleared after delivery, so a second resume() with no new event delivers
            // nothing.
            pendingUserPresent = false;
        }
    }
}
