package velox.bookmap;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import velox.api.layer1.Layer1ApiListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;

/**
 * Runs dispatched tasks on a single background thread.
 * The time of the wrapped provider is sampled when a task is dispatched and is reported
 * by {@link #getCurrentTime()} while that task runs.
 * Requested current time events falling between two samples are queued the same way,
 * and a daemon thread samples the time periodically so that they keep being produced.
 */

public class TimeRequestRelay extends DispatchingRelay implements Layer1ApiListener {

    /**
     * Zero turns off the caller slowdown below.
     */
    private static final int maxQueueSize = AppConfig.DISPATCH_QUEUE_LIMIT;

    public interface TimeSensitiveMessage {

    }

    /**
     * A single thread runs tasks in submission order, which keeps them aligned with pendingTimes.
     */
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
    private final Queue<Long> pendingTimes = new ArrayDeque<>();
    private Long lastTime = null;
    private Set<Layer1ApiRequestCurrentTimeEvents> timeRequests = new HashSet<>();
    private boolean closed = false;

    public TimeRequestRelay(Layer1ApiProvider provider) {
        super(provider);
        Thread timedDaemon = new Thread(() -> {
            while (true) {
                try {
                    // Wakes every minimum event interval, converted to milliseconds, so time
                    // events keep coming without incoming data. An interrupt is logged and the
                    // loop goes on.
                    Thread.sleep(Layer1ApiRequestCurrentTimeEvents.MIN_INTERVAL_NS / 1_000_000);
                } catch (InterruptedException e) {
                    Log.warn(e.toString() + " (recursive wait live)");
                }
                dispatch(null);
            }
        });
        timedDaemon.setDaemon(true);
        timedDaemon.start();
    }

    /**
     * Samples the current time, queues the time events due since the previous sample
     * and then, if given, queues the runnable with the sampled time.
     */
    private void dispatch(Runnable runnable) {
        // Only real tasks are throttled, never the daemon's samples.
        if (maxQueueSize != 0 && !closed && runnable != null) {
            // slow the caller down while the executor is backed up
            int size = executor.getQueue().size();
            if (size > maxQueueSize) {
                try {
                    // Sleeps one millisecond per task over the limit, e.g. limit 100 with 150
                    // queued gives 50 ms.
                    Thread.sleep(size - maxQueueSize);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        synchronized (pendingTimes) {
            if (closed) {
                return;
            }
            long currentTime = super.getCurrentTime();
            synchronized (timeRequests) {
                // The first sample only sets lastTime; events are generated only between two
                // samples.
                if (lastTime != null) {
                    CurrentTimeEventGenerator.generateCurrentTimeEvents(lastTime, currentTime, timeRequests, r -> {
                        enqueue(r.time, () -> super.passUserMessage(r));
                    });
                }
            }
            lastTime = currentTime;
            if (runnable != null) {
                enqueue(currentTime, runnable);
            }
        }
    }

    private void enqueue(long time, Runnable runnable) {
        // The head of pendingTimes is the time of the running or next task, which getCurrentTime
        // reports.
        pendingTimes.add(time);
        // has to be added to executor inside critical section to preserve dequeue order
        executor.execute(() -> {
            try {
                runnable.run();
            } finally {
                synchronized (pendingTimes) {
                    // Popped in finally so a throwing task cannot leave the queue misaligned.
                    pendingTimes.poll();
                }
            }
        });
    }

    @Override
    protected void runOnDispatcher(Runnable runnable) {
        dispatch(runnable);
    }

    @Override
    public long getCurrentTime() {
        synchronized (pendingTimes) {
            Long nextTime = pendingTimes.peek();
            if (nextTime == null) {
                // nothing pending, sample the time now
                dispatch(null);
                nextTime = pendingTimes.peek();
            }
            if (nextTime == null) {
                // fall back to the last sampled time
                return lastTime;
            }
            return nextTime;
        }
    }

    @Override
    public Object sendUserMessage(Object request) {
        if (request instanceof Layer1ApiRequestCurrentTimeEvents) {
            Layer1ApiRequestCurrentTimeEvents requestCurrentTimeEvents = (Layer1ApiRequestCurrentTimeEvents) request;
            synchronized (timeRequests) {
                if (requestCurrentTimeEvents.isAdd) {
                    timeRequests.add(requestCurrentTimeEvents);
                } else {
                    timeRequests.remove(requestCurrentTimeEvents);
                }
            }
        } else if (request instanceof TimeSensitiveMessage) {
            // Passed to onUserMessage instead of being sent to the provider.
            onUserMessage(request);
        } else {
            return super.sendUserMessage(request);
        }
        return null;
    }

    @Override
    public void close() {
        super.close();
        synchronized (pendingTimes) {
            // Set under the lock so no dispatch can enqueue after the executor shuts down.
            closed = true;
            executor.shutdown();
        }
    }

    public int getQueueSize() {
        return executor.getQueue().size();
    }
}
