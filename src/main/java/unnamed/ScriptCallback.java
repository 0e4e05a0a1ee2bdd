package unnamed;

/**
 * A page that runs the scripts handed to it (user scripts from ScriptLoader, night mode and
 * preload calls from its tab) in its web view.
 */
public interface ScriptCallback {
    void executeScript(String script);
}
