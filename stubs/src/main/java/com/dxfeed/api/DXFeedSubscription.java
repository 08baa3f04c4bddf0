// Stand-in for the dxFeed API class com.dxfeed.api.DXFeedSubscription: its symbols are subscribed at the stand-in
// server through its DXFeed, and the events of its types and symbols reach its listeners.
package com.dxfeed.api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DXFeedSubscription<E> {
    private final DXFeed feed;
    private final List<Class<? extends E>> eventTypes;
    private final List<DXFeedEventListener<E>> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> symbols = ConcurrentHashMap.newKeySet();

    @SafeVarargs
    DXFeedSubscription(DXFeed feed, Class<? extends E>... eventTypes) {
        this.feed = feed;
        this.eventTypes = Arrays.asList(eventTypes);
    }

    public void addEventListener(DXFeedEventListener<E> listener) {
        listeners.add(listener);
    }

    public synchronized void addSymbols(Object... symbols) {
        for (Object symbol : symbols) {
            if (this.symbols.add(symbol.toString())) {
                for (Class<? extends E> type : eventTypes) {
                    feed.subscribe(this, type.getSimpleName(), symbol, fromTime());
                }
            }
        }
    }

    public synchronized void setSymbols(Object... symbols) {
        clear();
        addSymbols(symbols);
    }

    public synchronized void clear() {
        for (Object symbol : symbols) {
            for (Class<? extends E> type : eventTypes) {
                feed.unsubscribe(type.getSimpleName(), symbol);
            }
        }
        symbols.clear();
    }

    public synchronized void close() {
        clear();
        listeners.clear();
        feed.remove(this);
    }

    long fromTime() {
        return Long.MIN_VALUE;
    }

    boolean accepts(String type, String symbol) {
        if (!symbols.contains(symbol)) {
            return false;
        }
        for (Class<? extends E> eventType : eventTypes) {
            if (eventType.getSimpleName().equals(type)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    void deliver(List<Object> events) {
        for (DXFeedEventListener<E> listener : listeners) {
            listener.eventsReceived((List<E>) new ArrayList<>(events));
        }
    }
}
