/*
 * Bundles what a feed connection needs for one instrument on one exchange: JSON payloads to send
 * on subscribe and unsubscribe, raw channel names, and REST request URLs. The static factories
 * build these for GDAX, Bitfinex and BitMEX by splicing the instrument into fixed templates, and
 * the arrays are exposed as public final fields.
 */
package velox.bookmap;

public final class ExchangeMessages {

    public final SimpleExchange simpleExchange;
    public final String[] messagesForSubscribe;
    public final String[] messagesForUnsubscribe;
    public final String[] channelRawNames;
    public final String[] restMessages;

    public ExchangeMessages(SimpleExchange simpleExchange, String[] messagesForSubscribe,
            String[] messagesForUnsubscribe, String[] channelRawNames) {
        // Leaves restMessages null rather than empty, so readers of that field must check for
        // null; each factory below passes an array instead.
        this(simpleExchange, messagesForSubscribe, messagesForUnsubscribe, channelRawNames, null);
    }

    public ExchangeMessages(SimpleExchange simpleExchange, String[] messagesForSubscribe,
            String[] messagesForUnsubscribe, String[] channelRawNames, String[] restMessages) {
        this.simpleExchange = simpleExchange;
        this.messagesForSubscribe = messagesForSubscribe;
        this.messagesForUnsubscribe = messagesForUnsubscribe;
        this.channelRawNames = channelRawNames;
        this.restMessages = restMessages;
    }

    /**
     * For instrument BTC-USD the URL is gdaxBookUrl + /products/BTC-USD/book?level=3, used both as
     * a channel name beside the instrument and as the only REST message; a heartbeat-on payload
     * follows the subscribe.
     */
    public static ExchangeMessages constructTypicalGdaxMessage(String instrument) {
        return new ExchangeMessages(SimpleExchange.GDAX,
            new String[] {
                "{\"type\":\"subscribe\",\"product_ids\":[\"" + instrument + "\"]}",
                "{\"type\":\"heartbeat\",\"on\":true}" },
            new String[]{
                "{\"type\":\"unsubscribe\",\"product_ids\":[\"" + instrument + "\"]}" },
            new String[] {
                AppConfig.gdaxBookUrl + "/products/" + instrument + "/book?level=3",
                instrument },
            new String[]{
                AppConfig.gdaxBookUrl + "/products/" + instrument + "/book?level=3"});
    }

    /**
     * Subscribes to the raw-precision book and the trades channels; there is no unsubscribe
     * payload or REST request.
     */
    public static ExchangeMessages constructTypicalBitfinexMessage(String instrument) {
        return new ExchangeMessages(SimpleExchange.BITFINEX,
            new String[] {
                "{\"event\":\"subscribe\",\"channel\":\"book\",\"pair\":\"" + instrument + "\",\"prec\":\"R0\"}",
                "{\"event\":\"subscribe\",\"channel\":\"trades\",\"pair\":\"" + instrument + "\"}" },
            new String[] {
            },
            new String[] {
                instrument},
            new String[] {});
    }

    /**
     * The channel names repeat the orderBookL2 and trade topics from the subscribe arguments.
     */
    public static ExchangeMessages constructTypicalBitmexMessage(String instrument) {
        return new ExchangeMessages(SimpleExchange.BITMEX,
            new String[] {
                "{\"op\": \"subscribe\", \"args\": [\"orderBookL2:" + instrument + "\"]}",
                "{\"op\": \"subscribe\", \"args\": [\"trade:"       + instrument + "\"]}"},
            new String[] {
            },
            new String[] {
                instrument,
                // no snapshot is needed
                "orderBookL2:"    + instrument,
                "trade:"          + instrument},
            new String[] {}
        );
    }
}
