package com.opera.android;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.drarino.browser.R;

/**
 * Shows a fragment in the main fragment container, on the back stack. Posted on the
 * EventDispatcher; the main activity runs it on its fragment manager.
 */
public class ShowFragmentOperation extends FragmentOperation {

    public enum Type {
        /** Takes the place of the fragments in the container. */
        Replace,
        /** Goes over the fragments in the container. */
        Add,
        /** Takes the place of the fragments in the top container, over the main one. */
        ReplaceTopContainer,
        /** Goes over the fragments in the top container. */
        AddTopContainer
    }

    public final Fragment fragment;
    public final Type type;
    /** FragmentTransaction transition constant; -1 uses the app's fragment animators. */
    public final int transition;
    /** Tag of the fragment and name of its back stack entry; null for none. */
    private String tag;
    /** Animators of the transaction (enter, exit, pop enter, pop exit); null for the default ones. */
    private int[] animations;

    public ShowFragmentOperation(Fragment fragment) {
        this(fragment, Type.Replace);
    }

    public ShowFragmentOperation(Fragment fragment, Type type) {
        this(fragment, type, -1);
    }

    public ShowFragmentOperation(Fragment fragment, Type type, int transition) {
        super(false, true);
        this.fragment = fragment;
        this.type = type;
        this.transition = transition;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setAnimations(int enter, int exit, int popEnter, int popExit) {
        animations = new int[] { enter, exit, popEnter, popExit };
    }

    @Override
    void execute(FragmentManager manager) {
        FragmentTransaction ft = manager.beginTransaction();
        if (transition != -1) {
            ft.setTransition(transition);
        } else if (animations != null) {
            ft.setCustomAnimations(animations[0], animations[1], animations[2], animations[3]);
        } else {
            ft.setCustomAnimations(R.animator.fragment_enter, R.animator.fragment_exit,
                    R.animator.fragment_enter, R.animator.fragment_exit);
        }
        if (type == Type.Add) {
            ft.add(R.id.main_fragment_container, fragment, tag);
        } else if (type == Type.AddTopContainer) {
            ft.add(R.id.top_fragment_container, fragment, tag);
        } else if (type == Type.ReplaceTopContainer) {
            ft.replace(R.id.top_fragment_container, fragment, tag);
        } else {
            ft.replace(R.id.main_fragment_container, fragment, tag);
        }
        if (getAddToBackStack()) {
            ft.addToBackStack(tag);
        }
        ft.commit();
    }
}
