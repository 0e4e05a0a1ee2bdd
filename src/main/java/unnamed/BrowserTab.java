/*
 * Declares a browser tab's view, controller and lifecycle, and holds NavigationSnapshot, the
 * back-forward list in a versioned binary form. writeTo always writes version 2; readFrom accepts
 * versions 1 and 2 and reads fields in the order writeTo emits them.
 */
package unnamed;

import android.view.View;

import com.opera.android.utilities.MathUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public interface BrowserTab {
    View getView();

    TabController getController();

    void activate();

    void deactivate();

    void reset();

    void release();

    BrowserController.BrowserType getBrowserType();

    /**
     * A tab's back-forward list as stored between runs.
     */
    class NavigationSnapshot implements Tab.TabEntry {
        /**
         * Index into entries of the page shown; readFrom keeps it within the list.
         */
        public int selectedIndex;
        public List<SnapshotEntry> entries;
        /**
         * Extra integers stored after the entries, present only in version 2 data.
         */
        public int[] indices;
        public boolean readOnly;
        /**
         * Neither written by writeTo nor read by readFrom.
         */
        public boolean reserved;

        public static class SnapshotEntry {
            public String title;
            public String url;
            public String description;

            public SnapshotEntry(String title, String url, String description) {
                this.title = title;
                this.url = url;
                this.description = description;
            }
        }

        public SnapshotEntry getCurrentEntry() {
            // Throws IndexOutOfBoundsException if entries is empty or selectedIndex lies outside
            // it.
            return entries.get(selectedIndex);
        }

        @Override
        public void writeTo(DataOutputStream dos) throws IOException {
            // Layout: version, selectedIndex, count, three UTF strings per entry, then indices
            // length and values (0 when null), then readOnly.
            dos.writeInt(2);
            int count = entries.size();
            dos.writeInt(selectedIndex);
            dos.writeInt(count);
            for (NavigationSnapshot.SnapshotEntry entry : entries) {
                // writeUTF throws on a null string and on text longer than 65535 encoded bytes.
                dos.writeUTF(entry.title);
                dos.writeUTF(entry.url);
                dos.writeUTF(entry.description);
            }
            if (indices != null) {
                dos.writeInt(indices.length);
                for (int id : indices) {
                    dos.writeInt(id);
                }
            } else {
                dos.writeInt(0);
            }
            dos.writeBoolean(readOnly);
        }

        public void readFrom(DataInputStream dis) throws IOException {
            int version = dis.readInt();
            // Version 1 data ends after the entries, so indices and readOnly keep whatever values
            // they had.
            if (version < 1 || version > 2) {
                throw new IOException(
                        "Unhandled version " + version + ", expected 2");
            }
            int currentIndex = dis.readInt();
            int count = dis.readInt();
            // An empty list is rejected, so getCurrentEntry has an entry to return after a
            // successful read.
            if (count <= 0) {
                throw new IOException("Invalid history entry count: " + count);
            }
            // An out-of-range stored index is pulled into 0..count-1, e.g. index 5 with 3 entries
            // becomes 2.
            selectedIndex = MathUtils.clampInt(0, currentIndex, count - 1);
            entries = new ArrayList<>();
            for (int i = 0; i < count; ++i) {
                String title = dis.readUTF();
                String url = dis.readUTF();
                String description = dis.readUTF();
                entries.add(new NavigationSnapshot.SnapshotEntry(title, url, description));
            }
            if (version == 2) {
                count = dis.readInt();
                indices = new int[count];
                for (int i = 0; i < count; ++i) {
                    indices[i] = dis.readInt();
                }
                readOnly = dis.readBoolean();
            }
        }
    }
}
