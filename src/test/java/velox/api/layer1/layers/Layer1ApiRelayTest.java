package velox.api.layer1.layers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import velox.api.layer1.Layer1ApiDataAdapter;

class Layer1ApiRelayTest {

    /** Bottom provider: records the calls that reach it; its on* methods send events up to its listeners. */
    static class FakeProvider extends Layer1ApiRelay {
        final List<Object> received = new ArrayList<>();

        FakeProvider() {
            super(null, false);
        }

        @Override
        public Object sendUserMessage(Object data) {
            received.add(data);
            return "answer";
        }

        @Override
        public long getCurrentTime() {
            return 42;
        }
    }

    @Test
    void relayPassesEventsDownAndCallsUp() {
        FakeProvider provider = new FakeProvider();
        Layer1ApiInjectorRelay relay = new Layer1ApiInjectorRelay(provider);
        List<String> seen = new ArrayList<>();
        relay.addListener(new Layer1ApiDataAdapter() {
            @Override
            public void onDepth(String alias, boolean isBid, int price, int size) {
                seen.add(alias + " " + isBid + " " + price + " " + size);
                if (seen.size() == 1) {
                    // injected while an event is delivered: runs after that event, not inside it
                    relay.inject(() -> seen.add("injected"));
                    seen.add("end of first event");
                }
            }
        });

        provider.onDepth("ES", true, 100, 5);
        provider.onDepth("ES", false, 101, 0);

        assertEquals(List.of("ES true 100 5", "end of first event", "injected", "ES false 101 0"), seen);
        assertEquals("answer", relay.sendUserMessage("hello"));
        assertEquals(List.of("hello"), provider.received);
        assertEquals(42, relay.getCurrentTime());
        assertSame(provider, Layer1ApiTimeSource.getTimeSource(relay));
    }
}
