package velox.bookmap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.layers.Layer1ApiHftCalculator;
import velox.api.layer1.layers.Layer1ApiRelay;
import velox.api.layer1.messages.HftCalculationUserMessage;
import velox.api.layer1.messages.UserMessageLayersChainCreatedTargeted;

class HftScoreTest {

    private long now;
    private final List<Object> sent = new ArrayList<>();
    private Layer1ApiHftCalculator hft;

    @Test
    void scoreIsTheVolumeChangedSoonAfterABestPriceMoveOverTheVolumeOfTheActiveDepth() {
        Layer1ApiRelay below = new Layer1ApiRelay(null, false) {
            @Override
            public long getCurrentTime() {
                return now;
            }

            @Override
            public String getSource() {
                return "test";
            }

            @Override
            public Object sendUserMessage(Object data) {
                sent.add(data);
                return null;
            }
        };
        hft = new Layer1ApiHftCalculator(below);
        new AddonHostLayer(hft, line -> { }); // answers the active depth subscription
        hft.onUserMessage(new UserMessageLayersChainCreatedTargeted(Layer1ApiHftCalculator.class, true));
        hft.onInstrumentAdded("A", new InstrumentInfo("A", "", "", 1, 1, "A", false));
        hft.onDepth("A", true, 99, 10);
        hft.onDepth("A", false, 101, 10); // best ask appears: observation starts
        depthAfterMs(10, false, 101, 12); // +2
        depthAfterMs(10, true, 99, 6); // -4
        depthAfterMs(200, true, 98, 5); // after the window: 6 changed, 6 + 12 in 99..101
        assertEquals(List.of(6 / 18.0), sent.stream().map(m -> ((HftCalculationUserMessage) m).score).toList());
    }

    private void depthAfterMs(int ms, boolean isBid, int price, int size) {
        now += TimeUnit.MILLISECONDS.toNanos(ms);
        hft.onDepth("A", isBid, price, size);
    }
}
