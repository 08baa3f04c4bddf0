/*
 * Keeps a virtual nanosecond clock: after start2, a thread adds scaled elapsed wall time to the
 * total about every millisecond. stop only clears the flag, and the thread exits on its next
 * check.
 */
package velox.bookmap;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;

/**
 * Accumulates elapsed nanoseconds, optionally scaled by a speed factor.
 */
public final class ScaledStopwatch {

	private volatile boolean running = true;

	private long accumulatedNanos;
	private long lastNanos;

	private SpeedSource speed;

	public interface SpeedSource {
		double getSpeed();
	}

	public ScaledStopwatch(long initialNanos, SpeedSource speed) {
		this.accumulatedNanos = initialNanos;
		this.speed = speed;
	}

	public synchronized final void start2() {
		running = true;
		// Reset so that time passed before starting is not counted.
		lastNanos = NanoClock.currentTimeNanos();
		Thread accumulatorThread = ThreadUtils.createThread(() -> {
			while (running) {
				accumulate();

				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Log.error("", e);
				}
			}
		});
		accumulatorThread.start();
	}

	private synchronized void accumulate() {
		long now = NanoClock.currentTimeNanos();
		long span = now - lastNanos;
		if (speed != null) {
			// For example, a span of 2,000,000 at speed 0.5 adds 1,000,000; the compound
			// assignment truncates the product back to long.
			span *= speed.getSpeed();
		}
		accumulatedNanos += span;
		lastNanos = now;
	}

	public synchronized final long getAccumulatedNanos() {
		return accumulatedNanos;
	}

	public synchronized final void setAccumulatedNanos(long accumulatedNanos) {
		this.accumulatedNanos = accumulatedNanos;
	}

	public synchronized final void capNanos(long cappedNanos) {
		// Can only lower the total: a cap of 500 turns 800 into 500 and leaves 300 unchanged.
		accumulatedNanos = Math.min(cappedNanos, accumulatedNanos);
	}

	public synchronized final void stop() {
		running = false;
	}

	public synchronized final boolean isRunning() {
		return running;
	}
}
