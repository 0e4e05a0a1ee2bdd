package unnamed;

/**
 * A {@link FragmentNavigation} wrapper to show {@link ContentFragment} on
 * screen.
 */
public class FragmentNavigationWrapper extends FragmentNavigation {

    /**
     * Same as FragmentNavigation, restricted to a ContentFragment.
     */
    public FragmentNavigationWrapper(ContentFragment fragment, TransitionType transitionType) {
        super(fragment, transitionType);
    }
}
