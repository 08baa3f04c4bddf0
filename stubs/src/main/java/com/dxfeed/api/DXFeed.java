// Stand-in for the dxFeed API class com.dxfeed.api.DXFeed: subscriptions are sent to the stand-in server
// (stubs.dxfeed.DxFeedServer) over the endpoint's connection, and the events it publishes reach their listeners
// batch by batch on the endpoint's executor.
package com.dxfeed.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import stubs.dxfeed.FeedClient;

public class DXFeed implements FeedClient.Events {
    private final List<DXFeedSubscription<?>> subscriptions = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> subscribed = new HashMap<>();
    private final Map<DXFeedSubscription<?>, List<Object>> batch = new LinkedHashMap<>();
    private final List<String> pending = new ArrayList<>();
    private FeedClient client;
    private Executor executor = Runnable::run;
    private Runnable onConnected = () -> {
    };
    private java.util.function.Consumer<String> onFailed = message -> {
    };

    @SafeVarargs
    public final <E> DXFeedSubscription<E> createSubscription(Class<? extends E>... eventTypes) {
        return new DXFeedSubscription<>(this, eventTypes);
    }

    public <E> DXFeedTimeSeriesSubscription<E> createTimeSeriesSubscription(Class<? extends E> eventType) {
        return new DXFeedTimeSeriesSubscription<>(this, eventType);
    }

    /** Stand-in wiring: the connection of the endpoint this feed belongs to (null when disconnected). */
    public synchronized void setConnection(FeedClient client, Executor executor, Runnable onConnected,
            java.util.function.Consumer<String> onFailed) {
        this.client = client;
        this.executor = executor;
        this.onConnected = onConnected;
        this.onFailed = onFailed;
        if (client != null) {
            for (String line : pending) {
                client.send(line);
            }
            pending.clear();
        }
    }

    synchronized void subscribe(DXFeedSubscription<?> subscription, String type, Object symbol, long fromTime) {
        if (!subscriptions.contains(subscription)) {
            subscriptions.add(subscription);
        }
        String key = type + " " + symbol;
        subscribed.merge(key, 1, Integer::sum);
        // every subscription asks again, so that it gets the snapshot too
        send("SUB " + key + (fromTime == Long.MIN_VALUE ? "" : " " + fromTime));
    }

    synchronized void unsubscribe(String type, Object symbol) {
        String key = type + " " + symbol;
        Integer count = subscribed.get(key);
        if (count == null) {
            return;
        }
        if (count > 1) {
            subscribed.put(key, count - 1);
        } else {
            subscribed.remove(key);
            send("UNSUB " + key);
        }
    }

    synchronized void remove(DXFeedSubscription<?> subscription) {
        subscriptions.remove(subscription);
    }

    private void send(String line) {
        if (client == null) {
            pending.add(line);
        } else {
            client.send(line);
        }
    }

    @Override
    public void connected() {
        onConnected.run();
    }

    @Override
    public void failed(String message) {
        onFailed.accept(message);
    }

    @Override
    public synchronized void event(String type, String symbol, Object event) {
        for (DXFeedSubscription<?> subscription : subscriptions) {
            if (subscription.accepts(type, symbol)) {
                batch.computeIfAbsent(subscription, s -> new ArrayList<>()).add(event);
            }
        }
    }

    @Override
    public synchronized void batchEnd() {
        for (Map.Entry<DXFeedSubscription<?>, List<Object>> entry : batch.entrySet()) {
            DXFeedSubscription<?> subscription = entry.getKey();
            List<Object> events = entry.getValue();
            executor.execute(() -> subscription.deliver(events));
        }
        batch.clear();
    }
}
