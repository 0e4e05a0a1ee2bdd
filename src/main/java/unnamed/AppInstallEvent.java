package unnamed;

/**
 * A package was installed (type 1), removed (2) or replaced (3); -1 for any other change.
 */
public class AppInstallEvent {
    public final int type;
    public final String packageName;

    public AppInstallEvent(int type, String packageName) {
        this.type = type;
        this.packageName = packageName;
    }
}
