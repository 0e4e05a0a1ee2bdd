package unnamed;

import com.opera.android.webpass.WebPassManager;

/**
 * The browser's extensions that run from pushed content (web pass, the operators' data-free
 * plans that the download proxy asks about). register() at start hooks each one to its pushed
 * configuration.
 */
public class ExtensionRegistry {
    private static final ExtensionRegistry instance = new ExtensionRegistry();

    public static ExtensionRegistry getInstance() {
        return instance;
    }

    public void register() {
        WebPassManager.getInstance().register();
    }
}
