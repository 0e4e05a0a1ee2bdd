/*
 * Describes how to put a fragment on screen: which container, whether to replace or add, which
 * animation, and an optional back stack name. setBackStackName and setAnimations configure it
 * before show. show flushes pending transactions, pops back through the last entry with the same
 * name, then commits one transaction and runs it at once.
 */
package unnamed;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.text.TextUtils;

import com.tencent.mtt.R;

/**
 * Fragment with additional details how to show it on screen.
 */
public class FragmentNavigation extends FragmentPageBase {

    public enum TransitionType {
        /**
         * Use {@link FragmentTransaction#replace(int, Fragment)} to
         * the main fragment container.
         */
        Replace,

        /**
         * Use {@link FragmentTransaction#add(int, Fragment)} to
         * the main fragment container.
         */
        Add,

        /**
         * Use {@link FragmentTransaction#replace(int, Fragment)} to
         * the top fragment container.
         */
        ReplaceTopContainer,

        /**
         * Use {@link FragmentTransaction#add(int, Fragment)} to
         * the top fragment container.
         */
        AddTopContainer,
    }

    /**
     * Null or empty means an unnamed back stack entry and no earlier entry is popped.
     */
    public String backStackName;
    public Fragment fragment;
    public final TransitionType transitionType;
    /**
     * A FragmentTransaction transition constant, or -1 to use the custom animators below instead.
     */
    public final int transition;
    /**
     * Animator defaults, used only when transition is -1.
     */
    private int enterAnim = R.animator.fragment_enter;
    private int exitAnim = R.animator.fragment_exit;
    private int popEnterAnim = R.animator.fragment_enter;
    private int popExitAnim = R.animator.fragment_exit;

    public FragmentNavigation(Fragment fragment) {
        this(fragment, TransitionType.Replace);
    }

    public FragmentNavigation(Fragment fragment, TransitionType transitionType) {
        this(fragment, transitionType, -1);
    }

    public FragmentNavigation(Fragment fragment, int transition) {
        this(fragment, TransitionType.Replace, transition);
    }

    public FragmentNavigation(Fragment fragment, TransitionType transitionType, int transition) {
        super(false, true);
        this.fragment = fragment;
        this.transitionType = transitionType;
        this.transition = transition;
    }

    public FragmentNavigation setBackStackName(String backStackName) {
        this.backStackName = backStackName;
        return this;
    }

    /**
     * Enable custom animations when navigating to this. All parameters are
     * a resource id of animator; values not above zero keep the default.
     */
    public FragmentNavigation setAnimations(int enter, int exit, int popEnter, int popExit) {
        if (enter > 0) {
            this.enterAnim = enter;
        }
        if (exit > 0) {
            this.exitAnim = exit;
        }
        if (popEnter > 0) {
            this.popEnterAnim = popEnter;
        }
        if (popExit > 0) {
            this.popExitAnim = popExit;
        }
        return this;
    }

    @Override
    void show(FragmentManager manager) {
        // Flushes queued transactions first so the pop below sees the current back stack.
        manager.executePendingTransactions();
        if (!TextUtils.isEmpty(backStackName)) {
            // The inclusive pop removes the last entry with this name and everything above it, so
            // reopening a page under the same name does not stack duplicates.
            manager.popBackStack(backStackName, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        FragmentTransaction ft = manager.beginTransaction();
        // A standard transition and custom animations are exclusive here: any value other than -1
        // skips the custom animators.
        if (transition != -1) {
            ft.setTransition(transition);
        } else {
            ft.setCustomAnimations(this.enterAnim, this.exitAnim, this.popEnterAnim, this.popExitAnim);
        }

        // All four enum constants are handled, so each show adds or replaces exactly one fragment.
        switch (transitionType) {
            case Replace:
                ft.replace(R.id.main_fragment_container, fragment);
                break;
            case ReplaceTopContainer:
                ft.replace(R.id.top_fragment_container, fragment);
                break;
            case Add:
                ft.add(R.id.main_fragment_container, fragment);
                break;
            case AddTopContainer:
                ft.add(R.id.top_fragment_container, fragment);
                break;
        }

        // Recorded under backStackName, which the pop above matches on the next show with the same
        // name.
        ft.addToBackStack(backStackName);
        ft.commit();
        // Runs the commit synchronously so the fragment is attached when show returns.
        manager.executePendingTransactions();
    }
}
