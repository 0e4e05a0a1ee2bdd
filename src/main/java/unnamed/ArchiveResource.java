/*
 * Holds one archived resource's URL, MIME type, encoding, frame name and raw bytes, filled field
 * by field as the archive parser reports tag text. The constructor starts with HTML, UTF-8 and
 * empty strings, so a resource that lacks those tags still has usable values.
 */
package unnamed;

public class ArchiveResource {
    private String url;
    private String mimeType;
    private String textEncoding;
    private String frameName;
    private byte[] data;

    public static ArchiveResource create() {
        return new ArchiveResource();
    }

    public ArchiveResource() {
        url = "";
        mimeType = "text/html"; // Default MIME type
        textEncoding = "UTF-8";
        frameName = "";
        data = null;
    }

    public String getEncoding() {
        return textEncoding;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getUrl() {
        return url;
    }

    public byte[] getData() {
        return data;
    }

    public void setProperty(String name, String value) {
        // Data text is base64-decoded into raw bytes. Other values are base64-decoded to a string
        // with the platform default charset. Unknown names are decoded but ignored, and invalid
        // base64 throws IllegalArgumentException, which readArchive reports as READ_FAILED.
        if (name.equals("data")) {
            data = SavedPageUtils.decodeBase64(value);
        } else {
            value = SavedPageUtils.decodeToString(value);
            if (name.equals("url")) {
                url = value;
            } else if (name.equals("mimeType")) {
                mimeType = value;
            } else if (name.equals("textEncoding")) {
                textEncoding = value;
            } else if (name.equals("frameName")) {
                frameName = value;
            }
        }
    }
}
