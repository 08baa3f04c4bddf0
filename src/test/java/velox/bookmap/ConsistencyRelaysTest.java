package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.Layer1ApiRelay;

/** The relays that keep repeated executions and inconsistent MBO events from the layers above them. */
class ConsistencyRelaysTest {

    private final List<String> above = new ArrayList<>();

    /** The layer above the relay: notes what reaches it. */
    private void listen(Layer1ApiRelay relay) {
        new Layer1ApiRelay(relay) {
            @Override
            public void onOrderExecuted(ExecutionInfo executionInfo) {
                above.add("execution " + executionInfo.executionId);
            }

            @Override
            public void onMboSend(String alias, String orderId, boolean isBid, int price, int size) {
                above.add("send " + orderId + " " + price);
            }

            @Override
            public void onMboReplace(String alias, String orderId, int price, int size) {
                above.add("replace " + orderId + " " + price);
            }

            @Override
            public void onMboCancel(String alias, String orderId) {
                above.add("cancel " + orderId);
            }
        };
    }

    @Test
    void repeatedExecutionIdsAreDroppedExceptReplayedOnes() {
        ExecutionDedupRelay relay = new ExecutionDedupRelay(new Layer1ApiRelay(null, false) { });
        listen(relay);
        relay.onOrderExecuted(new ExecutionInfo("o1", 1, 10, "e1", 0));
        relay.onOrderExecuted(new ExecutionInfo("o1", 1, 10, "e1", 0));
        relay.onOrderExecuted(new ForcedExecutionInfo("o1", 1, 10, "e1", 0, false, 0));
        relay.onOrderExecuted(new ExecutionInfo("o1", 1, 10, "e2", 0));
        assertEquals(List.of("execution e1", "execution e1", "execution e2"), above);
    }

    @Test
    void inconsistentMboEventsAreDroppedAndReportedAsMinor() throws Exception {
        CompletableFuture<Throwable> reported = new CompletableFuture<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> reported.complete(e));
        try {
            MboConsistencyLayer layer = new MboConsistencyLayer(new Layer1ApiRelay(null, false) { });
            listen(layer);
            layer.onInstrumentAdded("A", new InstrumentInfo("A", "", "", 1, 1, "A", false));
            layer.onMboSend("A", "1", true, 100, 5);
            layer.onMboSend("A", "1", true, 99, 5); // the id is taken
            layer.onMboReplace("A", "1", 101, 5);
            layer.onMboCancel("A", "2"); // no such order
            assertEquals(List.of("send 1 100", "replace 1 101"), above);
            SeverityException report = (SeverityException) reported.get(10, TimeUnit.SECONDS);
            assertEquals(SeverityException.Severity.MINOR, report.getSeverity());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }
}
