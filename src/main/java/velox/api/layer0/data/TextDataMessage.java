package velox.api.layer0.data;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class TextDataMessage {

    public final String alias;
    public final String source;
    public final Boolean isBid;
    public final double price;
    public final double size;
    public final String data;

    public TextDataMessage(String alias, String source, Boolean isBid, double price, double size, String data) {
        this.alias = alias;
        this.source = source;
        this.isBid = isBid;
        this.price = price;
        this.size = size;
        this.data = data;
    }

}
