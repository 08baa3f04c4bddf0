/*
 * Converts exchange JSON text into typed message objects. getMessage first reads the text as a
 * JSON array and routes it by shape: an inner array of arrays becomes an order or trade snapshot,
 * and otherwise the outer array's length picks a text, order-update or trade message. Text that
 * fails that path is read as an event object instead, and text that fails both is rejected. Order
 * and trade records split a signed amount into a non-negative size and a side flag, and each
 * returned message carries the caller's timestamp.
 */
package velox.bookmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BitfinexMessage extends MessageBase {
    /**
     * Gson maps the JSON string to a constant through its SerializedName. A value matching none of
     * them yields null rather than an error.
     */
    public static enum EventType {
        @SerializedName("subscribed")
        SUBSCRIBED,
        @SerializedName("error")
        ERROR,
        @SerializedName("info")
        INFO,
    }

    public static enum ChannelType {
        @SerializedName("book")
        BOOK,
        @SerializedName("trades")
        TRADES,
    }

    /**
     * Gson fills this from a JSON object by field name. Keys missing from the object leave their
     * fields at 0 or null.
     */
    public class EventMessage extends BitfinexMessage {
        public EventType event;
        public String version;
        public ChannelType channel;
        public int chanId;
        public String pair;
        public String msg;
        public int code;
        public String prec;
        public String freq;
        public int len;

        @Override
        public String toString() {
            return "BitfinexEvent [event=" + event + ", version=" + version + ", channel=" + channel + ", chanId="
                    + chanId + ", pair=" + pair + ", msg=" + msg + ", code=" + code + ", prec=" + prec + ", freq="
                    + freq + ", len=" + len + "]";
        }

    }

    public static class BitfinexTrade extends MessageBase.Trade2 {
        public int channelId;
        public int id;
        public long timestamp;

        /**
         * The sign of amount carries the side: -0.25 gives size 0.25 with the flag false, and 0
         * counts as non-negative, so it gives true.
         */
        public BitfinexTrade(int channelId, int id, long timestamp, double price, double amount) {
            super(price, Math.abs(amount), amount >= 0);
            this.channelId = channelId;
            this.id = id;
            this.timestamp = timestamp;
        }
    }

    public static class BitfinexOrder extends MessageBase.Order2 {
        public int channelId;

        public BitfinexOrder(int channelId, long id, double price, double amount) {
            super(price, Math.abs(amount), id, amount >= 0);
            this.channelId = channelId;
        }
    }

    public static class OrdersSnapshot extends BitfinexMessage {
        public int channelId;
        public List<MessageBase.Order2> orders;

        /**
         * Each row of arr is read as [id, price, amount], the three-element row case in
         * parseSnapshot. Every order gets this snapshot's channelId.
         */
        public OrdersSnapshot(int channelId, JsonArray arr) {
            this.channelId = channelId;
            orders = new ArrayList<>();
            arr.forEach(elem -> {
                JsonArray order = elem.getAsJsonArray();
                orders.add(new BitfinexOrder(channelId, order.get(0).getAsLong(), order.get(1).getAsDouble(), order.get(2).getAsDouble()));
            });
        }

        @Override
        public String toString() {
            return "OrdersSnapshot [channelId=" + channelId + ", orders=" + orders + "]";
        }
    }

    public static class OrderUpdate extends BitfinexMessage {
        public int channelId;
        public BitfinexOrder order;

        /**
         * Layout is [channelId, id, price, amount], the four-element case in parseUpdate.
         */
        public OrderUpdate(JsonArray arr) {
            channelId = arr.get(0).getAsInt();
            order = new BitfinexOrder(channelId, arr.get(1).getAsLong(), arr.get(2).getAsDouble(), arr.get(3).getAsDouble());
        }

        @Override
        public String toString() {
            return "OrderUpdate [channelId=" + channelId + ", order=" + order + "]";
        }
    }

    public static class TradesSnapshot extends BitfinexMessage {
        public int channelId;
        public List<MessageBase.Trade2> trades;

        /**
         * Each row is read as [id, timestamp, price, amount]. The id is narrowed to int and the
         * timestamp kept as long.
         */
        public TradesSnapshot(int channelId, JsonArray arr) {
            this.channelId = channelId;
            trades = new ArrayList<>();
            arr.forEach(elem -> {
                JsonArray trade = elem.getAsJsonArray();
                trades.add(new BitfinexTrade(channelId, trade.get(0).getAsInt(), trade.get(1).getAsLong(), trade.get(2).getAsDouble(), trade.get(3).getAsDouble()));
            });
        }

        @Override
        public String toString() {
            return "TradesSnapshot [channelId=" + channelId + ", trades=" + trades + "]";
        }
    }

    public static class TradeUpdate extends BitfinexMessage {
        public int channelId;
        public String type;
        public String seq;
        public BitfinexTrade trade;

        /**
         * Layout is [channelId, type, seq, timestamp, price, amount]. It carries no trade id, so 0
         * is passed in its place.
         */
        public TradeUpdate(JsonArray arr) {
            channelId = arr.get(0).getAsInt();
            type = arr.get(1).getAsString();
            seq = arr.get(2).getAsString();
            trade = new BitfinexTrade(channelId, 0, arr.get(3).getAsLong(), arr.get(4).getAsDouble(), arr.get(5).getAsDouble());
        }
    }

    public static class TradeExecuted extends BitfinexMessage {
        public int channelId;
        public String type;
        public String seq;
        public BitfinexTrade trade;

        /**
         * Same as TradeUpdate but with the trade id at index 3, which shifts timestamp, price and
         * amount one place right.
         */
        public TradeExecuted(JsonArray arr) {
            channelId = arr.get(0).getAsInt();
            type = arr.get(1).getAsString();
            seq = arr.get(2).getAsString();
            trade = new BitfinexTrade(channelId, arr.get(3).getAsInt(), arr.get(4).getAsLong(), arr.get(5).getAsDouble(), arr.get(6).getAsDouble());
        }
    }

    public static class TextMessage extends BitfinexMessage {
        public int channelId;
        public String message;

        public TextMessage(JsonArray arr) {
            channelId = arr.get(0).getAsInt();
            message = arr.get(1).getAsString();
        }
    }

    /**
     * Any exception on the array path, including Gson failing on non-array text, falls through to
     * the event path. If that fails too, msg is still null and the RuntimeException below is
     * thrown. The timestamp is set only on a message that parsed.
     */
    public static BitfinexMessage getMessage(long timestamp, String json) {
        BitfinexMessage msg = null;
        try {
            msg = parseArray(GSON.fromJson(json, JsonArray.class));
            msg.timestamp = timestamp;
            return msg;
        } catch (Exception e) {
        }

        try {
            msg = GSON.fromJson(json, EventMessage.class);
            msg.timestamp = timestamp;
            return msg;
        } catch (Exception e) {
        }

        if (msg == null) {
            throw new RuntimeException("unrecignized json " + json);
        }

        return msg;
    }

    /**
     * Index 0 is the channel id. Index 1 is tested as JSON text: [5,[[1,100.5,2.0]]] contains "[["
     * and is read as a snapshot. A flat record such as [5,1,100.5,2.0] goes to parseUpdate with
     * the whole array.
     */
    private static BitfinexMessage parseArray(JsonArray arr) {
        int channelId = arr.get(0).getAsInt();
        JsonElement element = arr.get(1);
        if (element.toString().contains("[[")) {
            return parseSnapshot(channelId, element.getAsJsonArray());
        }
        return parseUpdate(arr);
    }

    /**
     * The choice rests on the outer length alone, counting the channel id: 2, 4, 6 and 7 elements
     * map to the four update types, and any other length throws.
     */
    private static BitfinexMessage parseUpdate(JsonArray arr) {
        if (2 == arr.size()) {
            return new TextMessage(arr);
        }
        if (4 == arr.size()) {
            return new OrderUpdate(arr);
        }
        if (6 == arr.size()) {
            return new TradeUpdate(arr);
        }
        if (7 == arr.size()) {
            return new TradeExecuted(arr);
        }
        throw new RuntimeException("unrecignized array " + arr);
    }

    /**
     * Only the first row's length is checked, and every row is then read with that row's layout: 3
     * means orders, 4 means trades, and any other length throws.
     */
    private static BitfinexMessage parseSnapshot(int channelId, JsonArray contents) {
        if (3 == contents.get(0).getAsJsonArray().size()) {
            return new OrdersSnapshot(channelId, contents);
        }
        if (4 == contents.get(0).getAsJsonArray().size()) {
            return new TradesSnapshot(channelId, contents);
        }
        throw new RuntimeException("unrecignized channelId " + channelId + "array " + contents);
    }
}
