/*
 * Counts ticks and, on the first tick after each interval has elapsed, reports an
 * events-per-second rate to the listener and restarts counting.
 */
package velox.bookmap;

public class FrequencyCounter {

    private final long intervalNanos;
    private final MeasurementListener listener;

    private long lastNanos;
    private int eventCount;

    public FrequencyCounter(int intervalMillis, MeasurementListener listener) {
        this.intervalNanos = intervalMillis * 1_000_000L;
        this.listener = listener;

        lastNanos = System.nanoTime();
        eventCount = 0;
    }

    public void tick() {
        eventCount++;
        if (System.nanoTime() - lastNanos > intervalNanos) {
            // Divides by the nominal interval, not the real elapsed time; e.g. 50 ticks with a 200
            // ms interval gives 50 * 1e9 / 2e8 = 250.
            int eventsPerSecond = (int) (eventCount * 1_000_000_000L / intervalNanos);
            listener.onMeasurementComplete(eventsPerSecond);
            reset();
        }
    }

    private void reset() {
        lastNanos = System.nanoTime();
        eventCount = 0;
    }

    public interface MeasurementListener {
        void onMeasurementComplete(int eventsPerSecond);
    }
}
