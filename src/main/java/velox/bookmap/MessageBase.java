/*
 * Base type for the parsed exchange messages. It defines the timestamp and messageType fields they
 * all carry, the small Order2, Depth and Trade2 value types, and the Buildable contract for parsed
 * objects that derive fields after parsing. It also holds the single shared GSON instance, with
 * the custom deserializers for fills, ledgers, candles and Doubles registered on it.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * Parent class for deserialized messages
 */
public class MessageBase {
    public static class Order2  {
        public double size;
        public double price;
        public boolean isBid;
        /**
         * Numeric order id; GdaxOrder fills it from the generator, using the exchange's id string.
         */
        public long id;
        public Order2(double price, double size, long id, boolean isBid) {
            this.size = size;
            this.price = price;
            this.isBid = isBid;
            this.id = id;
        }
        @Override
        public String toString() {
            return "Order [size=" + size + ", price=" + price + ", isBid=" + isBid + ", id=" + id + "]";
        }
    }

    public static class Depth {
        public double size;
        public double price;
        public boolean isBid;

        @Override
        public String toString() {
            return "Depth [size=" + size + ", price=" + price + ", isBid=" + isBid + "]";
        }
    }

    /**
     * build() derives fields after Gson has filled the raw ones; isBuilt() reports whether it
     * finished.
     */
    public interface Buildable {
        void build();
        boolean isBuilt();
    }

    public static class Trade2 {
        public double size;
        public double price;
        public boolean isBid;
        public Trade2() {
        }
        public Trade2(double price, double size, boolean isBid) {
            this.size = size;
            this.price = price;
            this.isBid = isBid;
        }
        @Override
        public String toString() {
            return "Trade [size=" + size + ", price=" + price + ", isBid=" + isBid + "]";
        }
    }

    /**
     * Shared by all parsing. Because the Double adapter applies to every Double field, an
     * empty-string number becomes null everywhere, not only in one message type.
     */
    public static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(GdaxMessage.GdaxFillMessage.class, new GdaxMessage.FillDeserializer())
            .registerTypeAdapter(GdaxMessage.GdaxLedger.class, new GdaxMessage.LedgerDeserializer())
            .registerTypeAdapter(GdaxMessage.GdaxCandle.class, new GdaxMessage.CandleDeserializer())
            .registerTypeAdapter(Double.class, new GdaxMessage.NumberDeserializer()).create();

    public long timestamp;

    public String messageType;

}
