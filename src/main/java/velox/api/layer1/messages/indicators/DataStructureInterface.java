package velox.api.layer1.messages.indicators;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import velox.api.layer1.activation.Layer1ApiPublic;

/**
 * Access to the aggregated history of an instrument. The events of an interval are keyed by
 * {@code StandardEvents.toString()} or by the custom event class ({@code Class.toString()}).
 */
@Layer1ApiPublic
public interface DataStructureInterface {

    enum StandardEvents {
        TRADE, DEPTH, ORDER
    }

    class TreeResponseInterval {
        public final Map<String, Object> events;

        public TreeResponseInterval(Map<String, Object> events) {
            this.events = events;
        }
    }

    /**
     * Returns intervalsNumber + 1 entries: the state at t0, then one per interval.
     */
    ArrayList<TreeResponseInterval> get(long t0, long intervalWidth, int intervalsNumber, String alias,
            StandardEvents... events);

    TreeResponseInterval get(long t, String alias, StandardEvents... events);

    /**
     * Same as above for the custom events of a generator added with
     * {@code Layer1ApiUserMessageAddStrategyUpdateGenerator}.
     */
    List<TreeResponseInterval> get(Class<?> strategyClass, String generatorName, long t0, long intervalWidth,
            int intervalsNumber, String alias, Class<?>[] customEvents);
}
