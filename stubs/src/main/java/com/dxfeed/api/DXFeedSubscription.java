// Stand-in for the dxFeed API class com.dxfeed.api.DXFeedSubscription: stores listeners and symbols; no delivery yet.
package com.dxfeed.api;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class DXFeedSubscription<E> {
    private final List<Class<? extends E>> eventTypes;
    private final List<DXFeedEventListener<E>> listeners = new CopyOnWriteArrayList<>();
    private final Set<Object> symbols = new LinkedHashSet<>();

    @SafeVarargs
    public DXFeedSubscription(Class<? extends E>... eventTypes) {
        this.eventTypes = Arrays.asList(eventTypes);
    }

    public void addEventListener(DXFeedEventListener<E> listener) {
        listeners.add(listener);
    }

    public synchronized void addSymbols(Object... symbols) {
        this.symbols.addAll(Arrays.asList(symbols));
    }

    public synchronized void setSymbols(Object... symbols) {
        this.symbols.clear();
        addSymbols(symbols);
    }

    public synchronized void clear() {
        symbols.clear();
    }

    public synchronized void close() {
        symbols.clear();
        listeners.clear();
    }
}
