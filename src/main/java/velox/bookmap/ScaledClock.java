/*
 * Simulated clock that accumulates nanoseconds from a real-time source, optionally scaled by a
 * speed factor. start2 records a baseline and spawns a thread that calls update about every
 * millisecond until stop clears the running flag; readers and writers of the accumulated value
 * share the instance lock with update.
 */
package velox.bookmap;

import velox.api.layer1.common.Log;
import velox.api.layer1.common.NanoClock;

public class ScaledClock {
    private long accumulatedNanos;
    private long lastNanos;

    private SpeedSource speedSource;
    /**
     * Volatile so the polling thread sees stop without taking the lock on each loop.
     */
    private volatile boolean running = true;

    public ScaledClock(long initialNanos) {
        this(initialNanos, null);
    }

    public ScaledClock(long initialNanos, SpeedSource speedSource) {
        this.accumulatedNanos = initialNanos;
        this.speedSource = speedSource;
    }

    public synchronized void start2() {
        running = true;
        // Resetting the baseline here keeps time that passed before the start from being added by
        // the first update.
        lastNanos = NanoClock.currentTimeNanos();
        ThreadUtils.createThread(() -> {
            while(running) {
                update();
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    Log.error("", e);
                }
            }
        }).start();
    }

    // Advances the clock by the elapsed real time, scaled by the speed source if one is set
    private synchronized void update() {
        long nowNanos = NanoClock.currentTimeNanos();
        long deltaNanos = nowNanos - lastNanos;

        if(speedSource != null) {
            double speed = speedSource.getSpeed();
            // Example: 10 ms elapsed at speed 2.5 adds 25 ms; the cast truncates toward zero, and
            // a speed of 0 freezes the clock.
            deltaNanos = (long)(deltaNanos * speed);
        }
        accumulatedNanos += deltaNanos;
        lastNanos = nowNanos;
    }

    public synchronized long getAccumulatedNanos() {
        return accumulatedNanos;
    }

    public synchronized void setAccumulatedNanos(long accumulatedNanos) {
        this.accumulatedNanos = accumulatedNanos;
    }

    public synchronized void capAccumulated(long cap) {
        // Can only lower the value; a cap above the current time leaves it unchanged.
        accumulatedNanos = Math.min(cap, accumulatedNanos);
    }

    public synchronized void stop() {
        running = false;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public static interface SpeedSource {
        double getSpeed();
    }
}
