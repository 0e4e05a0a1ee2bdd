package com.obvadex.b;

/**
 * A handler that ObvaDexDispatcher runs for an event name.
 */
public interface IEvent {
    void excute(String eventName, Object parameter);
}
