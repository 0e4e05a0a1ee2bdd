/*
 * Callback receiving parsed sync input: handler enablement, a state string and individual changes.
 */
package unnamed;

interface ChangeSink {
    void onEnabled(int handlerId);
    void onState(int handlerId, String state);
    void onItem(Change item);
}
