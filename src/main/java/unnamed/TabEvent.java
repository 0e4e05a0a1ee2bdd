package unnamed;

/**
 * The screen orientation changed, so layouts that depend on it are to be redone.
 */
public class TabEvent {
}
