package unnamed;

/**
 * Posted when a share goes to the named target.
 */
public class ShareExportEvent {
    public final String name;

    public ShareExportEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
