package com.opera.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import unnamed.Subscribe;

public class EventDispatcherTest {

    static class Ping {
    }

    static class SubPing extends Ping implements EventDispatcher.DisposableEvent {
        int disposed;

        @Override
        public void dispose() {
            disposed++;
        }
    }

    public static class Listener {
        final List<Object> got = new ArrayList<Object>();

        public void onPing(Ping p) {
            got.add(p);
        }
    }

    public static class MarkedListener {
        final List<Object> got = new ArrayList<Object>();

        @Subscribe
        public void onPing(Ping p) {
            got.add(p);
        }

        public void notForEvents(Ping p) {
            got.add("unmarked");
        }
    }

    @Test
    public void postedEventReachesRegisteredSubscribersOnly() {
        Listener registered = new Listener();
        Listener gone = new Listener();
        EventDispatcher.register(registered);
        EventDispatcher.register(gone);
        EventDispatcher.unregister(gone);
        try {
            SubPing event = new SubPing();
            EventDispatcher.post(event);
            EventDispatcher.post("not a ping");
            assertEquals(1, registered.got.size());
            assertEquals(event, registered.got.get(0));
            assertEquals(0, gone.got.size());
            assertEquals(1, event.disposed);
        } finally {
            EventDispatcher.unregister(registered);
        }
    }

    @Test
    public void markedMethodsAloneReceiveWhereAnyAreMarked() {
        MarkedListener listener = new MarkedListener();
        EventDispatcher.register(listener);
        try {
            EventDispatcher.post(new Ping());
            assertEquals(1, listener.got.size());
            assertEquals(Ping.class, listener.got.get(0).getClass());
        } finally {
            EventDispatcher.unregister(listener);
        }
    }

    @Test
    public void clearingAGroupUnregistersItsMembers() {
        Listener inGroup = new Listener();
        Listener outside = new Listener();
        EventDispatcher.register(inGroup, EventDispatcher.Group.Main);
        EventDispatcher.register(outside);
        try {
            EventDispatcher.clear(EventDispatcher.Group.Main);
            EventDispatcher.post(new Ping());
            assertEquals(0, inGroup.got.size());
            assertEquals(1, outside.got.size());
        } finally {
            EventDispatcher.unregister(outside);
        }
    }
}
