/*
 * Replays a file through an external Layer1ApiProvider created by reflection, turning its
 * callbacks into time-stamped tasks in a bounded queue that processNext runs one at a time. A
 * relay around the provider queues data events, forwards configuration messages at once, records
 * end-of-file and unsupported-file notices, and appends the alias to order and execution ids. The
 * constructor logs in with the file and fails if the provider reported the file as unsupported. It
 * then waits briefly for the first event so that timestamp can carry that event's time.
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

public final class ExternalProviderReader extends ReaderModule {
    /**
     * A queued event with the provider time read when it was dispatched; while it heads the queue,
     * that time becomes the reader's timestamp.
     */
    final class TimedTask {
        final long time;
        final Runnable task;
        public TimedTask(long time, Runnable task) {
            super();
            this.time = time;
            this.task = task;
        }
    }

    /**
     * Monitor on which waitForData sleeps; both dispatch and the end-of-file notice notify it.
     */
    private final Object lock = new Object();

    /**
     * Read by dispatch without holding a lock; once true, new events are no longer queued.
     */
    private volatile boolean closed = false;
    /**
     * Capacity 1024: put blocks the dispatching thread while the queue is full, until processNext
     * takes a task.
     */
    private final ArrayBlockingQueue<TimedTask> queue = new ArrayBlockingQueue<>(1024);
    private boolean endReached = false;

    private Layer1ApiProvider client;
    private boolean supported = true;

    public ExternalProviderReader(
            NoOpLayer1Listener realListener,
            File file,
            FileSettings fileSettings,
            String alias,
            Class<? extends Layer1ApiProvider> providerClass) throws IOException {
        super(realListener, file, fileSettings);

        try {
            // The provider needs an accessible no-argument constructor; every reflection failure
            // is rethrown as IOException, which the factory treats as a cue to try the next
            // reader.
            client = providerClass.getConstructor().newInstance();
            client = ProviderUtils.wrapLegacyProvider(client);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException e) {
            throw new IOException("Failed to instantiate external module. Empty constructor missing or not accessible?", e);
        }

        client = new DispatchingListenerRelay(client) {

            @Override
            protected void dispatch(Runnable dispatchedEvent) {
                try {
                    if (!closed) {
                        // An interrupt while put is blocked restores the thread's interrupt flag,
                        // and the event is not queued.
                        queue.put(new TimedTask(getCurrentTime(), dispatchedEvent));
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                // Notifies even when the event was not queued, which at most ends a wait early.
                synchronized (lock) {
                    lock.notify();
                }
            }

            @Override
            public void onUserMessage(Object data) {
                // After the alias transform, checks run in order: end of file wakes the waiter,
                // not-supported sets the flag read after login, configuration goes straight to the
                // listener, raw payloads are queued like other data, and anything else takes the
                // relay's default path.
                data = ProviderUtils.transformMessage(data, alias, (s) -> s);

                if(data instanceof FileEndReachedUserMessage) {
                    synchronized (lock) {
                        endReached = true;
                        lock.notify();
                    }
                } else if(data instanceof FileNotSupportedUserMessage) {
                    // Read by the constructor right after login, and nowhere else in this class.
                    supported = false;
                } else if(data instanceof Configurable) {
                    realListener.onUserMessage(data);
                } else if(data instanceof RawPayload) {
                    RawPayload rawPayload = (RawPayload) data;
                    dispatch(() -> realListener.onRawData(rawPayload.alias, rawPayload.data));
                } else {
                    super.onUserMessage(data);
                }
            }

            @Override
            public void onOrderUpdated(OrderInfoUpdate orderInfoUpdate) {
                //deep-copy with changed order id (adding suffix)
                OrderInfoUpdate update = new OrderInfoUpdate(
                        orderInfoUpdate.instrumentAlias,
                        orderInfoUpdate.orderId + alias,
                        orderInfoUpdate.isBuy,
                        orderInfoUpdate.type,
                        orderInfoUpdate.clientId,
                        orderInfoUpdate.doNotIncrease,
                        orderInfoUpdate.filled,
                        orderInfoUpdate.filledChanged,
                        orderInfoUpdate.unfilled,
                        orderInfoUpdate.unfilledChanged,
                        orderInfoUpdate.averageFillPrice,
                        orderInfoUpdate.averageFillPriceChanged,
                        orderInfoUpdate.duration,
                        orderInfoUpdate.durationChanged,
                        orderInfoUpdate.status,
                        orderInfoUpdate.statusChanged,
                        orderInfoUpdate.limitPrice,
                        orderInfoUpdate.limitPriceChanged,
                        orderInfoUpdate.stopPrice,
                        orderInfoUpdate.stopPriceChanged,
                        orderInfoUpdate.stopTriggered,
                        orderInfoUpdate.stopTriggeredChanged,
                        orderInfoUpdate.modificationUtcTime,
                        orderInfoUpdate.modificationTimeChanged
                        );

                // The update is wrapped with the provider's time at the moment it arrives.
                super.onOrderUpdated(new OrderUpdateEvent(
                        update,
                        provider.getCurrentTime()
                ));
            }

            @Override
            public void onOrderExecuted(ExecutionInfo executionInfo) {
                //deep-copy with changed order id (adding suffix)
                ExecutionInfo replacementExecutionInfo = new ExecutionInfo(
                        executionInfo.orderId + alias,
                        executionInfo.size,
                        executionInfo.price,
                        executionInfo.executionId,
                        executionInfo.time,
                        executionInfo.isSimulated);

                // Executions get the same id suffix as order updates and are stamped with the
                // provider's current time.
                super.onOrderExecuted(new ExecutionReplayInfo(
                        replacementExecutionInfo,
                        provider.getCurrentTime()
                ));
            }

        };

        ListenableHelper.addListeners(client, realListener);

        //trigger opening
        client.login(new ReadFileLoginData(file));

        if(!supported) {
            throw new IOException("File not supported");
        }

        // The provider's time after login; waitForData replaces it when an event arrives in time.
        timestamp = client.getCurrentTime();

        setSourceInfo(client.getSource(), timestamp);


        waitForData();
    }

    /**
     * Waits on lock until an event is queued, end of file is reported, the thread is interrupted,
     * or about 50 ms pass. On timeout timestamp keeps its value; otherwise it becomes the head
     * task's time, or null when the queue is empty after end of file or an interrupt.
     */
    private void waitForData() throws IOException {
        synchronized (lock) {
            long time = System.currentTimeMillis();
            boolean waitTimeout = false;
            while(!waitTimeout && queue.size() == 0 && !endReached && !Thread.interrupted()) {
                if (System.currentTimeMillis() - time > 50L) {
                    waitTimeout = true;
                    continue;
                }

                try {
                    lock.wait(50L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            if(waitTimeout) return;

            if(queue.size() > 0) {
                timestamp = queue.peek().time;
            } else {
                timestamp = null;
            }
        }
    }

    @Override
    public void processNext() throws IOException {
        // Runs at most one queued task per call; with nothing queued, the listener receives an
        // EmptyPayload instead.
        synchronized (queue) {
            if (queue.size() > 0) {
                queue.poll().task.run();
            } else {
                listener.onUserMessage(new EmptyPayload());
            }
        }

        waitForData();
    }

    @Override
    public void close() throws IOException {
        // Set first so that dispatch stops queueing new events before the queue is emptied.
        closed = true;

        queue.clear();
        client.close();
    }
}
