/*
 * Turns exchange JSON objects into subscription acknowledgements or table updates. getMessage
 * checks which keys the object has and lets Gson fill the matching message class. It then runs
 * that class's post-processing step, which resolves the instrument from its raw symbol and, for
 * updates, converts each data element into an order or trade record. Objects fitting neither
 * shape, and updates for an unrecognised table, come back as a bare message holding only the
 * timestamp.
 */
package velox.bookmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class BitmexMessage extends MessageBase {
    public static enum TableType {
        @SerializedName("orderBookL2")
        ORDER,
        @SerializedName("trade")
        TRADE,
    }

    public static enum ActionType {
        @SerializedName("update")
        UPDATE,
        @SerializedName("delete")
        DELETE,
        @SerializedName("insert")
        INSERT,
        @SerializedName("partial")
        PARTIAL,
    }

    public class SubscribeMessage extends BitmexMessage {
        public boolean success;
        public String subscribe;
        public ExchangeConfig.Instrument currencyPair;
        public TableType table;

        @Override
        public String toString() {
            return "SubscribeMessage [success=" + success + ", subscribe=" + subscribe + "]";
        }

        /**
         * A symbol the lookup rejects leaves currencyPair null. The table is picked by substring
         * with "trade" tested first, so a string containing both words becomes TRADE and one
         * containing neither leaves table null.
         */
        public void deserializeCurrencyPair() {
            try {
                currencyPair = new ExchangeConfig.Instrument(ExchangeConfig.Exchange.BITMEX.getCurrencyPairByRawAlias(subscribe));
            } catch(ExchangeConfig.ExchangeException e) {
            }

            if (subscribe.contains("trade")) {
                table = TableType.TRADE;
            } else if (subscribe.contains("order")) {
                table = TableType.ORDER;
            }
        }
    }

    public class UpdateMessage extends BitmexMessage {
        public TableType table;
        public ActionType action;
        public JsonArray data;
        public List<BitmexOrder> orders;
        public List<BitmexTrade> trades;

        /**
         * Only the list for this message's table is built; the other list stays null.
         */
        public void deserializeData() {
            switch(table) {
                case ORDER:
                    orders = new ArrayList<>();
                    for (JsonElement element : data) {
                        orders.add(new BitmexOrder(element.getAsJsonObject()));
                    }
                    break;
                case TRADE:
                    trades = new ArrayList<>();
                    for (JsonElement element : data) {
                        trades.add(new BitmexTrade(element.getAsJsonObject()));
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public String toString() {
            return "UpdateMessage [table=" + table + ", action=" + action + ", data=" + data + ", orders=" + orders
                    + ", trades=" + trades + "]";
        }
    }

    public class BitmexOrder extends MessageBase.Order2 {
        public ExchangeConfig.Instrument currencyPair;

        public BitmexOrder(JsonObject elem) {
            // A missing price or size becomes -1, but id and side must be present. The side is
            // true only for the exact string "Buy", so "Sell" or "buy" give false.
            super(elem.has("price") ? elem.get("price").getAsDouble() : -1,
                  elem.has("size") ? elem.get("size").getAsDouble() : -1,
                  elem.get("id").getAsLong(),
                  elem.get("side").getAsString().equals("Buy"));

            // An unresolved symbol leaves currencyPair null instead of failing the whole update.
            try {
                currencyPair = new ExchangeConfig.Instrument(ExchangeConfig.Exchange.BITMEX.getCurrencyPairByRawAlias(
                            elem.get("symbol").getAsString()));
            } catch(ExchangeConfig.ExchangeException e) {
            }
        }
    }

    public class BitmexTrade extends MessageBase.Trade2 {
        public ExchangeConfig.Instrument currencyPair;

        public BitmexTrade(JsonObject elem) {
            // Unlike orders, every trade element must carry price, size and side.
            super(elem.get("price").getAsDouble(), elem.get("size").getAsDouble(), elem.get("side").getAsString().equals("Buy"));
            try {
                currencyPair = new ExchangeConfig.Instrument(ExchangeConfig.Exchange.BITMEX.getCurrencyPairByRawAlias(
                            elem.get("symbol").getAsString()));
            } catch(ExchangeConfig.ExchangeException e) {
            }
        }

    }

    public static BitmexMessage getMessage(long timestamp, String json) {
        JsonObject event = GSON.fromJson(json, JsonObject.class);

        // Both keys must be present; an object with only one of them falls through.
        if (event.has("success") && event.has("subscribe")) {
            // handle subscribe message
            SubscribeMessage msg = GSON.fromJson(event, SubscribeMessage.class);
            msg.deserializeCurrencyPair();
            msg.timestamp = timestamp;
            return msg;
        }

        if (event.has("table") && event.has("action")) {
            // handle update message
            UpdateMessage msg = GSON.fromJson(event, UpdateMessage.class);
            // Gson sets table to null when its value matches neither serialized name. Such updates
            // drop to the bare message below, and this check also keeps deserializeData from
            // switching on null, which would throw.
            if (msg.table != null) {
                msg.deserializeData();
                msg.timestamp = timestamp;
                return msg;
            }
        }
        // ignore other msgs
        BitmexMessage msg = new BitmexMessage();
        msg.timestamp = timestamp;
        return msg;
    }
}
