package velox.api.layer0.data;

import velox.api.layer1.activation.Layer1ApiPublic;

@Deprecated
@Layer1ApiPublic
public class IndicatorPointUserMessage {

    public final int id;
    public final double price;

    public IndicatorPointUserMessage(int id, double price) {
        this.id = id;
        this.price = price;
    }

}
