/*
 * Turns active time-event requests into current-time messages for a half-open time window,
 * delivered in time order. For each request, computeFirstIndex finds the first tick at or after
 * fromTimestamp, and the loop emits ticks at startTimeNs + k * interval that fall below
 * toTimestamp. A TreeMap keyed by timestamp sorts these ticks and merges ticks that several
 * requests share into one message. Requests with nothing left to emit are removed from the
 * caller's set. forEachAlignedTimestamp is a separate helper that walks multiples of a step.
 */
package velox.bookmap;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import velox.api.layer1.common.Log;
import velox.api.layer1.messages.CurrentTimeUserMessage;
import velox.api.layer1.messages.Layer1ApiRequestCurrentTimeEvents;

public class CurrentTimeEventGenerator {
    /**
     * Windows wider than this are not expanded tick by tick; one catch-up message is sent instead.
     */
    private static final long MAX_GENERATED_SPAN = TimeUnit.SECONDS.toNanos(30L);

    /**
     * Generates current time messages for the active {@link Layer1ApiRequestCurrentTimeEvents}
     * in fromTimestamp (inclusive) - toTimestamp (not inclusive) range
     */
    public static void generateCurrentTimeEvents(long fromTimestamp, long toTimestamp, Set<Layer1ApiRequestCurrentTimeEvents> activeRequests,
                                                 Consumer<CurrentTimeUserMessage> sendMessage) {
        Iterator<Layer1ApiRequestCurrentTimeEvents> iterator = activeRequests.iterator();
        // Example: a 40 second gap sends only a message at toTimestamp - 1 flagged true, and
        // leaves the request set untouched.
        if (toTimestamp - fromTimestamp > MAX_GENERATED_SPAN) {
            Log.info("Skipped current time events generation: " + TimeUnit.NANOSECONDS.toSeconds(toTimestamp - fromTimestamp) + "sec");
            sendMessage.accept(new CurrentTimeUserMessage(toTimestamp - 1, true));
            return;
        }
        Map<Long, CurrentTimeUserMessage> sortedEvents = new TreeMap<>();
        while (iterator.hasNext()) {
            Layer1ApiRequestCurrentTimeEvents eventRequest = iterator.next();
            long firstIndex = computeFirstIndex(fromTimestamp, eventRequest);
            if (firstIndex == -1) {
                // A zero-interval request whose single tick lies before fromTimestamp has already
                // fired; removing it through the iterator changes the caller's set.
                iterator.remove();
                continue;
            }
            long firstTimeStamp = eventRequest.startTimeNs + firstIndex * eventRequest.getIntervalNs();
            for (long time = firstTimeStamp; time < toTimestamp; time += eventRequest.getIntervalNs()) {
                sortedEvents.put(time, new CurrentTimeUserMessage(time));
                // A zero interval would never advance time, so such a request emits its one tick
                // and stops.
                if (eventRequest.getIntervalNs() == 0L) {
                    break;
                }
            }
        }

        for (Map.Entry<Long, CurrentTimeUserMessage> event : sortedEvents.entrySet()) {
            sendMessage.accept(event.getValue());
        }
    }

    protected static long computeFirstIndex(long fromTimestamp, Layer1ApiRequestCurrentTimeEvents eventRequest) {
        if (eventRequest.getIntervalNs() == 0L) {
            return eventRequest.startTimeNs < fromTimestamp ? -1L : 0L;
        }
        // This is the ceiling of (from - start) / interval, floored at zero. Example: start 100,
        // interval 30, from 170 gives 70 / 30 = 2 with remainder 10, so index 3 and tick 190; from
        // 160 gives exactly 2 and tick 160.
        long firstIndex = Math.max(0, (fromTimestamp - eventRequest.startTimeNs) / eventRequest.getIntervalNs());
        if (fromTimestamp - eventRequest.startTimeNs > 0 && (fromTimestamp - eventRequest.startTimeNs) % eventRequest.getIntervalNs() != 0) {
            firstIndex++;
        }
        return firstIndex;
    }

    public static void forEachAlignedTimestamp(long lower, long higher, long delta, Consumer<Long> processor) {
        boolean continueChecking;
        long currentTimeNanos = lower;
        do {
            continueChecking = false;
            // Rounds down to a multiple of delta and adds one step, so lower itself is never
            // passed on, even when aligned. Example: lower 25, delta 10 gives 30, then 40, and so
            // on while the value is at most higher.
            long timeBoundary = currentTimeNanos - currentTimeNanos % delta + delta;
            if (timeBoundary <= higher) {
                currentTimeNanos = timeBoundary;
                processor.accept(currentTimeNanos);
                continueChecking = true;
            }
        } while (continueChecking);
    }
}
