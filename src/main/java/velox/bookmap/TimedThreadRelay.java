/*
 * Funnels callbacks through a one-thread executor and records the timestamp of each queued
 * callback. getCurrentTime can then report the time of the callback now running. A daemon thread
 * ticks every minimum interval so time events keep flowing when no callbacks arrive.
 */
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
 * Runs callbacks on a single-thread executor and slows down producers while too many callbacks are pending.<br>
 * 
 * Also generates current time messages for {@link Layer1ApiRequestCurrentTimeEvents} subscribers, using the timestamps
 * of queued callbacks as the current time.<br>
 * 
 */
public class TimedThreadRelay extends DispatchingListenerRelay implements Layer1ApiListener {

	/**
	 * A value of 0 disables the producer slowdown.
	 */
	private final static int queueThreshold = AppConfig.DISPATCH_QUEUE_LIMIT;

	public final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
	/**
	 * Timestamps of tasks queued or running, in FIFO order. The head belongs to the task now
	 * running or next to run. It also serves as the lock for lastTime and closed.
	 */
	private final Queue<Long> pendingTimes = new ArrayDeque<>();
	private Long lastTime = null;
	private Set<Layer1ApiRequestCurrentTimeEvents> timeRequests = new HashSet<>();
	private boolean closed = false;

	public interface UserMessage {
	}

	public TimedThreadRelay(Layer1ApiProvider listener) {
		super(listener);
		Thread timeThread = new Thread(() -> {
			while (true) {
				try {
					// The interval is converted from nanoseconds to milliseconds. An interrupt is
					// only logged, and the tick still runs.
					Thread.sleep(Layer1ApiRequestCurrentTimeEvents.MIN_INTERVAL_NS / 1000000);
				} catch (InterruptedException e) {
					Log.warn(e.toString() + " (recursive wait live)");
				} 
				dispatchTimed(null);
			}
		});
		timeThread.setDaemon(true);
		timeThread.start();
	}

	private void dispatchTimed(Runnable origin) {
		int queueSize;
		// Only real callbacks are throttled, one millisecond per task over the limit. For example,
		// a limit of 1000 with 1500 queued sleeps 500 ms.
		if (queueThreshold != 0 && !closed && origin != null && (queueSize = executor.getQueue().size()) > queueThreshold) {
			try {
				Thread.sleep(queueSize - queueThreshold);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		synchronized (pendingTimes) {
			if (closed) {
				return;
			}
			long currentTime = super.getCurrentTime();
			synchronized (timeRequests) {
				if (lastTime != null) {
					// Time events between the previous and current time are queued before the
					// callback, so subscribers see them first.
					CurrentTimeEventGenerator.generateCurrentTimeEvents(lastTime, currentTime, timeRequests, index -> {
						enqueue(index.time, () -> super.passThroughUserMessage(index));
					});
				}
			}
			lastTime = currentTime;
			if (origin != null) {
				enqueue(currentTime, origin);
			}
		}
	}

	private void enqueue(long currentTime, Runnable origin) {
		pendingTimes.add(currentTime);
		// The timestamp is removed in finally, so a throwing callback still leaves the queue. With
		// one worker thread, each poll removes that task's own entry.
		executor.execute(() -> {
			try {
				origin.run();
			} finally {
				synchronized (pendingTimes) {
					pendingTimes.poll();
				}
			}
		});
	}

	@Override
	public final void dispatch(Runnable r) {
		dispatchTimed(r);
	}

	@Override
	public long getCurrentTime() {
		Long currentTime;
		synchronized (pendingTimes) {
			// With nothing queued, a tick is forced so pending time events get their timestamps.
			// If the queue is still empty, the last observed time is returned.
			if ((currentTime = pendingTimes.peek()) == null) {
				dispatchTimed(null);
				currentTime = pendingTimes.peek();
			}
			if (currentTime == null) {
				return lastTime;
			} else {
				return currentTime;
			}
		}
	}
	
	@Override
	public Object sendUserMessage(Object data) {
		if (data instanceof Layer1ApiRequestCurrentTimeEvents) {
			Layer1ApiRequestCurrentTimeEvents castedData = (Layer1ApiRequestCurrentTimeEvents) data;
			synchronized (timeRequests) {
				// Subscriptions are added or removed by the request's isAdd flag. The next tick or
				// callback reads them.
				if (castedData.isAdd) {
					timeRequests.add(castedData);
				} else {
					timeRequests.remove(castedData);
				}
			}
			return null;
		} else if (data instanceof UserMessage) {
			// UserMessage instances are delivered locally and are never sent down the chain.
			onUserMessage(data);
			return null;
		}
		return super.sendUserMessage(data);
	}
	
	@Override
	public void close() {
		super.close();
		synchronized (pendingTimes) {
			// closed is set under the same lock dispatchTimed checks, so no task is queued after
			// shutdown.
			closed = true;
			executor.shutdown();
		}
	}

}
