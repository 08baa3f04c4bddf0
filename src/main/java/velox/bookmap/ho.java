package velox.bookmap;

import velox.api.layer1.layers.Layer1ApiStrategiesEchoMessagesLayer;

/**
 * The instrument menu's "show HFT calculation info": asks for the HFT info window of the instrument {@link #a}. Sent up
 * the chain, it comes back down through the echo layer to the HFT calculator.
 */
public class ho implements Layer1ApiStrategiesEchoMessagesLayer.c {
    public final String a;

    public ho(String a) {
        this.a = a;
    }

    @Override
    public String toString() {
        return "show HFT calculation info " + a;
    }
}
