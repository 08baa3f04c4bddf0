/*
 * Replays each instrument's MBO send, replace and cancel calls into a private OrderBookMbo and
 * forwards an event upward only if that book accepts it. Any exception from the book is logged and
 * reported on a separate thread, and the failing event is dropped. Aliases with no book, such as
 * those never added, pass through unchecked. A debug probability can inject reports of a fake
 * inconsistency to test this path.
 */
package velox.bookmap;

import java.util.HashMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.common.Log;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.layers.utils.mbo.OrderBookMbo;

public final class MboConsistencyLayer extends Layer1ApiRelay {
    private final HashMap<String, OrderBookMbo> orderBooks = new HashMap<>();
    /**
     * Computed once when the class loads; a zero probability turns injection off entirely.
     */
    private static final boolean mboTestEnabled =  DebugConfig.mboFaultProbability != 0.0;

    public MboConsistencyLayer(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public final void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        orderBooks.put(alias, new OrderBookMbo());
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public final void onInstrumentRemoved(String alias) {
        // Dropping the book means later MBO events for this alias are forwarded without checks.
        orderBooks.remove(alias);
        super.onInstrumentRemoved(alias);
    }

    @Override
    public final void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
        boolean inconsistencyDetected = false;

        OrderBookMbo orderBook = orderBooks.get(alias);
        if (orderBook != null) {
            try {
                orderBook.send(orderId, isBid, price, size);
                // Runs only after the book accepted the event; an injected report does not stop
                // the event being forwarded.
                injectTestFault();
            } catch (Exception e) {
                Log.error("MBO consistency issue on " + alias, e);
                reportInconsistency(alias, e);
                inconsistencyDetected = true;
            }
        }

        if (!inconsistencyDetected) {
            super.onMboSend(alias, orderId, isBid, price, size);
        }
    }

    @Override
    public final void onMboReplace(String alias, String orderId, int price, int size) {
        boolean inconsistencyDetected = false;

        OrderBookMbo orderBook = orderBooks.get(alias);
        if (orderBook != null) {
            try {
                orderBook.replace(orderId, price, size);
                injectTestFault();
            } catch (Exception e) {
                Log.error("MBO consistency issue on " + alias, e);
                reportInconsistency(alias, e);
                inconsistencyDetected = true;
            }
        }

        if (!inconsistencyDetected) {
            super.onMboReplace(alias, orderId, price, size);
        }
    }

    @Override
    public final void onMboCancel(String alias, String orderId) {
        boolean inconsistencyDetected = false;

        OrderBookMbo orderBook = orderBooks.get(alias);
        if (orderBook != null) {
            try {
                orderBook.cancel(orderId);
                injectTestFault();
            } catch (Exception e) {
                Log.error("MBO consistency issue on " + alias, e);
                reportInconsistency(alias, e);
                inconsistencyDetected = true;
            }
        }

        if (!inconsistencyDetected) {
            super.onMboCancel(alias, orderId);
        }
    }

    private void injectTestFault() {
        // With a probability of 0.01, about one call in a hundred reports a test inconsistency
        // under the alias TEST with no cause.
        if (!mboTestEnabled || !(Math.random() < DebugConfig.mboFaultProbability)) {
            return;
        }

        reportInconsistency("TEST", null);
    }

    private static void reportInconsistency(String requestorAlias, Exception cause) {
        // The exception is thrown on a new thread so it reaches that thread's uncaught-exception
        // handling instead of unwinding the data thread that called in.
        new Thread(() -> {
            throw new SeverityException(
                    "Inconsistent MBO data received for " + requestorAlias + "\n" +
                            "Unsubscribing and resubscribing to the instrument recommended.",
                    SeverityException.Severity.MINOR,
                    cause
            );
        }).start();
    }
}
