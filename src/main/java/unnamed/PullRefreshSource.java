package unnamed;

/**
 * A pull controller, as its listeners see it: its state is a number.
 */
public interface PullRefreshSource {
    int getState();
}
