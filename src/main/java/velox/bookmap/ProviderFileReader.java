/*
 * Turns a push-based Layer1ApiProvider logged in on a file into a pull-style reader. A relay
 * around the provider queues each dispatched task with the provider's time, rewrites order ids
 * with the suffix, and watches user messages for end of file and rejection. Each processNextRecord
 * runs one queued task and then waits. After each wait, lastTime holds the head task's timestamp,
 * or stays as it was if nothing arrived within about 50 ms, or becomes null when the queue is
 * empty after the end or an interrupt.
 */
package velox.bookmap;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ArrayBlockingQueue;

import velox.api.layer0.data.FileEndReachedUserMessage;
import velox.api.layer0.data.FileNotSupportedUserMessage;
import velox.api.layer0.data.ReadFileLoginData;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.ListenableHelper;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.OrderInfoUpdate;

public class ProviderFileReader extends OrdersFileReader {

    /**
     * A provider callback deferred to the reader thread, stamped with the provider's current time
     * when it was queued.
     */
    class TimedTask {
        private final long timestampNanos;
        private final Runnable task;

        public TimedTask(long timestamp, Runnable task) {
            super();
            this.timestampNanos = timestamp;
            this.task = task;
        }
    }

    /**
     * Monitor that the provider side notifies whenever a task is queued or the end is reported,
     * which wakes waitForNextEvent.
     */
    private final Object lock = new Object();

    private volatile boolean closed = false;
    /**
     * Bounded at 1024 tasks: put blocks the provider's thread while the queue is full, so the
     * provider cannot run further ahead.
     */
    private final ArrayBlockingQueue<TimedTask> queue = new ArrayBlockingQueue<>(1024);

    private boolean endReached = false;
    private final String suffix;

    private Layer1ApiProvider provider;
    /**
     * Cleared by a file-not-supported message; the constructor checks it right after login, so
     * only a rejection reported during login fails construction.
     */
    private boolean fileSupported = true;

    public ProviderFileReader(DepthCallback listener, File file, ReadOptions options, String suffix, Class<? extends Layer1ApiProvider> providerClass) throws IOException {
        super(listener, file, options);
        this.suffix = suffix;
        try {
            // Needs a public no-argument constructor; the reflective failures caught below become
            // IOException, so the factory treats them as a wrong format.
            provider = providerClass.getConstructor().newInstance();
            provider = CompatProviderFactory.wrapIfLegacy(provider);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException |
                InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new IOException("Failed to instantiate external module. Empty constructor missing or not accessible?", e);
        }

        provider = new DispatchingRelay(provider) {
            @Override
            protected void runOnDispatcher(Runnable task) {
                try {
                    // After close no more tasks are queued, but the notify still runs so a waiting
                    // reader wakes.
                    if (!closed) {
                        queue.put(new TimedTask(getCurrentTime(), task));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                synchronized (lock) {
                    lock.notify();
                }
            }

            @Override
            public void onUserMessage(Object data) {
                data = UserMessageConverter.convertForRecording(data, suffix, name -> name);
                if (data instanceof FileEndReachedUserMessage) {
                    synchronized (lock) {
                        endReached = true;
                        lock.notify();
                    }
                } else if (data instanceof FileNotSupportedUserMessage) {
                    fileSupported = false;
                } else if (data instanceof CompletionMessage) {
                    // Completion messages reach the listener directly on the calling thread
                    // instead of going through the queue.
                    listener.onUserMessage(data);
                } else if (data instanceof BboUserMessage) {
                    BboUserMessage bbo = (BboUserMessage) data;
                    // Raw bytes are queued like data events, so the listener receives them in
                    // order with those events.
                    runOnDispatcher(() -> listener.onUserBytes(bbo.type, bbo.data));
                } else {
                    super.onUserMessage(data);
                }
            }

            @Override
            public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
                // Example: orderId "42" with suffix "_b" becomes "42_b"; every other field is
                // copied unchanged.
                OrderInfoUpdate updateWithSuffix = new OrderInfoUpdate(
                        orderInfoUpdate.instrumentAlias, orderInfoUpdate.orderId + suffix,
                        orderInfoUpdate.isBuy, orderInfoUpdate.type, orderInfoUpdate.clientId,
                        orderInfoUpdate.doNotIncrease,
                        orderInfoUpdate.filled, orderInfoUpdate.filledChanged,
                        orderInfoUpdate.unfilled, orderInfoUpdate.unfilledChanged,
                        orderInfoUpdate.averageFillPrice, orderInfoUpdate.averageFillPriceChanged,
                        orderInfoUpdate.duration, orderInfoUpdate.durationChanged,
                        orderInfoUpdate.status, orderInfoUpdate.statusChanged,
                        orderInfoUpdate.limitPrice, orderInfoUpdate.limitPriceChanged,
                        orderInfoUpdate.stopPrice, orderInfoUpdate.stopPriceChanged,
                        orderInfoUpdate.stopTriggered, orderInfoUpdate.stopTriggeredChanged,
                        orderInfoUpdate.modificationUtcTime, orderInfoUpdate.modificationTimeChanged);
                // Wrapped with the provider's current time, as is the execution below.
                OrderInfoUpdate update = new ForcedOrderInfoUpdate(updateWithSuffix, provider.getCurrentTime());
                super.onOrderUpdated(update);
            }

            @Override
            public void onOrderExecuted(ExecutionInfo execution) {
                ExecutionInfo outExecution =
                        new ExecutionInfo(execution.orderId + suffix, execution.size, execution.price,
                                execution.executionId, execution.time, execution.isSimulated);
                ExecutionInfo update = new ForcedExecutionInfo(outExecution, provider.getCurrentTime());
                super.onOrderExecuted(update);
            }
        };
        ListenableHelper.addListeners(provider, listener);
        provider.login(new ReadFileLoginData(file));
        if (!fileSupported) {
            throw new IOException("File not supported");
        }
        this.lastTime = provider.getCurrentTime();
        setSourceInfo(provider.getSource(), lastTime);

        this.waitForNextEvent();
    }

    /**
     * Waits in 50 ms slices for a queued task, the end, or an interrupt, and gives up once more
     * than 50 ms have passed since the call. Thread.interrupted in the condition clears the flag
     * it tests.
     */
    private void waitForNextEvent() throws IOException {
        long callTimeMs;
        boolean timeouted = false;
        synchronized (lock) {
            callTimeMs = System.currentTimeMillis();
            while (!timeouted &&
                    queue.size() == 0
                    && !this.endReached
                    && !Thread.interrupted()) {
                long dtMs = System.currentTimeMillis() - callTimeMs;
                if (dtMs > 50) {
                    timeouted = true;
                } else {
                    try {
                        lock.wait(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }

            if (timeouted) {
                return;
            }

            if (queue.size() > 0) {
                this.lastTime = queue.peek().timestampNanos;
            } else {
                // An empty queue here means the end was reached or the thread was interrupted, so
                // no record is pending.
                this.lastTime = null;
            }
        }
    }

    @Override
    public void processNextRecord() throws IOException {
        // With no task queued, which happens after a timeout, the listener gets a CombinedEvent
        // instead.
        synchronized (queue) {
            if (queue.size() > 0) {
                queue.poll().task.run();
            } else {
                listener.onUserMessage(new CombinedEvent());
            }
        }

        this.waitForNextEvent();
    }

    @Override
    public void close() throws IOException {
        // closed is set before the clear so later dispatches are not queued; the provider is
        // closed last.
        closed = true;
        queue.clear();
        provider.close();
    }
}
