/*
 * Holds static configuration for streaming order-book data from several crypto exchanges, plus
 * helpers that turn that configuration into lists of raw subscribe, unsubscribe and REST messages.
 * Each CurrencyPair constant carries default and selectable price-pip and size-multiplier values
 * and one ExchangeMessages entry per exchange that lists it, and each Exchange constant derives
 * its supported pairs from those entries when the enum loads. The static CurrencyPair helpers
 * gather the matching messages for an exchange and, for GDAX only, fold them through
 * prepareGdaxSubscribeMessages into combined requests. Instrument wraps either a CurrencyPair or a
 * GDAX raw instrument so callers can read symbol, pips and multipliers without caring which one
 * backs it.
 */
package velox.bookmap;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import velox.api.layer1.data.ProviderType;
import velox.api.layer1.providers.cryptoexchange.GdaxRawInstrumentsHolder;

public class ExchangeConfig {

	/**
	 * Reduced set of exchanges that ExchangeMessages entries are keyed by; POLONIEX has no
	 * counterpart here.
	 */
	public static enum SimpleExchange {
		GDAX, BITFINEX, BITMEX, OKEX;

		/**
		 * Maps a provider type to the matching constant by name; any other provider type yields
		 * null, so callers must handle a null result.
		 */
		public static SimpleExchange fromProviderType(ProviderType providerType) {
			switch (providerType) {
			case BITFINEX:
				return BITFINEX;
			case BITMEX:
				return BITMEX;
			case GDAX:
				return GDAX;
			case OKEX:
				return OKEX;
			default:
				return null;
			}
		}
	}

	/**
	 * Each constant pairs a provider type with its SimpleExchange; POLONIEX has neither, so its
	 * currencyPairs array is null and the message helpers that iterate currencyPairs cannot be
	 * given POLONIEX.
	 */
	public static enum Exchange {
		BITMEX(ProviderType.BITMEX, SimpleExchange.BITMEX),
		BITFINEX(ProviderType.BITFINEX, SimpleExchange.BITFINEX),
		POLONIEX(null, null),
		GDAX(ProviderType.GDAX, SimpleExchange.GDAX),
		OKEX(ProviderType.OKEX, SimpleExchange.OKEX);

		public final ProviderType providerType;
		public final CurrencyPair[] currencyPairs;
		public final SimpleExchange simpleExchange;

		/**
		 * Mutable flag on a shared enum constant, so any value set here is visible to every user
		 * of that constant in the process.
		 */
		public boolean wasWritten;
		
		/**
		 * Enum constructors cannot take the pair list directly, so it is computed here by scanning
		 * every CurrencyPair in declaration order and keeping those with an entry for this
		 * exchange. For example BITMEX and OKEX each end up with only BTC_USD, while GDAX gets the
		 * twelve pairs that use constructTypicalGdaxMessage.
		 */
		private Exchange(ProviderType providerType, SimpleExchange simpleExchange) {
			this.providerType = providerType;
			this.simpleExchange = simpleExchange;

			if (simpleExchange == null) {
				this.currencyPairs = null;
			} else {
				this.currencyPairs = Arrays.stream(CurrencyPair.values())
						.filter(e -> e.supportedByExchange(simpleExchange))
						.toArray(CurrencyPair[]::new);

			}
		}

		public static final Gson GSON = new Gson();

		/**
		 * Despite the name, the argument is matched against the constant names exactly and
		 * case-sensitively, not parsed as JSON; "GDAX" returns GDAX, while "gdax" or any unknown
		 * name throws.
		 */
		public static Exchange getExchangeFromJson(String json) {
			for (Exchange ex : values())
				if (json.equals(ex.name()))
					return ex;

			throw new RuntimeException("exchange not suppported");
		}

		/**
		 * Searches the raw channel names of this exchange's entries across its pairs and returns
		 * the first pair that lists the alias, or null when none does. On BITMEX, "trade:XBTUSD"
		 * returns BTC_USD; on GDAX, "LTC-USD" returns LTC_USD because the product id is one of the
		 * raw names.
		 */
		public CurrencyPair getCurrencyPairByRawAlias(String alias) {
			for (CurrencyPair currencyPAir : currencyPairs) {
				for (ExchangeMessages messages : currencyPAir.messagesForExchange) {
					if (messages.simpleExchange.equals(this.simpleExchange)) {
						for (String rawAlias : messages.channelRawNames) {
							if (rawAlias.equals(alias)) {
								return currencyPAir;
							}
						}
					}
				}
			}

			return null;
		}

	}

	/**
	 * Constructor arguments, in order, are the default price pips, the default size multiplier,
	 * the pip choices, the multiplier choices and the per-exchange message entries; a pair is
	 * supported only by the exchanges listed in its last argument.
	 */
	public static enum CurrencyPair {
		ZEC_BTC(0.01, 1000, new double[] { 0.005, 0.01, 0.05, 0.1, 0.5, 1 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalBitfinexMessage("ZECBTC") }),
		ZEC_USD(0.01, 1000, new double[] { 0.005, 0.01, 0.05, 0.1, 0.5, 1 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalBitfinexMessage("ZECUSD") }),
		RRT_BTC(0.01, 1000, new double[] { 0.005, 0.01, 0.05, 0.1, 0.5, 1 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalBitfinexMessage("RRTBTC") }),
		RRT_USD(0.01, 1000, new double[] { 0.005, 0.01, 0.05, 0.1, 0.5, 1 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalBitfinexMessage("RRTUSD") }),
		BFX_BTC(0.01, 1000, new double[] { 0.005, 0.01, 0.05, 0.1, 0.5, 1 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalBitfinexMessage("BFXBTC") }),
		BFX_USD(0.01, 1000, new double[] { 0.005, 0.01, 0.05, 0.1, 0.5, 1 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalBitfinexMessage("BFXUSD") }),
		ETC_BTC(0.01, 1000, new double[] { 0.005, 0.01, 0.05, 0.1, 0.5, 1 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalBitfinexMessage("ETCBTC") }),
		ETC_USD(0.5, 1000, new double[] { 0.1, 0.5, 1 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalBitfinexMessage("ETCUSD") }),
		/**
		 * BTC_USD is the only pair with entries for all four exchanges; its OKEX entry is written
		 * by hand, uses the four-argument constructor and so has null REST messages, and its
		 * BitMEX entry uses the symbol XBTUSD.
		 */
		BTC_USD(5, 100, new double[] { 1, 5, 10 }, new double[] { 1, 10, 100, 1000 }, new ExchangeMessages[] {
				new ExchangeMessages(SimpleExchange.OKEX,
						new String[] { "{'event':'addChannel','channel':'ok_sub_spot_btc_usdt_depth'}",
								"{'event':'addChannel','channel':'ok_sub_spot_btc_usdt_deals'}" },
						new String[] { "{'event':'removeChannel','channel':'ok_sub_spot_btc_usdt_depth'}",
								"{'event':'removeChannel','channel':'ok_sub_spot_btc_usdt_deals'}" },
						new String[] { "ok_sub_spot_btc_usdt_depth", "ok_sub_spot_btc_usdt_deals" }),
				ExchangeMessages.constructTypicalGdaxMessage("BTC-USD"),
				ExchangeMessages.constructTypicalBitfinexMessage("BTCUSD"),
				ExchangeMessages.constructTypicalBitmexMessage("XBTUSD") }),
		BTC_GBP(5, 100, new double[] { 1, 5, 10 }, new double[] { 1, 10, 100, 1000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("BTC-GBP") }),
		BTC_EUR(5, 100, new double[] { 1, 5, 10 }, new double[] { 1, 10, 100, 1000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("BTC-EUR") }),
		LTC_USD(0.5, 1000, new double[] { 0.1, 0.5, 1, 5 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("LTC-USD"),
						ExchangeMessages.constructTypicalBitfinexMessage("LTCUSD") }),
		LTC_EUR(0.5, 1000, new double[] { 0.1, 0.5, 1, 5 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("LTC-EUR") }),
		LTC_BTC(0.0001, 10000, new double[] { 0.00005, 0.0001, 0.0005 }, new double[] { 1000, 10000, 100000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("LTC-BTC"),
						ExchangeMessages.constructTypicalBitfinexMessage("LTCBTC") }),
		ETH_BTC(0.0001, 10000, new double[] { 0.00005, 0.0001, 0.0005 }, new double[] { 1000, 10000, 100000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("ETH-BTC"),
						ExchangeMessages.constructTypicalBitfinexMessage("ETHBTC") }),
		ETH_USD(0.5, 1000, new double[] { 0.1, 0.5, 1, 5 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("ETH-USD"),
						ExchangeMessages.constructTypicalBitfinexMessage("ETHUSD") }),
		ETH_EUR(0.5, 1000, new double[] { 0.1, 0.5, 1, 5 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("ETH-EUR") }),
		BCH_BTC(0.00001, 10000, new double[] { 0.000001, 0.000005, 0.00001, 0.00005, 0.0001, 0.0005 },
				new double[] { 1000, 10000, 100000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("BCH-BTC") }),
		BCH_USD(0.01, 10000, new double[] { 0.01, 0.05, 0.1, 0.5, 1, 5, 10 }, new double[] { 1, 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("BCH-USD") }),
		BCH_EUR(0.05, 10000, new double[] { 0.01, 0.05, 0.1, 0.5, 1, 5, 10 }, new double[] { 100, 1000, 10000 },
				new ExchangeMessages[] { ExchangeMessages.constructTypicalGdaxMessage("BCH-EUR") });

		public final double defaultPricePips;
		public final double defaultSizeMultiplier;

		public final double[] pricePipsOptions;
		public final double[] sizeMultiplierOptions;

		public final ExchangeMessages[] messagesForExchange;

		CurrencyPair(double defaultPricePips, double defaultSizeMultiplier, double[] pricePipsOptions,
				double[] sizeMultiplierOptions, ExchangeMessages[] messagesForExchange) {
			this.defaultPricePips = defaultPricePips;
			this.defaultSizeMultiplier = defaultSizeMultiplier;

			this.pricePipsOptions = pricePipsOptions;
			this.sizeMultiplierOptions = sizeMultiplierOptions;

			this.messagesForExchange = messagesForExchange;
		}

		/**
		 * True when at least one message entry is tagged with the given exchange; the comparison
		 * is by identity, which is sufficient for enum constants.
		 */
		public boolean supportedByExchange(SimpleExchange exchange) {
			return Arrays.stream(messagesForExchange).filter(e -> e.simpleExchange == exchange).findAny().isPresent();
		}

		/**
		 * Relies on the constant name, so BTC_USD becomes "BTC-USD"; a new constant whose name
		 * does not mirror its GDAX product id would produce the wrong id.
		 */
		public String toGdaxProductId() {
			return this.toString().replace("_", "-");
		}

		public String toAlias() {
			return this.toString();
		}

		/**
		 * Collects, in pair order, every subscribe message of the given exchange's entries, so a
		 * Bitfinex pair contributes two messages (book and trades); for GDAX the list is then
		 * merged in place. The exchange must have a non-null currencyPairs array.
		 */
		public static List<String> getMessagesForSubscribe(Exchange exchange) {
			List<String> result = new ArrayList<>();

			for (CurrencyPair currencyPair : exchange.currencyPairs) {
				for (ExchangeMessages exchangeMessage : currencyPair.messagesForExchange) {
					if (exchangeMessage.simpleExchange.equals(exchange.simpleExchange)) {
						for (String message : exchangeMessage.messagesForSubscribe) {
							result.add(message);
						}
					}
				}
			}

			if (exchange == Exchange.GDAX) {
				prepareGdaxSubscribeMessages(result);
			}

			return result;
		}

		/**
		 * Merges all GDAX subscribe messages into one subscribe message and all
		 * GDAX unsubscribe messages into one unsubscribe message
		 */
		public static void prepareGdaxSubscribeMessages(List<String> messagesForSubscribe) {
			JsonArray mergedSubscribeProductIds = new JsonArray();
			JsonArray mergedUnsubscribeProductIds = new JsonArray();

			// The same channel array instance is attached to both merged messages; both request
			// the "full" channel.
			JsonArray depthType = new JsonArray();
			depthType.add("full");

			List<String> toRemove = new ArrayList<>();

			for (String message : messagesForSubscribe) {
				JsonObject jsonObject = MessageBase.GSON.fromJson(message, JsonObject.class);

				if (jsonObject.get("type").getAsString().equals("subscribe")) {
					toRemove.add(message);
					mergedSubscribeProductIds.add(jsonObject.get("product_ids").getAsJsonArray().get(0));
				}

				if (jsonObject.get("type").getAsString().equals("unsubscribe")) {
					toRemove.add(message);
					mergedUnsubscribeProductIds.add(jsonObject.get("product_ids").getAsJsonArray().get(0));
				}
			}

			// removeAll drops every occurrence equal to a merged message, so duplicate inputs do
			// not survive separately.
			messagesForSubscribe.removeAll(toRemove);

			String subscribeType = "subscribe";
			JsonObject mergedSubscribe = new JsonObject();
			// Parsing the bare word through Gson yields a JSON string primitive for the "type"
			// value.
			mergedSubscribe.add("type", MessageBase.GSON.fromJson(subscribeType, JsonElement.class));
			mergedSubscribe.add("product_ids", mergedSubscribeProductIds);
			mergedSubscribe.add("channels", depthType);

			String unsubscribeType = "unsubscribe";
			JsonObject mergedUnsubscribe = new JsonObject();
			mergedUnsubscribe.add("type", MessageBase.GSON.fromJson(unsubscribeType, JsonElement.class));
			mergedUnsubscribe.add("product_ids", mergedUnsubscribeProductIds);
			mergedUnsubscribe.add("channels", depthType);

			// Any leftover messages of other types pass through a HashSet, which removes
			// duplicates but does not keep their original order.
			Set<String> uniqueMessages = new HashSet<>();
			uniqueMessages.addAll(messagesForSubscribe);

			messagesForSubscribe.clear();

			// Each merged message is added only when it collected at least one product id, so an
			// input with only subscribes produces no empty unsubscribe; the merged messages always
			// come before any leftovers.
			if (mergedSubscribeProductIds.size() > 0) {
				messagesForSubscribe.add(MessageBase.GSON.toJson(mergedSubscribe));
			}

			if (mergedUnsubscribeProductIds.size() > 0) {
				messagesForSubscribe.add(MessageBase.GSON.toJson(mergedUnsubscribe));
			}

			messagesForSubscribe.addAll(uniqueMessages);
		}

		/**
		 * Gathers the REST messages of the given exchange's entries; only the GDAX helper fills
		 * these, the Bitfinex and BitMEX helpers give empty arrays, and the hand-written OKEX
		 * entry leaves them null.
		 */
		public static List<String> getRestMessages(Exchange exchange) {
			List<String> result = new ArrayList<>();

			for (CurrencyPair currencyPair : exchange.currencyPairs) {
				for (ExchangeMessages exchangeMessage : currencyPair.messagesForExchange) {
					if (exchangeMessage.simpleExchange.equals(exchange.simpleExchange)) {
						for (String message : exchangeMessage.restMessages) {
							result.add(message);
						}
					}
				}
			}

			return result;
		}

		/**
		 * Same collection as the single-exchange overload, but limited to the given pairs instead
		 * of every pair the exchange supports.
		 */
		public static List<String> getMessagesForSubscribe(Collection<CurrencyPair> currencyPairsForSubscribe,
				Exchange exchange) {
			List<String> result = new ArrayList<>();

			for (CurrencyPair currencyPair : currencyPairsForSubscribe) {
				for (ExchangeMessages exchangeMessage : currencyPair.messagesForExchange) {
					if (exchangeMessage.simpleExchange.equals(exchange.simpleExchange)) {
						for (String message : exchangeMessage.messagesForSubscribe) {
							result.add(message);
						}
					}
				}
			}

			if (exchange == Exchange.GDAX) {
				prepareGdaxSubscribeMessages(result);
			}

			return result;
		}

		/**
		 * Reads messages from the raw GDAX instruments instead of CurrencyPair constants; since
		 * the exchange is fixed to GDAX the merge step always runs.
		 */
		public static List<String> getMessagesForGdaxSubscribe(
				Collection<GdaxRawInstrumentsHolder.GdaxRawInstrument> currencyPairsForSubscribe) {
			Exchange exchange = Exchange.GDAX;
			List<String> result = new ArrayList<>();

			for (GdaxRawInstrumentsHolder.GdaxRawInstrument instrument : currencyPairsForSubscribe) {
				for (String message : instrument.messagesForExchange.messagesForSubscribe) {
					result.add(message);
				}
			}

			if (exchange == Exchange.GDAX) {
				prepareGdaxSubscribeMessages(result);
			}

			return result;
		}

		/**
		 * Subscribe messages for a single pair; on GDAX the one subscribe message is still
		 * rewritten through the merge so it gains the "full" channel list.
		 */
		public static List<String> getMessageForSubscribe(CurrencyPair currencyPair, Exchange exchange) {
			List<String> result = new ArrayList<>();

			for (ExchangeMessages exchangeMessage : currencyPair.messagesForExchange) {
				if (exchangeMessage.simpleExchange.equals(exchange.simpleExchange)) {
					for (String message : exchangeMessage.messagesForSubscribe) {
						result.add(message);
					}
				}
			}

			if (exchange == Exchange.GDAX) {
				prepareGdaxSubscribeMessages(result);
			}

			return result;
		}

		/**
		 * Concatenates the per-pair snapshot requests in pair order by delegating to the
		 * two-argument overload.
		 */
		public static List<String> getMessagesForSnapshot(Exchange exchange) {
			List<String> result = new ArrayList<>();

			for (CurrencyPair currencyPair : exchange.currencyPairs) {
				result.addAll(getMessagesForSnapshot(currencyPair, exchange));
			}

			return result;
		}

		/**
		 * Returns the REST snapshot requests for one pair on one exchange; for a GDAX pair this is
		 * the single level-3 book URL built by constructTypicalGdaxMessage.
		 */
		public static List<String> getMessagesForSnapshot(CurrencyPair currencyPair, Exchange exchange) {
			List<String> result = new ArrayList<>();

			for (ExchangeMessages exchangeMessage : currencyPair.messagesForExchange) {
				if (exchangeMessage.simpleExchange.equals(exchange.simpleExchange)) {
					for (String message : exchangeMessage.restMessages) {
						result.add(message);
					}

				}
			}

			return result;
		}

		/**
		 * Copies the REST requests of a raw GDAX instrument into a new list, with no merging.
		 */
		public static List<String> getMessagesForGdaxSnapshot(GdaxRawInstrumentsHolder.GdaxRawInstrument instrument) {
			List<String> result = new ArrayList<>();

			for (String message : instrument.messagesForExchange.restMessages) {
				result.add(message);
			}

			return result;
		}

		/**
		 * Upper-cases the symbol before looking up the constant, so "btc_usd" finds BTC_USD; a
		 * null symbol or an unknown name yields null instead of an exception.
		 */
		public static CurrencyPair getBySymbol(String symbol) {
			try {
				return CurrencyPair.valueOf(symbol.toUpperCase());
			} catch (IllegalArgumentException | NullPointerException ex) {
				return null;
			}
		}

		/**
		 * Unsubscribe messages for one pair; Bitfinex and BitMEX entries have none, so those
		 * exchanges give an empty list, while GDAX yields one merged unsubscribe carrying the
		 * "full" channel list.
		 */
		public static Collection<String> getMessageForUnsubscribe(CurrencyPair currencyPair, Exchange exchange) {
			List<String> result = new ArrayList<>();

			for (ExchangeMessages exchangeMessage : currencyPair.messagesForExchange) {
				if (exchangeMessage.simpleExchange.equals(exchange.simpleExchange)) {
					for (String message : exchangeMessage.messagesForUnsubscribe) {
						result.add(message);
					}
				}
			}

			if (exchange == Exchange.GDAX) {
				prepareGdaxSubscribeMessages(result);
			}

			return result;
		}
		
		/**
		 * Unsubscribe counterpart of getMessagesForGdaxSubscribe for a single raw GDAX instrument;
		 * the merge step always runs.
		 */
		public static List<String> getMessagesForGdaxUnsubscribe(GdaxRawInstrumentsHolder.GdaxRawInstrument instrument) {
			Exchange exchange = Exchange.GDAX;
			List<String> result = new ArrayList<>();

			for (String message : instrument.messagesForExchange.messagesForUnsubscribe) {
				result.add(message);
			}

			if (exchange == Exchange.GDAX) {
				prepareGdaxSubscribeMessages(result);
			}

			return result;
		}
	}

	/**
	 * Per-exchange message set for one pair; the arrays are stored by reference and shared by
	 * every caller that reads them.
	 */
	public static class ExchangeMessages {
		public final SimpleExchange simpleExchange;

		/**
		 * OkEx has different data to subscribe: trades, depth etc.
		 */
		public final String[] messagesForSubscribe;
		public final String[] messagesForUnsubscribe;

		/**
		 * Names matched by Exchange.getCurrencyPairByRawAlias to map an incoming raw alias back to
		 * a pair.
		 */
		public final String[] channelRawNames;

		/**
		 * Only for GDAX
		 */
		public final String[] restMessages;

		/**
		 * Leaves restMessages null; the snapshot and REST helpers iterate that array, so entries
		 * built this way must not reach them.
		 */
		public ExchangeMessages(SimpleExchange simpleExchange, String[] messagesForSubscribe,
				String[] messagesForUnsubscribe, String[] channelRawNames) {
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
		 * Builds one subscribe and one unsubscribe message, each with a single product id, in the
		 * shape prepareGdaxSubscribeMessages expects; the raw names hold the level-3 book URL and
		 * the product id itself.
		 */
		public static ExchangeMessages constructTypicalGdaxMessage(String currencyPair) {
			return new ExchangeMessages(SimpleExchange.GDAX, new String[] {
					"{\"type\":\"subscribe\",\"product_ids\":[\"" + currencyPair + "\"]}" }, new String[] {
							"{\"type\":\"unsubscribe\",\"product_ids\":[\"" + currencyPair + "\"]}" },
					new String[] { "https://api.gdax.com/products/" + currencyPair + "/book?level=3", currencyPair },
					new String[] { "https://api.gdax.com/products/" + currencyPair + "/book?level=3" });
		}

		/**
		 * Subscribes to both the book and trades channels for the pair and has no unsubscribe
		 * messages, so unsubscribe helpers return nothing for Bitfinex.
		 */
		public static ExchangeMessages constructTypicalBitfinexMessage(String currencyPair) {
			return new ExchangeMessages(SimpleExchange.BITFINEX,
					new String[] { "{\"event\":\"subscribe\",\"channel\":\"book\",\"pair\":\"" + currencyPair
							+ "\",\"prec\":\"R0\"}",
							"{\"event\":\"subscribe\",\"channel\":\"trades\",\"pair\":\"" + currencyPair + "\"}" },
					new String[] {}, new String[] { currencyPair }, new String[] {});
		}

		/**
		 * Subscribes to the order book and trade topics; the raw names include the bare symbol and
		 * both topic names so any of them resolves back to the pair.
		 */
		public static ExchangeMessages constructTypicalBitmexMessage(String currencyPair) {
			return new ExchangeMessages(SimpleExchange.BITMEX,
					new String[] { "{\"op\": \"subscribe\", \"args\": [\"orderBookL2:" + currencyPair + "\"]}",
							"{\"op\": \"subscribe\", \"args\": [\"trade:" + currencyPair + "\"]}" },
					new String[] {}, new String[] { currencyPair, "orderBookL2:" + currencyPair, "trade:" + currencyPair },
					new String[] {});
		}
	}

	public static class ExchangeException extends RuntimeException {
		private static final long serialVersionUID = -7418207090212893196L;

		public ExchangeException(String errorMessage) {
			super(errorMessage);
		}
	}

	/**
	 * Exactly one of the two fields is set by each constructor; the getters treat a null
	 * currencyPair as meaning the GDAX raw instrument is present.
	 */
	public static class Instrument {
		public CurrencyPair currencyPair;
		public GdaxRawInstrumentsHolder.GdaxRawInstrument gdaxRawInstrument;

		/**
		 * The field is assigned before the null check, but the exception still prevents a
		 * half-built Instrument from escaping.
		 */
		public Instrument(CurrencyPair currencyPair) {
			this.currencyPair = currencyPair;

			if (currencyPair == null) {
				throw new NullPointerException();
			}
		}

		public Instrument(GdaxRawInstrumentsHolder.GdaxRawInstrument gdaxRawInstrument) {
			this.gdaxRawInstrument = gdaxRawInstrument;

			if (gdaxRawInstrument == null) {
				throw new NullPointerException();
			}
		}

		public double getDefaultPricePips() {
			if (currencyPair != null) {
				return currencyPair.defaultPricePips;
			} else {
				return gdaxRawInstrument.pipsDefaultAndList.valueDefault;
			}
		}

		public double getDefaultSizeMultiplier() {
			if (currencyPair != null) {
				return currencyPair.defaultSizeMultiplier;
			} else {
				return gdaxRawInstrument.sizeMultiplierDefaultAndList.valueDefault;
			}
		}

		public String getSymbol() {
			if (currencyPair != null) {
				return currencyPair.toString();
			} else {
				return gdaxRawInstrument.symbol;
			}
		}

		/**
		 * For a CurrencyPair the enum's own array is returned, so changing its elements changes
		 * shared configuration; the GDAX branch builds a fresh array from the option list each
		 * call.
		 */
		public double[] getPricePipsOptions() {
			if (currencyPair != null) {
				return currencyPair.pricePipsOptions;
			} else {
				return gdaxRawInstrument.pipsDefaultAndList.valueOptions.stream()
						.mapToDouble(Double::doubleValue)
						.toArray();
			}
		}

		public double[] getSizeMultiplierOptions() {
			if (currencyPair != null) {
				return currencyPair.sizeMultiplierOptions;
			} else {
				return gdaxRawInstrument.sizeMultiplierDefaultAndList.valueOptions.stream()
						.mapToDouble(Double::doubleValue)
						.toArray();
			}
		}

		/**
		 * Two CurrencyPair-backed instruments are equal when they wrap the same constant and two
		 * GDAX-backed ones when their ids are equal; mixed kinds, or any other object, compare
		 * unequal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (obj instanceof Instrument) {
				Instrument instrument = (Instrument) obj;

				if (instrument.currencyPair != null && this.currencyPair != null) {
					return instrument.currencyPair == this.currencyPair;
				} else if (instrument.gdaxRawInstrument != null && this.gdaxRawInstrument != null) {
					return instrument.gdaxRawInstrument.id.equals(this.gdaxRawInstrument.id);
				}
			}

			return false;
		}

		/**
		 * Uses the wrapped CurrencyPair's hash, otherwise the raw instrument object's own
		 * hashCode.
		 */
		@Override
		public int hashCode() {
			if (currencyPair != null) {
				return currencyPair.hashCode();
			}  else {
				return gdaxRawInstrument.hashCode();
			}
		}
	}

}
