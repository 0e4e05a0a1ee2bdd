package unnamed;

/**
 * Marks a view that OrientationLinearLayout gathers into its list of orientation-aware children.
 */
public interface Orientable {
}
