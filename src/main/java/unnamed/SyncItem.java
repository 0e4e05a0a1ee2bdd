/*
 * Value object for one synced item: an immutable name and type, plus a mutable token, revision and
 * dirty flag. When no token is given, the constructor generates a random UUID in upper case. write
 * and read use the same field order: name, type, token, revision, dirty. read rebuilds the item
 * through the three-argument constructor, so the stored token is kept and not regenerated.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

public class SyncItem {

    private final String name;
    private final int type;
    private int revision = 0;
    private String token;
    private boolean dirty = false;

    public SyncItem(int type, String name, String token) {
        this.name = name;
        this.type = type;
        this.token = token;
    }

    public SyncItem(int type, String name) {
        this(type, name, generateToken());
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public int getRevision() {
        return this.revision;
    }

    public String getToken() {
        return this.token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    private static String generateToken() {
        // Locale.US makes the upper-casing independent of the device locale.
        return UUID.randomUUID().toString().toUpperCase(Locale.US);
    }

    void write(DataOutput output) throws IOException {
        output.writeUTF(name);
        output.writeInt(type);
        output.writeUTF(token);
        output.writeInt(revision);
        output.writeBoolean(dirty);
    }

    static SyncItem read(DataInput input) throws IOException {
        String name = input.readUTF();
        int type = input.readInt();
        String token = input.readUTF();
        int ver = input.readInt();
        boolean dirty = input.readBoolean();

        SyncItem item = new SyncItem(type, name, token);
        item.setDirty(dirty);
        item.setRevision(ver);

        return item;
    }
}
