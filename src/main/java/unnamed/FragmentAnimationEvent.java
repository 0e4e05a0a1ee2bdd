package unnamed;

/**
 * Asks a subscriber for the animations of a fragment transaction; -1 leaves one unset.
 */
public class FragmentAnimationEvent {
    public int enter = -1;
    public int exit = -1;
    public int popEnter = -1;
    public int popExit = -1;

    public void setAnimations(int enter, int exit, int popEnter, int popExit) {
        this.enter = enter;
        this.exit = exit;
        this.popEnter = popEnter;
        this.popExit = popExit;
    }
}
