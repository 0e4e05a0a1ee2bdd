/*
 * Holds one handler's pending local changes: per-index modifications whose flags are OR-merged,
 * and an ordered list of name-based deletions. writeTo emits int version 2, the deletion count and
 * records, then the modification count and records. readFrom rejects stored versions below 2.
 */
package com.opera.android.oupengsync;

import android.util.SparseArray;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class LinkLocalState {
  /**
   * Keyed by item index; SparseArray keeps keys sorted, so writeTo emits modifications in
   * ascending index order.
   */
  private final SparseArray modifications = new SparseArray();
  /**
   * Deletion records in insertion order; duplicates are allowed.
   */
  private final ArrayList deletions = new ArrayList();
  private final int handlerType;

  static abstract class Change {

  }

  static class Deletion extends Change {
    String name;
    int type;

    Deletion() {
    }

    Deletion(String name, int type) {
      assert name != null;
      this.name = name;
      this.type = type;
    }

    void readFrom(DataInput in) throws IOException {
      this.name = in.readUTF();
      this.type = in.readByte();
    }

    void writeTo(DataOutput out) throws IOException {
      out.writeUTF(name);
      // The type is stored as one signed byte, so only -128..127 round-trips; e.g. 200 reads back
      // as -56.
      out.writeByte(type);
    }
  }

  static class Modification extends Change {
    int index;
    int flags;

    /**
     * -1 has every bit set, so OR-merging any flags into a REMOVE leaves -1.
     */
    final static int REMOVE = -1;
    Modification() {

    }

    Modification(int index, int flags) {
      this.index = index;
      this.flags = flags;
    }

    void readFrom(DataInput in) throws IOException {
      this.index = in.readInt();
      this.flags = in.readInt();
    }

    void writeTo(DataOutput out) throws IOException {
      out.writeInt(index);
      out.writeInt(flags);
    }
  }

  LinkLocalState(int handlerType) {
    this.handlerType = handlerType;
  }

  void clear() {
    deletions.clear();
    modifications.clear();
  }

  void addModification(int index, int flags) {
    Modification m = (Modification) modifications.get(index);
    if (m == null) {
      m = new Modification(index, flags);
      modifications.put(index, m);
    } else {
      // Flags merge by OR; e.g. 2 then 4 gives 6.
      m.flags |= flags;
    }
  }

  void readFrom(DataInput in) throws IOException {
    int version = in.readInt(); // version
    if (version < 2) {
      // LinkHandler.loadLocalState catches this and clears the state.
      throw new IOException("An older version storage, not supported");
    }

    int count = in.readInt(); // deletion count
    deletions.clear();
    deletions.ensureCapacity(count);
    for (; count-- > 0;) {
      Deletion d = new Deletion();
      d.readFrom(in);
      deletions.add(d);
    }

    count = in.readInt(); // modification count
    modifications.clear();
    for (; count-- > 0;) {
      Modification m = new Modification();
      m.readFrom(in);
      // If an index repeats, the last record wins.
      modifications.put(m.index, m);
    }
  }

  void writeTo(DataOutput out) throws IOException {
    out.writeInt(2); // version
    out.writeInt(deletions.size()); // deletion count
    for (Object d : deletions) {
      ((Deletion) d).writeTo(out);
    }

    out.writeInt(modifications.size()); // modification count
    for (int i = 0, count = modifications.size(); i < count; ++i) {
      Modification m = (Modification) modifications.valueAt(i);
      m.writeTo(out);
    }
  }

  void addDeletion(String name, int handlerType) {
    deletions.add(new Deletion(name, handlerType));
  }

  List getDeletions() {
    // Returns the internal list, not a copy.
    return deletions;
  }

  SparseArray getModifications() {
    return modifications;
  }
}
