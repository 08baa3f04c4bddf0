/*
 * Fixed catalogue of tradable pairs. Each pair carries display defaults (price pips, size
 * multiplier and their option lists) plus subscribe, unsubscribe, REST and channel-name strings
 * for each exchange that lists it. The static helpers pick out the ExchangeMessages entries whose
 * simpleExchange matches the requested exchange and join their strings. They work across all pairs
 * of a ProviderExchange, across a given collection, or for one pair, and parallel variants read
 * the same data from GdaxRawInstrument objects. Every subscribe or unsubscribe path for GDAX
 * finally goes through prepareGdaxSubscribeMessages, which folds single-product requests into one
 * combined message. ProviderExchange builds its own pair list from these constants through
 * supportedByExchange.
 */
package velox.bookmap;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

/**
 * Supported currency pairs
 */
public enum CurrencyPair {
    /**
     * Arguments are, in order: default price pips, default size multiplier, price pips options,
     * size multiplier options and the per-exchange message sets. Pairs listed only on Bitfinex are
     * built from one helper call with the symbol written without a separator.
     */
    ZEC_BTC(0.01, 1000.0, new double[]{0.005, 0.01, 0.05, 0.1, 0.5, 1}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalBitfinexMessage("ZECBTC")
            }),
    ZEC_USD(0.01, 1000.0, new double[]{0.005, 0.01, 0.05, 0.1, 0.5, 1}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalBitfinexMessage("ZECUSD")
            }),
    RRT_BTC(0.01, 1000.0, new double[]{0.005, 0.01, 0.05, 0.1, 0.5, 1}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalBitfinexMessage("RRTBTC")
            }),
    RRT_USD(0.01, 1000.0, new double[]{0.005, 0.01, 0.05, 0.1, 0.5, 1}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalBitfinexMessage("RRTUSD")
            }),
    BFX_BTC(0.01, 1000.0, new double[]{0.005, 0.01, 0.05, 0.1, 0.5, 1}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalBitfinexMessage("BFXBTC")
            }),
    BFX_USD(0.01, 1000.0, new double[]{0.005, 0.01, 0.05, 0.1, 0.5, 1}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalBitfinexMessage("BFXUSD")
            }),
    ETC_BTC(0.01, 1000.0, new double[]{0.005, 0.01, 0.05, 0.1, 0.5, 1}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalBitfinexMessage("ETCBTC")
            }),
    ETC_USD(0.5, 1000.0, new double[]{0.1, 0.5, 1}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalBitfinexMessage("ETCUSD")
            }),
    /**
     * The exchanges name this pair differently (btc_usd on OK_COIN, btc_usdt on OKEX, BTC-USD,
     * BTCUSD and XBTUSD in the helper calls), so lookups must go through the entry whose
     * simpleExchange matches rather than the constant name. In the hand-written entries the three
     * string arrays hold the addChannel requests, the matching removeChannel requests and the bare
     * channel names.
     */
    BTC_USD(5.0, 100.0, new double[]{1, 5, 10}, new double[]{1, 10, 100, 1000},
            new ExchangeMessages[]{
                    new ExchangeMessages(SimpleExchange.OK_COIN,
                            new String[]{
                                    "{'event':'addChannel','channel':'ok_sub_spot_btc_usd_depth'}",
                                    "{'event':'addChannel','channel':'ok_sub_spot_btc_usd_deals'}"},
                            new String[]{
                                    "{'event':'removeChannel','channel':'ok_sub_spot_btc_usd_depth'}",
                                    "{'event':'removeChannel','channel':'ok_sub_spot_btc_usd_deals'}"},
                            new String[]{
                                    "ok_sub_spot_btc_usd_depth",
                                    "ok_sub_spot_btc_usd_deals"}),
                    new ExchangeMessages(SimpleExchange.OKEX,
                            new String[]{
                                    "{'event':'addChannel','channel':'ok_sub_spot_btc_usdt_depth'}",
                                    "{'event':'addChannel','channel':'ok_sub_spot_btc_usdt_deals'}"},
                            new String[]{
                                    "{'event':'removeChannel','channel':'ok_sub_spot_btc_usdt_depth'}",
                                    "{'event':'removeChannel','channel':'ok_sub_spot_btc_usdt_deals'}"},
                            new String[]{
                                    "ok_sub_spot_btc_usdt_depth",
                                    "ok_sub_spot_btc_usdt_deals"}),
                    ExchangeMessages.constructTypicalGdaxMessage("BTC-USD"),
                    ExchangeMessages.constructTypicalBitfinexMessage("BTCUSD"),
                    ExchangeMessages.constructTypicalBitmexMessage("XBTUSD")
            }),
    BTC_GBP(5.0, 100.0, new double[]{1, 5, 10}, new double[]{1, 10, 100, 1000},
            new ExchangeMessages[]{ExchangeMessages.constructTypicalGdaxMessage("BTC-GBP")}),
    BTC_EUR(5.0, 100.0, new double[]{1, 5, 10}, new double[]{1, 10, 100, 1000},
            new ExchangeMessages[]{ExchangeMessages.constructTypicalGdaxMessage("BTC-EUR")}),
    LTC_USD(0.5, 1000.0, new double[]{0.1, 0.5, 1, 5}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    new ExchangeMessages(SimpleExchange.OK_COIN,
                            new String[]{
                                    "{'event':'addChannel','channel':'ok_sub_spot_ltc_usd_depth'}",
                                    "{'event':'addChannel','channel':'ok_sub_spot_ltc_usd_deals'}"},
                            new String[]{
                                    "{'event':'removeChannel','channel':'ok_sub_spot_ltc_usd_depth'}",
                                    "{'event':'removeChannel','channel':'ok_sub_spot_ltc_usd_deals'}"},
                            new String[]{
                                    "ok_sub_spot_ltc_usd_depth",
                                    "ok_sub_spot_ltc_usd_deals"}),
                    ExchangeMessages.constructTypicalGdaxMessage("LTC-USD"),
                    ExchangeMessages.constructTypicalBitfinexMessage("LTCUSD")
            }),
    LTC_EUR(0.5, 1000.0, new double[]{0.1, 0.5, 1, 5}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{ExchangeMessages.constructTypicalGdaxMessage("LTC-EUR")}),
    /**
     * Pairs quoted in BTC use a pip of 0.0001 and a default size multiplier of 10000, far from the
     * 5.0 and 100.0 used for BTC against fiat.
     */
    LTC_BTC(0.0001, 10000.0, new double[]{0.00005, 0.0001, 0.0005}, new double[]{1000, 10000, 100000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalGdaxMessage("LTC-BTC"),
                    ExchangeMessages.constructTypicalBitfinexMessage("LTCBTC")}),
    ETH_BTC(0.0001, 10000.0, new double[]{0.00005, 0.0001, 0.0005}, new double[]{1000, 10000, 100000},
            new ExchangeMessages[]{
                    ExchangeMessages.constructTypicalGdaxMessage("ETH-BTC"),
                    ExchangeMessages.constructTypicalBitfinexMessage("ETHBTC")}),
    ETH_USD(0.5, 1000.0, new double[]{0.1, 0.5, 1, 5}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{
                    new ExchangeMessages(SimpleExchange.OK_COIN,
                            new String[]{
                                    "{'event':'addChannel','channel':'ok_sub_spot_eth_usd_depth'}",
                                    "{'event':'addChannel','channel':'ok_sub_spot_eth_usd_deals'}"},
                            new String[]{
                                    "{'event':'removeChannel','channel':'ok_sub_spot_eth_usd_depth'}",
                                    "{'event':'removeChannel','channel':'ok_sub_spot_eth_usd_deals'}"},
                            new String[]{
                                    "ok_sub_spot_eth_usd_depth",
                                    "ok_sub_spot_eth_usd_deals"}),
                    ExchangeMessages.constructTypicalGdaxMessage("ETH-USD"),
                    ExchangeMessages.constructTypicalBitfinexMessage("ETHUSD")
            }),
    ETH_EUR(0.5, 1000.0, new double[]{0.1, 0.5, 1, 5}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{ExchangeMessages.constructTypicalGdaxMessage("ETH-EUR")}),
    BCH_BTC(0.00001, 10000.0, new double[]{0.000001, 0.000005, 0.00001, 0.00005, 0.0001, 0.0005}, new double[]{1000, 10000, 100000},
            new ExchangeMessages[]{ExchangeMessages.constructTypicalGdaxMessage("BCH-BTC")}),
    BCH_USD(0.01, 10000.0, new double[]{0.01, 0.05, 0.1, 0.5, 1, 5, 10}, new double[]{1, 100, 1000, 10000},
            new ExchangeMessages[]{ExchangeMessages.constructTypicalGdaxMessage("BCH-USD")}),
    BCH_EUR(0.05, 10000.0, new double[]{0.01, 0.05, 0.1, 0.5, 1, 5, 10}, new double[]{100, 1000, 10000},
            new ExchangeMessages[]{ExchangeMessages.constructTypicalGdaxMessage("BCH-EUR")}),
    ;

    /**
     * For every constant declared here the default price pips appears in pricePipsOptions, and the
     * default size multiplier appears in sizeMultiplierOptions. InstrumentReference returns these
     * values for pair-backed instruments.
     */
    public final double defaultPricePips;
    public final double defaultSizeMultiplier;

    /**
     * The arrays are stored as passed and exposed directly, so every holder of the constant sees
     * the same array instances.
     */
    public final double[] pricePipsOptions;
    public final double[] sizeMultiplierOptions;

    /**
     * One entry per exchange that lists the pair; supportedByExchange and every message helper
     * select entries by their simpleExchange.
     */
    public final ExchangeMessages[] messagesForExchange;

    private CurrencyPair(double defaultPricePips, double defaultSizeMultiplier, double[] pricePipsOptions, double[] sizeMultiplierOptions,
            ExchangeMessages[] messagesForExchange) {
        this.defaultPricePips = defaultPricePips;
        this.defaultSizeMultiplier = defaultSizeMultiplier;

        this.pricePipsOptions = pricePipsOptions;
        this.sizeMultiplierOptions = sizeMultiplierOptions;

        this.messagesForExchange = messagesForExchange;
    }

    /**
     * Collects subscribe strings for each pair the exchange supports, in enum declaration order
     * and then array order within each pair. POLONIEX, whose currencyPairs is null, makes this
     * loop throw NullPointerException.
     */
    public static List<String> getMessagesForSubscribe(ProviderExchange providerExchange) {
        List<String> result = new ArrayList<>();

        for (CurrencyPair currencyPair : providerExchange.currencyPairs) {
            for (ExchangeMessages messages : currencyPair.messagesForExchange) {
                if (messages.simpleExchange.equals(providerExchange.simpleExchange)) {
                    for (String message : messages.messagesForSubscribe) {
                        result.add(message);
                    }
                }
            }
        }
        
        // For GDAX the per-pair requests are merged in place, so the list returned holds one
        // combined subscribe message rather than one per pair.
        if (providerExchange == ProviderExchange.GDAX) {
            CurrencyPair.prepareGdaxSubscribeMessages(result);
        }
        
        return result;
    }

    /**
     * Rewrites the list in place. Each message whose "type" is "subscribe" or "unsubscribe" is
     * removed, keeping only the first element of its product_ids. The list is then rebuilt as one
     * merged subscribe (if any products), one merged unsubscribe with channels ["full"] (if any),
     * and the remaining messages. Every message must parse to a JSON object with a string "type",
     * or this throws. Example: subscribes for BTC-USD and ETH-USD become
     * {"type":"subscribe","product_ids":["BTC-USD","ETH-USD"]}.
     */
    public static void prepareGdaxSubscribeMessages(List<String> messages) {
        JsonArray subscribeProducts = new JsonArray();
        JsonArray unsubscribeProducts = new JsonArray();
        JsonArray full = new JsonArray();
        full.add("full");

        // Matches are removed after the loop, because removing from the list while iterating it
        // with for-each would throw ConcurrentModificationException.
        List<String> toRemove = new ArrayList<>();
        for (String message : messages) {
            JsonObject o = BookMessage.GSON.fromJson(message, JsonObject.class);
            if (o.get("type").getAsString().equals("subscribe")) {
                toRemove.add(message);
                subscribeProducts.add(o.get("product_ids").getAsJsonArray().get(0));
            }
            if (o.get("type").getAsString().equals("unsubscribe")) {
                toRemove.add(message);
                unsubscribeProducts.add(o.get("product_ids").getAsJsonArray().get(0));
            }
        }

        // removeAll drops every equal string at once, but each copy has already added its product
        // id above, so repeated identical requests give repeated ids in the merged array.
        messages.removeAll(toRemove);

        JsonObject objSubscribe = new JsonObject();
        // Gson reads the bare word leniently as a JSON string primitive, so the output carries
        // "type":"subscribe".
        objSubscribe.add("type", BookMessage.GSON.fromJson("subscribe", JsonElement.class));
        objSubscribe.add("product_ids", subscribeProducts);

        JsonObject objUnsubscribe = new JsonObject();
        objUnsubscribe.add("type", BookMessage.GSON.fromJson("unsubscribe", JsonElement.class));
        objUnsubscribe.add("product_ids", unsubscribeProducts);
        objUnsubscribe.add("channels", full);

        // The remaining messages are deduplicated through a HashSet, so after the merged messages
        // they come in hash iteration order, not input order.
        HashSet<? extends String> messagesWithoutDuplicate = new HashSet<String>();
        ((HashSet<String>) messagesWithoutDuplicate).addAll(messages);

        // Final order is merged subscribe, merged unsubscribe, then the rest. An empty product
        // array yields no message, so input without subscribe or unsubscribe entries only loses
        // duplicates and its order.
        messages.clear();
        if (subscribeProducts.size() > 0) {
            messages.add(BookMessage.GSON.toJson(objSubscribe));
        }
        if (unsubscribeProducts.size() > 0) {
            messages.add(BookMessage.GSON.toJson(objUnsubscribe));
        }
        messages.addAll((HashSet<String>) messagesWithoutDuplicate);
    }

    /**
     * REST strings for all pairs of the exchange, never passed through the GDAX merge; the result
     * equals getMessagesForSnapshot for the same exchange.
     */
    public static List<String> getRestMessages(ProviderExchange providerExchange) {
        List<String> result = new ArrayList<>();

        for (CurrencyPair currencyPair : providerExchange.currencyPairs) {
            for (ExchangeMessages messages : currencyPair.messagesForExchange) {
                if (messages.simpleExchange.equals(providerExchange.simpleExchange)) {
                    for (String message : messages.restMessages) {
                        result.add(message);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Same as the exchange-wide variant but over a caller-chosen collection. Pairs with no entry
     * for the exchange add nothing, and a pair given twice adds its strings twice.
     */
    public static List<String> getMessagesForSubscribe(Collection<CurrencyPair> currencyPairs, ProviderExchange providerExchange) {
        List<String> result = new ArrayList<>();

        for (CurrencyPair currencyPair : currencyPairs) {
            for (ExchangeMessages messages : currencyPair.messagesForExchange) {
                if (messages.simpleExchange.equals(providerExchange.simpleExchange)) {
                    for (String message : messages.messagesForSubscribe) {
                        result.add(message);
                    }
                }
            }
        }
        
        if (providerExchange == ProviderExchange.GDAX) {
            CurrencyPair.prepareGdaxSubscribeMessages(result);
        }
        
        return result;
    }

    /**
     * Reads subscribe strings from raw GDAX instruments instead of enum constants. It always
     * merges, because providerExchange is fixed to GDAX and the check below is always true.
     */
    public static List<String> getMessagesForGdaxSubscribe(Collection<GdaxRawInstrumentsHolder.GdaxRawInstrument> instruments) {
        ProviderExchange providerExchange = ProviderExchange.GDAX;
        List<String> result = new ArrayList<>();

        for (GdaxRawInstrumentsHolder.GdaxRawInstrument i : instruments) {
            for (String message : i.messagesForExchange.messagesForSubscribe) {
                result.add(message);
            }
        }
        
        if (providerExchange == ProviderExchange.GDAX) {
            CurrencyPair.prepareGdaxSubscribeMessages(result);
        }
        
        return result;
    }

    /**
     * Subscribe strings of one pair; for GDAX even a single request is rewritten into the merged
     * format.
     */
    public static List<String> getMessageForSubscribe(CurrencyPair currencyPair, ProviderExchange providerExchange) {
        List<String> result = new ArrayList<>();

        for (ExchangeMessages messages : currencyPair.messagesForExchange) {
            if (messages.simpleExchange.equals(providerExchange.simpleExchange)) {
                for (String message : messages.messagesForSubscribe) {
                    result.add(message);
                }
            }
        }
        
        if (providerExchange == ProviderExchange.GDAX) {
            CurrencyPair.prepareGdaxSubscribeMessages(result);
        }

        return result;
    }

    /**
     * Joins per-pair snapshot strings in the order of the exchange's currencyPairs.
     */
    public static List<String> getMessagesForSnapshot(ProviderExchange providerExchange) {
        List<String> result = new ArrayList<>();

        for (CurrencyPair currencyPair : providerExchange.currencyPairs) {
            result.addAll(getMessagesForSnapshot(currencyPair, providerExchange));
        }

        return result;
    }

    public static List<String> getMessagesForSnapshot(CurrencyPair currencyPair, ProviderExchange providerExchange) {
        List<String> result = new ArrayList<>();

        for (ExchangeMessages messages : currencyPair.messagesForExchange) {
            if (messages.simpleExchange.equals(providerExchange.simpleExchange)) {
                for (String message : messages.restMessages) {
                    result.add(message);
                }
            }
        }

        return result;
    }

    /**
     * REST strings of one raw GDAX instrument, copied into a new list without merging.
     */
    public static List<String> getMessagesForGdaxSnapshot(GdaxRawInstrumentsHolder.GdaxRawInstrument instrument) {
        List<String> result = new ArrayList<>();
        for (String message : instrument.messagesForExchange.restMessages) {
            result.add(message);
        }

        return result;
    }

    /**
     * Case-insensitive lookup by constant name: "btc_usd" gives BTC_USD. "BTC-USD" or null gives
     * null, because the thrown exception is caught here.
     */
    public static CurrencyPair getBySymbol(String s) {
        try {
            return valueOf(s.toUpperCase());
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /**
     * Unsubscribe counterpart of getMessageForSubscribe; for GDAX the merge turns the entries into
     * one unsubscribe message with channels ["full"].
     */
    public static Collection<String> getMessageForUnsubscribe(CurrencyPair currencyPair, ProviderExchange providerExchange) {
        List<String> result = new ArrayList<>();

        for (ExchangeMessages messages : currencyPair.messagesForExchange) {
            if (messages.simpleExchange.equals(providerExchange.simpleExchange)) {
                for (String message : messages.messagesForUnsubscribe) {
                    result.add(message);
                }
            }
        }
        
        if (providerExchange == ProviderExchange.GDAX) {
            CurrencyPair.prepareGdaxSubscribeMessages(result);
        }

        return result;
    }

    /**
     * True when any ExchangeMessages entry names the given exchange, compared by reference.
     */
    public final boolean supportedByExchange(SimpleExchange exchange) {
        return Arrays.asList(messagesForExchange).stream().filter(t -> {
            if (t.simpleExchange == exchange) {
                return true;
            }
            return false;
        }).findAny().isPresent();
    }

    /**
     * Unsubscribe strings of one raw GDAX instrument, always merged because providerExchange is
     * fixed to GDAX.
     */
    public static List<String> getMessagesForGdaxUnsubscribe(GdaxRawInstrumentsHolder.GdaxRawInstrument instrument) {
        ProviderExchange providerExchange = ProviderExchange.GDAX;
        List<String> result = new ArrayList<>();

        for (String message : instrument.messagesForExchange.messagesForUnsubscribe) {
            result.add(message);
        }
        
        if (providerExchange == ProviderExchange.GDAX) {
            CurrencyPair.prepareGdaxSubscribeMessages(result);
        }
        
        return result;
    }

    /**
     * BTC_USD gives "BTC-USD", the same form passed to constructTypicalGdaxMessage.
     */
    public final String toGdaxProductId() {
        return this.toString().replace("_", "-");
    }

    /**
     * The alias is the constant name, the same value InstrumentReference.getSymbol returns for
     * pair-backed instruments.
     */
    public final String toAlias() {
        return this.toString();
    }

}
