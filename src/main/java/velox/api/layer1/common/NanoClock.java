/*
 * Gives a wall-clock time in epoch nanoseconds that advances with System.nanoTime and is steered
 * toward System.currentTimeMillis. A daemon thread, started in the static initializer, compares
 * the two once per second. If the clock lags by more than 50 ms, it moves forward, all at once
 * when the lag exceeds one minute and by 50 ms otherwise. If it leads by more than 50 ms, it moves
 * 50 ms back and holds readings still for a short while. All shared fields are read and written
 * under one monitor.
 */
package velox.api.layer1.common;

import java.util.concurrent.TimeUnit;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.bookmap.ThreadUtils;

@Layer1ApiPublic
public class NanoClock {

    private static final long ADJUSTMENT_STEP_MS = 50;

    // Extra wait time after moving the clock back, so that the adjustment
    // does not reverse itself too soon.
    private static final int ADJUSTMENT_BACK_SAFETY_INTERVAL = 5;

    private static final long RAPID_FORWARD_ADJUSTMENT_THRESHOLD_MS = TimeUnit.MINUTES.toMillis(1);

    private static long nanoOffset;
    private static long stopUntil = 0;
    private static long stopValue = 0;

    private static final Object monitor = new Object();

    static {
        // Example: millis 1000 and nanoTime 200 give an offset of 1,000,000,000 - 200 =
        // 999,999,800 ns.
        nanoOffset = System.currentTimeMillis() * 1000000 - System.nanoTime();

        Thread thread = ThreadUtils.createThread(() -> {
            while (true) {
                try {
                    Thread.sleep(1000);

                    synchronized (monitor) {
                        // A positive offsetMs means the clock is behind wall time, and a negative
                        // one means it is ahead.
                        long offsetMs = System.currentTimeMillis() - currentTimeNanos() / 1000000;

                        if (offsetMs > ADJUSTMENT_STEP_MS) {
                            if (offsetMs > RAPID_FORWARD_ADJUSTMENT_THRESHOLD_MS) {
                                nanoOffset += offsetMs * 1000000;
                                Log.debug("moving NanoClock forward rapidly to match current time");
                            } else {
                                nanoOffset += ADJUSTMENT_STEP_MS * 1000000;
                                Log.debug("moving NanoClock " + ADJUSTMENT_STEP_MS + "ms forward");
                            }

                            // Ends any hold still running, so readings reflect the forward move at
                            // once.
                            stopUntil = 0;
                        } else if (offsetMs < -ADJUSTMENT_STEP_MS) {
                            stopValue = currentTimeNanos();
                            // The hold lasts 55 ms of nanoTime, which is the 50 ms cut plus the
                            // margin. When it ends, nanoTime plus the reduced offset is 5 ms past
                            // stopValue, so readings do not drop.
                            stopUntil = System.nanoTime() + (ADJUSTMENT_STEP_MS + ADJUSTMENT_BACK_SAFETY_INTERVAL) * 1000000;
                            nanoOffset -= ADJUSTMENT_STEP_MS * 1000000;
                            Log.debug("moving NanoClock " + ADJUSTMENT_STEP_MS + "ms back");
                        }
                    }
                } catch (InterruptedException e) {
                    Log.error(e.toString());
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public static long currentTimeNanos() {
        synchronized (monitor) {
            long nanoTime = System.nanoTime();
            // During a hold, every caller gets the same stopValue.
            return stopUntil > nanoTime ? stopValue : nanoTime + nanoOffset;
        }
    }
}
