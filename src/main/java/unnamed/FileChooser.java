package unnamed;

/**
 * The page's file chooser: a page asks for a file, BrowserFragment opens the system picker, and
 * the page's callback gets the chosen file back.
 */
public final class FileChooser {
    private FileChooser() {
    }

    /**
     * Answers a page's file request: success and the chosen file's URI, or false and null when
     * nothing was chosen.
     */
    public interface ScriptResultCallback {
        void onResult(boolean success, String uri);
    }
}
