package unnamed;

/**
 * The Class EditModeEvent.
 */
public class EditModeEvent {

    /** The edit mode. */
    public final boolean editMode;

    /**
     * Instantiates a new edits the mode event.
     *
     * @param editMode the edit mode
     */
    public EditModeEvent(boolean editMode) {
        // DownloadsFragment handles this to switch its toolbar between edit and normal mode.
        this.editMode = editMode;
    }

}
