/*
 * Keeps the current SIM state and operator code in one shared, lazily created tracker and
 * refreshes them when SimStateChangeReceiver gets a broadcast. Each refresh reads the telephony
 * service, stores the values that changed and notifies the matching listener group. Both values
 * are read and written through synchronized accessors.
 */
package com.opera.android.utilities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class SimCardTracker
{
    public static class SimStateChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SimCardTracker simCardTracker = SimCardTracker.getInstance();
            // getInstance() creates the tracker when none exists. On a first broadcast the
            // constructor therefore refreshes once and this call refreshes again, finding no
            // change.
            if (simCardTracker != null)
            {
                simCardTracker.updateSimState();
            }
        }
    }

    private static SimCardTracker instance;

    public static synchronized SimCardTracker getInstance()
    {
        return getInstance(SystemUtil.getAppContext());
    }

    /**
     * The context is used only on the first call; later calls return the existing tracker whatever
     * context they pass.
     */
    public static synchronized SimCardTracker getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new SimCardTracker(context);
        }

        return instance;
    }

    public SimCardTracker(Context context)
    {
        // The application context is kept rather than the one passed in, so the long-lived tracker
        // does not hold an activity.
        this.context = context.getApplicationContext();
        // Field initializers run before this body, so simState is already -1 and both listener
        // groups exist when the first refresh compares and notifies.
        updateSimState();
    }

    public synchronized String getSimOperator()
    {
        return simOperator;
    }

    public synchronized int getSimState()
    {
        return simState;
    }

    private synchronized void setSimOperator(String simOperator)
    {
        this.simOperator = simOperator;
    }

    private synchronized void setSimState(int simState)
    {
        this.simState = simState;
    }

    private void updateSimState()
    {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        // The telephony calls are guarded so that a failure never crashes.

        int newSimState;
        try
        {
            newSimState = telephonyManager.getSimState();
        }
        catch (Throwable t)
        {
            newSimState = TelephonyManager.SIM_STATE_UNKNOWN;
        }

        String newSimOperator = null;
        // The operator is read only once the SIM is ready; in any other state newSimOperator stays
        // null.
        if (newSimState == TelephonyManager.SIM_STATE_READY)
        {
            try
            {
                newSimOperator = telephonyManager.getSimOperator();
            }
            catch (Throwable t)
            {
                // Leave the operator unset.
            }
        }

        // A null or empty operator never replaces a stored one, so the last known operator
        // survives a removed or locked SIM.
        if (!TextUtils.equals(newSimOperator, getSimOperator()) && !TextUtils.isEmpty(newSimOperator))
        {
            setSimOperator(newSimOperator);
            notifyOperatorChanged();
        }

        // simState starts at -1, outside the TelephonyManager SIM state values, so the first
        // refresh always stores a state and notifies.
        if (newSimState != simState)
        {
            setSimState(newSimState);
            stateListeners.notifyListeners();
        }
    }

    private void notifyOperatorChanged()
    {
        operatorListeners.notifyListeners();
    }

    private final Context context;

    private String simOperator;
    private int simState = -1;

    private final GenericListeners<Object, Object> operatorListeners = new GenericListeners<>();
    private final GenericListeners<Object, Object> stateListeners = new GenericListeners<>();
}
