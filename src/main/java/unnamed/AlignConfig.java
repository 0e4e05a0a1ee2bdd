package unnamed;

/**
 * Align config, holding the align mode.
 */

public class AlignConfig {
    public enum AlignMode {
        ALIGN_TO_STARTPAGE_PLACEHOLDER,
        ALIGN_TO_ACTION_BAR,
        UPDATE
    }

    /**
     * Fixed at construction; null is accepted and stored as given.
     */
    public final AlignMode mode;

    public AlignConfig(AlignMode mode) {
        this.mode = mode;
    }
}
