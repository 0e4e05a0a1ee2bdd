package com.opera.android.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * The listeners of one kind of change. L is the listener type and A what they are told; each
 * listener that is a Runnable is run when the change is announced.
 */
public class GenericListeners<L, A> {

    private final List<L> listeners = new ArrayList<L>();

    public void notifyListeners() {
        for (L listener : new ArrayList<L>(listeners)) {
            if (listener instanceof Runnable) {
                ((Runnable) listener).run();
            }
        }
    }
}
