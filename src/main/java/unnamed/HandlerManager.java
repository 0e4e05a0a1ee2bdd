/*
 * Registry of sync observers and per-type change sinks, with notification and activation triggers.
 */
package unnamed;

interface HandlerManager {

    void addHandler(SyncObserver handler);
    void removeHandlerObj(SyncObserver handler);
    void registerSink(int type, ChangeSink sink);
    void removeId(int handlerId);

    void notifyChanged(int delay);
    void activate(int milliSeconds);
}
