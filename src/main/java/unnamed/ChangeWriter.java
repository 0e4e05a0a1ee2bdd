/*
 * Sink through which handlers emit their id, state, items, removals and clears.
 */
package unnamed;

public interface ChangeWriter {
    void writeHandlerId(int operId);
    void writeHandlerState(int operId, String state);
    void writeItem(Change item);
    void writeRemovedId(int operId);
    void writeClear(int operId);
}
