/*
 * Immutable event carrying a share type name and an optional URL, which is null when the
 * one-argument constructor is used.
 */
package unnamed;

public class ShareTabEvent {
    private final String type;
    private final String url;

    public ShareTabEvent(String type, String url) {
        this.type = type;
        this.url = url;
    }

    public ShareTabEvent(String type) {
        this(type, null);
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
