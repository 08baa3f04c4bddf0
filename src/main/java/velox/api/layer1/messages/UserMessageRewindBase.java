package velox.api.layer1.messages;

import java.util.Map;

import velox.api.layer1.activation.Layer1ApiPublic;
import velox.api.layer1.layers.utils.OrderBook;

@Layer1ApiPublic
public class UserMessageRewindBase {
    public final Map<String, OrderBook> aliasToOrderBooksMap;

    public UserMessageRewindBase(Map<String, OrderBook> aliasToOrderBooksMap) {
        this.aliasToOrderBooksMap = aliasToOrderBooksMap;
    }
}
