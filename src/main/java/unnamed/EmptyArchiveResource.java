/*
 * Null-object resource that ignores every property and reports empty strings and null data, so
 * callers can test getData for null instead of testing for a missing resource.
 */
package unnamed;

public class EmptyArchiveResource extends ArchiveResource {
    @Override
    public void setProperty(String name, String value) {
        // do nothing
    }

    @Override
    public String getEncoding() {
        return "";
    }

    @Override
    public String getMimeType() {
        return "";
    }

    @Override
    public String getUrl() {
        return "";
    }

    @Override
    public byte[] getData() {
        return null;
    }
}
