/*
 * Keeps a local change log in two collections: a list of named entries, appended in order with
 * duplicates allowed, and a map of flag entries keyed by integer id whose flag bits are OR-merged
 * on repeated adds. Both collections serialize through one versioned binary layout: write emits
 * version 2, the named-entry count and entries, then the flag-entry count and entries. read
 * expects that same order and replaces the current contents. Each entry type extends Record and
 * reads and writes its own fields.
 */
package unnamed;

import android.util.SparseArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class ChangeStore {
    private final ArrayList<NamedEntry> namedEntries = new ArrayList<NamedEntry>();
    private final SparseArray<FlagEntry> flagEntries = new SparseArray<FlagEntry>();

    static abstract class Record {
        abstract void writeTo(DataOutput output) throws IOException;
        abstract void readFrom(DataInput input) throws IOException;
    }

    void clear() {
        namedEntries.clear();
        flagEntries.clear();
    }

    void addNamed(String uuid, int flag) {
        namedEntries.add(new NamedEntry(uuid, flag));
    }

    /**
     * Merges rather than replaces: adding flag 1 and then flag 2 for index 7 leaves one entry for
     * 7 with flags 3.
     */
    void addFlag(int index, int flag) {
        FlagEntry record = flagEntries.get(index);
        if (record == null) {
            record = new FlagEntry(index, flag);
            flagEntries.put(index, record);
        } else {
            record.flags |= flag;
        }
    }

    /**
     * Returns the list field itself, so a caller's edits change this store.
     */
    List<NamedEntry> getNamedEntries() {
        return namedEntries;
    }

    SparseArray<FlagEntry> getFlagEntries() {
        return flagEntries;
    }

    /**
     * Versions below 2 are rejected with IOException before any entries are touched. A stream that
     * ends early leaves the collections partly filled, because each one is cleared before its
     * entries are read.
     */
    void read(DataInput input) throws IOException {
        int version = input.readInt();
        if (version < 2) {
            throw new IOException("An older version storage, not supported");
        }

        // Read namedEntries
        int size = input.readInt();
        namedEntries.clear();
        while (size-- > 0) {
            NamedEntry entry = new NamedEntry();
            entry.readFrom(input);
            namedEntries.add(entry);
        }

        size = input.readInt();
        flagEntries.clear();
        while (size-- > 0) {
            FlagEntry entry = new FlagEntry();
            entry.readFrom(input);
            // Entries are keyed by the id read from the stream, so a duplicated id keeps only the
            // last entry.
            flagEntries.put(entry.id, entry);
        }
    }

    void write(DataOutput output) throws IOException {
        output.writeInt(2); //Version

        output.writeInt(namedEntries.size());
        for (NamedEntry record : namedEntries) {
            record.writeTo(output);
        }

        output.writeInt(flagEntries.size());
        // SparseArray keeps its keys in ascending order, so flag entries are written sorted by id.
        for (int i = 0, n = flagEntries.size(); i < n; i++) {
            FlagEntry record = flagEntries.valueAt(i);
            record.writeTo(output);
        }
    }

    static class NamedEntry extends Record {
        String name;
        int kind;

        NamedEntry(String name, int kind) {
            this.name = name;
            this.kind = kind;
        }

        NamedEntry() {
        }

        /**
         * Field order must mirror writeTo; kind travels as a single byte.
         */
        void readFrom(DataInput input) throws IOException {
            name = input.readUTF();
            kind = input.readByte();
        }

        void writeTo(DataOutput output) throws IOException {
            output.writeUTF(name);
            output.writeByte(kind);
        }
    }

    static class FlagEntry extends Record {
        int id;
        int flags;

        FlagEntry(int id, int flags) {
            this.id = id;
            this.flags = flags;
        }

        FlagEntry() {
        }

        void readFrom(DataInput input) throws IOException {
            id = input.readInt();
            flags = input.readInt();
        }

        void writeTo(DataOutput output) throws IOException {
            output.writeInt(id);
            output.writeInt(flags);
        }
    }
}
