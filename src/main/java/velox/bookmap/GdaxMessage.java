/*
 * Turns exchange JSON from the live feed and REST replies into typed message objects. getMessage
 * parses the JSON once as a GdaxUpdate to read its "type", parses the same JSON again into the
 * matching subclass, then sets the timestamp and id generator and calls build(). build() fills in
 * gdaxUpdateType, messageType, currencyPair and any GdaxOrder or Trade2 objects. The id generator
 * must be set before build(), because each GdaxOrder turns the exchange's order id string into a
 * numeric id through it. The custom deserializers at the bottom are the ones registered on the
 * shared GSON in MessageBase.
 */
package velox.bookmap;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.DatatypeConverter;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.OrderDuration;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

/**
 * Contains mostly deserialized GDAX messages.
 */
public class GdaxMessage extends MessageBase {

    /**
     * Constants match the message "type" field after it is upper-cased; every build() calls
     * valueOf on that text, so a type name outside this list throws IllegalArgumentException.
     */
    public enum GdaxUpdateType {
        ACTIVATE, SUBSCRIPTIONS, RECEIVED, OPEN, DONE, MATCH, CHANGE, HEARTBEAT, ERROR
    }   

    /**
     * GdaxChange picks MARKET when its price is null and LIMIT otherwise.
     */
    public enum OrderType2 {
        LIMIT, MARKET, FILLED
    }   

    /**
     * Inner, non-static class, so it can only be created from inside a GdaxMessage instance, as
     * the build() methods do.
     */
    public class GdaxOrder extends Order2  {
        /**
         * The exchange's own order id text, kept next to the numeric id the generator maps it to.
         */
        public String idString;
        public GdaxOrder(double price, double size, String idString, boolean isBid, boolean isNew, PriceCalculator.IdGenerator idGenerator) {
            // isNew true asks generateId to mint an id for the string; false uses findId to look
            // up an existing one. In this file, false is passed only by GdaxChange, and only after
            // findId returned non-null for the same string.
            super(price, size, isNew ? idGenerator.generateId(idString) : idGenerator.findId(idString), isBid);
            this.idString = idString;
        }
        @Override
        public String toString() {
            return "GdaxOrder [idString=" + idString + ", size=" + size + ", price=" + price + ", isBid=" + isBid + ", id=" + id + "]";
        }

    }

    /**
     * Full order book image; Gson fills bids and asks with raw arrays, and build() turns them into
     * GdaxOrder objects.
     */
    public class GdaxSnapshot extends GdaxMessage implements Buildable {
        public List<GdaxOrder> orders;
        public JsonArray[] bids;
        public JsonArray[] asks;
        /**
         * Set only at the end of build(), so it stays false if any array entry fails to parse.
         */
        public boolean isBuilt = false;

        @Override
        public void build() {
            orders = new ArrayList<GdaxOrder>();
            // Each entry is read as [price, size, order id], e.g. ["100.5","0.2","abc"] gives
            // price 100.5, size 0.2, id "abc"; getAsDouble also accepts numeric strings. Bids come
            // first with isBid true, then asks with false, and every entry gets a newly generated
            // id.
            for (JsonArray array : bids) {
                orders.add(new GdaxOrder(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsString(), true, true, idGenerator));
            }
            for (JsonArray array : asks) {
                orders.add(new GdaxOrder(array.get(0).getAsDouble(), array.get(1).getAsDouble(), array.get(2).getAsString(), false, true, idGenerator));
            }
            messageType = GdaxSnapshot.class.getSimpleName();
            // Snapshots look up the instrument by channel, which getSnapshot sets before calling
            // build(); the other messages look it up by product_id.
            currencyPair = (new ExchangeConfig.Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsByChannel.get(channel)));
            isBuilt = true;
        }

        @Override
        public boolean isBuilt() {
            return isBuilt;
        }

        @Override
        public String toString() {
            return "GdaxSnapshot [orders=" + orders + ", isBuilt=" + isBuilt + ", sequence=" + sequence
                    + ", currencyPair=" + currencyPair + ", timestamp=" + timestamp + ", messageType=" + messageType
                    + "]";
        }
    }

    /**
     * Used for the first parse in getMessage, where only the type matters. It is also the object
     * returned for types that have no subclass of their own, such as HEARTBEAT and SUBSCRIPTIONS.
     */
    public class GdaxUpdate extends GdaxMessage implements Buildable {
        public boolean isBuilt = false;

        @Override
        public void build() {
            gdaxUpdateType = GdaxUpdateType.valueOf(type.toUpperCase());
            // Uses the runtime class name, so a subclass would report its own name here.
            messageType = this.getClass().getSimpleName();
            isBuilt = true;
        }

        @Override
        public boolean isBuilt() {
            return isBuilt;
        }

        @Override
        public String toString() {
            return "GdaxUpdate [isBuilt=" + isBuilt + ", sequence=" + sequence + ", currencyPair=" + currencyPair
                    + ", gdaxUpdateType=" + gdaxUpdateType + ", time=" + time + ", timestamp=" + timestamp + "]";
        }
    }


    public class GdaxReceived extends GdaxMessage implements Buildable {
        /**
         * The JSON key is order_id; the field name differs, so the mapping is explicit.
         */
        @SerializedName("order_id")
        public String orderId;
        @SerializedName("client_oid")
        public String clientOId;
        public boolean isBuilt = false;

        @Override
        public void build() {
            gdaxUpdateType = GdaxUpdateType.valueOf(type.toUpperCase());
            currencyPair = new ExchangeConfig.Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsById.get(product_id));
            messageType = this.getClass().getSimpleName();
            isBuilt = true;
        }

        @Override
        public boolean isBuilt() {
            return isBuilt;
        }

        @Override
        public String toString() {
            return "GdaxReceived [isBuilt=" + isBuilt + ", orderId=" + orderId + ", clientOId=" + clientOId + "]";
        }
    }

    /**
     * A resting order entering the book; remaining_size becomes the order's size.
     */
    public class GdaxOpen extends GdaxMessage implements Buildable {
        public String side;
        public Double price;
        public String order_id;
        public Double remaining_size;
        public GdaxOrder order;

        public boolean isBuilt = false;
        @Override
        public void build() {
            gdaxUpdateType = GdaxUpdateType.valueOf(type.toUpperCase());
            // Any side other than "buy" is treated as an ask, and a fresh id is generated for
            // order_id.
            order = new GdaxOrder(price, remaining_size, order_id, side.equals("buy"), true, idGenerator);
            messageType = this.getClass().getSimpleName();
            currencyPair = new ExchangeConfig.Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsById.get(product_id));
            isBuilt = true;
        }

        @Override
        public boolean isBuilt() {
            return isBuilt;
        }

        @Override
        public String toString() {
            return "GdaxOpen [time=" + time + ", product_id=" + product_id + ", order=" + order + ", isBuilt=" + isBuilt
                    + ", sequence=" + sequence + ", currencyPair=" + currencyPair + ", gdaxUpdateType=" + gdaxUpdateType
                    + ", timestamp=" + timestamp + "]";
        }
    }

    /**
     * An order leaving the book. price and remaining_size may be absent from the JSON, so build()
     * guards them.
     */
    public class GdaxDone extends GdaxMessage implements Buildable {
        public String side;
        public Double price;
        public String order_id;
        public String reason;
        public Double remaining_size;
        public GdaxOrder order;
        public boolean isBuilt = false;

        @Override
        public void build() {
            gdaxUpdateType = GdaxUpdateType.valueOf(type.toUpperCase());
            messageType = this.getClass().getSimpleName();
            currencyPair = new ExchangeConfig.Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsById.get(product_id));
            // A null price or remaining_size becomes 0, e.g. a done message with neither gives an
            // order of price 0 and size 0. The id is requested through generateId, as in GdaxOpen.
            this.order = new GdaxOrder(price == null ? 0 : price, remaining_size == null ? 0 : remaining_size, order_id, side.equals("buy"), true, idGenerator);
            isBuilt = true;
        }

        @Override
        public boolean isBuilt() {
            return isBuilt;
        }

        @Override
        public String toString() {
            return "GdaxDone [reason=" + reason + ", isBuilt=" + isBuilt + ", order=" + order + ", sequence=" + sequence
                    + ", currencyPair=" + currencyPair + ", gdaxUpdateType=" + gdaxUpdateType + ", time=" + time
                    + ", timestamp=" + timestamp + "]";
        }
    }

    /**
     * A trade between a resting (maker) order and an incoming (taker) order.
     */
    public class GdaxMatch extends GdaxMessage implements Buildable {
        public String side;
        public Double size;
        public Double price;
        public Long trade_id;
        public String maker_order_id;
        public String taker_order_id;
        public Trade2 trade;
        public GdaxOrder maker;
        public GdaxOrder taker;
        public boolean isBuilt = false;

        @Override
        public void build() {
            gdaxUpdateType = GdaxUpdateType.valueOf(type.toUpperCase());
            messageType = this.getClass().getSimpleName();
            currencyPair = new ExchangeConfig.Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsById.get(product_id));
            // Maker and taker both carry the full match price and size. The maker's bid flag
            // follows side, and the taker's and trade's flags are its opposite: side "sell" gives
            // maker isBid false, taker true and trade true.
            maker = new GdaxOrder(price, size, maker_order_id, side.equals("buy"), true, idGenerator);
            taker = new GdaxOrder(price, size, taker_order_id, !side.equals("buy"), true, idGenerator);
            trade = new Trade2(price, size, !side.equals("buy"));
            isBuilt = true;
        }

        @Override
        public boolean isBuilt() {
            return isBuilt;
        }

        @Override
        public String toString() {
            return "GdaxMatch [side=" + side + ", size=" + size + ", price=" + price + ", trade_id=" + trade_id
                    + ", maker_order_id=" + maker_order_id + ", taker_order_id=" + taker_order_id + ", trade=" + trade
                    + ", maker=" + maker + ", taker=" + taker + ", isBuilt=" + isBuilt + "]";

        }
    }

    /**
     * A size change to an order; order is filled only when the order id is already known and a
     * price is present.
     */
    public class GdaxChange extends GdaxMessage implements Buildable {
        public Double price;
        public Double old_size;
        public Double new_size;
        public OrderType2 orderType;
        public String side;
        public String order_id;
        public GdaxOrder order;
        public boolean isBuilt = false;
        public boolean isBeforeOpen;

        @Override
        public void build() {
            gdaxUpdateType = GdaxUpdateType.valueOf(type.toUpperCase());
            // A missing price is the only sign of MARKET here; any price present means LIMIT.
            orderType = price == null ? OrderType2.MARKET : OrderType2.LIMIT;
            // No known id means the exchange order id has not been registered with the generator
            // yet. In that case isBeforeOpen is set and order stays null; a known id with no price
            // also leaves order null.
            if (idGenerator.findId(order_id) == null) {
                isBeforeOpen = true;
            } else {
                if (orderType == OrderType2.LIMIT) {
                    // isNew false reuses the existing numeric id, and new_size replaces the size.
                    this.order = new GdaxOrder(price, new_size, order_id, side.equals("buy"), false, idGenerator);
                }
            }
            messageType = this.getClass().getSimpleName();
            currencyPair = new ExchangeConfig.Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsById.get(product_id));
            isBuilt = true;
        }

        @Override
        public boolean isBuilt() {
            return isBuilt;
        }

        @Override
        public String toString() {
            return "GdaxChange [price=" + price + ", side=" + side + ", order_id=" + order_id + ", new_size=" + new_size
                    + ", old_size=" + old_size + ", order=" + order + ", orderType=" + orderType + ", isBuilt="
                    + isBuilt + ", sequence=" + sequence + ", currencyPair=" + currencyPair + ", gdaxUpdateType="
                    + gdaxUpdateType + ", time=" + time + ", timestamp=" + timestamp + "]";
        }
    }

    /**
     * Carries a stop order's details; isBid is derived from side in build().
     */
    public class GdaxActivate extends GdaxMessage implements Buildable {
        public String side;
        @SerializedName("stop_type")
        public String stopType;
        @SerializedName("stop_price")
        public Double stopPrice;
        @SerializedName("order_id")
        public String orderId;
        public boolean isBuilt = false;
        public boolean isBid;

        @Override
        public void build() {
            gdaxUpdateType = GdaxUpdateType.valueOf(type.toUpperCase());
            messageType = this.getClass().getSimpleName();
            currencyPair = new ExchangeConfig.Instrument(GdaxRawInstrumentsHolder.getInstance().instrumentsById.get(product_id));
            isBid = side.equals("buy");
            isBuilt = true;
        }

        @Override
        public boolean isBuilt() {
            return isBuilt;
        }

        @Override
        public String toString() {
            return "GdaxActivate [side=" + side + ", stopType=" + stopType + ", stopPrice=" + stopPrice + ", orderId="
                    + orderId + ", isBuilt=" + isBuilt + "]";
        }
    }

    /**
     * Not Buildable, so getMessage skips build() for it: gdaxUpdateType, currencyPair and
     * messageType stay unset, and toString returns only the error text.
     */
    public class GdaxError extends GdaxMessage {
        public String message;

        @Override
        public String toString() {
            return message;
        }
    }

    // Separate model classes //

    public class GdaxAccount {
        /**
         * Parsed by getAccount with plain Gson field mapping; no custom deserializer is registered
         * for this class.
         */
        public String id;
        public String currency;
        public double balance;
        public double hold;
        public double available;

        public boolean isBuilt;

        /**
         * Gson fills this only when the account JSON contains a "ledgers" array; otherwise it
         * stays null.
         */
        public List<GdaxLedger> ledgers;
    }

    public static class GdaxFillMessage {
        /**
         * Reflective type for ArrayList<GdaxFillMessage>, passed to GSON.fromJson to parse a JSON
         * array of fills. The anonymous subclass is what keeps the generic element type at
         * runtime.
         */
        public static final Type LIST_TOKEN = new TypeToken<ArrayList<GdaxFillMessage>>() {
            private static final long serialVersionUID = 8708798588259152983L;
        }.getType();

        /**
         * Filled by FillDeserializer from "created_at" through getDate.
         */
        public Date createdAt;

        public int tradeId;
        public String productId;
        public String orderId;
        public String userId;
        public String profileId;
        public String liquidity;
        public double price;
        public double size;
        public double fee;
        public boolean isBid;
        public boolean settled;

        @Override
        public String toString() {
            return "FillMessage [createdAt=" + createdAt + ", tradeId=" + tradeId + ", productId=" + productId
                    + ", orderId=" + orderId + ", userId=" + userId + ", profileId=" + profileId + ", liquidity="
                    + liquidity + ", price=" + price + ", size=" + size + ", fee=" + fee + ", isBid=" + isBid
                    + ", settled=" + settled + "]";
        }
    }

    public static class GdaxCandle {
        /**
         * Same list-type pattern as GdaxFillMessage.LIST_TOKEN; each element goes through
         * CandleDeserializer.
         */
        public static final Type LIST_TOKEN = new TypeToken<ArrayList<GdaxCandle>>() {
            private static final long serialVersionUID = 2598273986980583376L;
        }.getType();

        public long time;
        public double low;
        public double high;
        public double open;
        public double close;
        public double volume;

        @Override
        public String toString() {
            return "CandleMessage [time=" + time + ", low=" + low + ", high=" + high + ", open=" + open + ", close="
                    + close + ", volume=" + volume + "]";
        }

        /**
         * Plain mean of the four prices, ignoring volume: low 10, high 14, open 11, close 13 gives
         * 48 / 4 = 12.
         */
        public double getAveragePrice() {
            return (low + high + open + close) / 4;
        }
    }

    public static class GdaxLedger {
        public static final Type LIST_TOKEN = new TypeToken<ArrayList<GdaxLedger>>() {
            private static final long serialVersionUID = -4426000982090072851L;
        }.getType();

        public int id;
        public Date createdAt;
        public double amount;
        public double balance;
        public String type;
        /**
         * Kept as raw JSON because its keys are not mapped to fields.
         */
        public JsonObject details;

        @Override
        public String toString() {
            return "LedgerMessage [id=" + id + ", createdAt=" + createdAt + ", amount=" + amount + ", balance="
                    + balance + ", type=" + type + ", details=" + details + "]";
        }
    }

    /**
     * Parsed by Gson's reflective mapping using the SerializedName keys. Its Double fields pass
     * through NumberDeserializer, so an empty string becomes null.
     */
    public static class GdaxCurrentOrder {
        public static final Type LIST_TOKEN = new TypeToken<ArrayList<GdaxCurrentOrder>>() {
            private static final long serialVersionUID = 1735674596443333315L;
        }.getType();

        public String id;
        public Double price;
        public Double size;

        @SerializedName("product_id")
        public String productId;
        public String side;
        public String stp;
        public String type;

        @SerializedName("time_in_force")
        public OrderDuration timeInForce;

        @SerializedName("post_only")
        public Boolean postOnly;

        @SerializedName("created_at")
        public String createdAt;
        @SerializedName("fill_fees")
        public Double fillFees;
        @SerializedName("filled_size")
        public Double filledSize;
        @SerializedName("executed_value")
        public Double executedValue;

        public String status;
        public Boolean settled;

        @SerializedName("stop_price")
        public Double stopPrice;
        public String stop;

        @Override
        public String toString() {
            return "CurrentOpenOrder [id=" + id + ", price=" + price + ", size=" + size + ", productId=" + productId
                    + ", side=" + side + ", stp=" + stp + ", type=" + type + ", timeInForce=" + timeInForce
                    + ", postOnly=" + postOnly + ", createdAt=" + createdAt + ", fillFees=" + fillFees + ", filledSize="
                    + filledSize + ", executedValue=" + executedValue + ", status=" + status + ", settled=" + settled
                    + "]";
        }
    }

    // json deserializers

    public static class NumberDeserializer implements JsonDeserializer<Number> {

        /**
         * Registered on GSON for Double only. JSON null and the empty string both give null;
         * otherwise getAsDouble parses numbers and numeric strings, e.g. "0.01" gives 0.01.
         */
        @Override

        public Number deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)

            throws JsonParseException {

            if (json.isJsonNull())
                return null;

            // An object or array value fails here, since getAsJsonPrimitive accepts only
            // primitives.
            final JsonPrimitive p = json.getAsJsonPrimitive();

            if (p.isString() && p.getAsString().isEmpty()) {
                return null;
            }

            if (typeOfT.equals(Double.class)) {
                return json.getAsDouble();
            }

            // Reached only when the target type is not Double; with the registration in
            // MessageBase, every call reaching here targets Double.
            throw new IllegalArgumentException();

        }
    }

    public static class CandleDeserializer implements JsonDeserializer<GdaxCandle> {

        @Override
        public GdaxCandle deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // Candles arrive as bare arrays ordered [time, low, high, open, close, volume], e.g.
            // [1500, 10, 14, 11, 13, 2.5]. An array shorter than six elements throws from get.
            JsonArray array = json.getAsJsonArray();
            GdaxCandle candle = new GdaxCandle();
            candle.time = array.get(0).getAsLong();
            candle.low = array.get(1).getAsDouble();
            candle.high = array.get(2).getAsDouble();
            candle.open = array.get(3).getAsDouble();
            candle.close = array.get(4).getAsDouble();
            candle.volume = array.get(5).getAsDouble();
            return candle;
        }
    }

    public static class LedgerDeserializer implements JsonDeserializer<GdaxLedger> {
        @Override
        public GdaxLedger deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject ledgerObj = json.getAsJsonObject();
            GdaxLedger ledger = new GdaxLedger();
            // Every key read below must be present: a missing one makes get return null, and the
            // chained getAs call throws NullPointerException.
            ledger.createdAt = GdaxMessage.getDate(ledgerObj.get("created_at").getAsString());
            ledger.id = ledgerObj.get("id").getAsInt();
            ledger.type = ledgerObj.get("type").getAsString();
            ledger.details = ledgerObj.get("details").getAsJsonObject();
            ledger.amount = ledgerObj.get("amount").getAsDouble();
            ledger.balance = ledgerObj.get("balance").getAsDouble();
            return ledger;
        }
    }

    public static class FillDeserializer implements JsonDeserializer<GdaxFillMessage> {
        @Override
        public GdaxFillMessage deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            JsonObject fillObj = json.getAsJsonObject();
            GdaxFillMessage fill = new GdaxFillMessage();
            // Same rule as LedgerDeserializer: every listed key must be present or the chained
            // call throws.
            fill.createdAt = GdaxMessage.getDate(fillObj.get("created_at").getAsString());
            fill.tradeId = fillObj.get("trade_id").getAsInt();
            fill.productId = fillObj.get("product_id").getAsString();
            fill.orderId = fillObj.get("order_id").getAsString();
            fill.userId = fillObj.get("user_id").getAsString();
            fill.profileId = fillObj.get("profile_id").getAsString();
            fill.liquidity = fillObj.get("liquidity").getAsString();
            fill.price = fillObj.get("price").getAsDouble();
            fill.size = fillObj.get("size").getAsDouble();
            fill.fee = fillObj.get("fee").getAsDouble();
            // Only the exact text "buy" gives a bid; any other side is stored as false.
            fill.isBid = fillObj.get("side").getAsString().equals("buy");
            fill.settled = fillObj.get("settled").getAsBoolean();
            return fill;
        }
    }

    /**
     * Raw time text from the message; it is not parsed into a Date here.
     */
    public String time;
    public Long sequence;
    /**
     * Key into instrumentsById for every message type except snapshots.
     */
    public String product_id;
    /**
     * Set by getSnapshot rather than by Gson, and used for the instrumentsByChannel lookup.
     */
    public String channel;
    public ExchangeConfig.Instrument currencyPair;
    public String type;
    public boolean valid = false;
    @SerializedName("profile_id")
    public String profileId;
    @SerializedName("user_id")
    public String userId;
    public boolean isAboutOurOrder;

    /**
     * Filled by build(); stays null on GdaxError and on any message whose build() has not run.
     */
    public GdaxUpdateType gdaxUpdateType;


    /**
     * Parses ISO 8601 (xsd:dateTime) text and logs every input at info level; text in another
     * format makes parseDateTime throw IllegalArgumentException.
     */
    private static Date getDate(String str) {
        Log.info("createdAt " + str);
        return DatatypeConverter.parseDateTime(str).getTime();
    }

    /**
     * Two-pass parse: the first pass only reads the type, and the second creates the subclass that
     * holds that type's fields.
     */
    public static GdaxMessage getMessage(long timestamp, String json, PriceCalculator.IdGenerator idGenerator) {
        GdaxUpdate update = GSON.fromJson(json, GdaxUpdate.class);
        update.setIdGenerator(idGenerator);
        // build() here derives gdaxUpdateType for the switch; a message without a "type" field
        // throws at toUpperCase.
        update.build();
        GdaxMessage msg = update;
        switch (update.gdaxUpdateType) {
            case RECEIVED:
                msg = GSON.fromJson(json, GdaxReceived.class);
                break;
            case OPEN:
                msg = GSON.fromJson(json, GdaxOpen.class);
                break;
            case DONE:
                msg = GSON.fromJson(json, GdaxDone.class);
                break;
            case CHANGE:
                msg = GSON.fromJson(json, GdaxChange.class);
                break;
            case MATCH:
                msg = GSON.fromJson(json, GdaxMatch.class);
                break;
            case ERROR:
                msg = (GdaxMessage) GSON.fromJson(json, GdaxError.class);
                break;
            case ACTIVATE:
                msg = GSON.fromJson(json, GdaxActivate.class);
                break;
            // HEARTBEAT, SUBSCRIPTIONS and any other unmatched type keep the first-pass
            // GdaxUpdate, which is built a second time below.
            case HEARTBEAT:
            default:
                break;
        }
        // The second-pass object is new, so the timestamp and generator must be set again on it.
        msg.timestamp = timestamp;
        // Must come before build(), since each build() that creates a GdaxOrder calls the
        // generator.
        msg.setIdGenerator(idGenerator);
        // Skips GdaxError, which is the one subclass here that is not Buildable.
        if (msg instanceof Buildable) {
            ((Buildable) msg).build();
        }
        return msg;
    }

    public static GdaxSnapshot getSnapshot(long timestamp, String json, String channel, PriceCalculator.IdGenerator idGenerator) {
        // channel and timestamp are set before build() because build() uses channel to find the
        // instrument.
        GdaxSnapshot snapshot = GSON.fromJson(json, GdaxSnapshot.class);
        snapshot.channel = channel;
        snapshot.timestamp = timestamp;
        snapshot.setIdGenerator(idGenerator);
        snapshot.build();
        return snapshot;
    }

    /**
     * Plain reflective parse; it does no build step and needs no id generator.
     */
    public static GdaxAccount getAccount(JsonElement json) {
        return GSON.fromJson(json, GdaxAccount.class);
    }

    /**
     * Transient, so Gson neither reads nor writes it; it is set only through setIdGenerator.
     */
    protected transient PriceCalculator.IdGenerator idGenerator;

    public void setIdGenerator(PriceCalculator.IdGenerator idGenerator) {
        this.idGenerator = idGenerator;
    }
}
