package velox.bookmap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiInstrumentListener;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.TradeInfo;

/**
 * Turns OkCoin/OKEx channel messages (depth and trades) into depth, trade and instrument events.
 */
public class OkexDataProcessor extends ProviderBase {

    private final ExchangeConfig.Exchange exchange;
    private final Set<String> aliases;
    private final Map<String, String> aliasesByChannel = new HashMap<>();
    private final Map<String, PipsSizeMultiplierInfo> infosByAlias = new ConcurrentHashMap<>();
    private final Set<String> addedAliases = ConcurrentHashMap.newKeySet();

    public OkexDataProcessor(Layer1ApiDataListener dataListener, Layer1ApiInstrumentListener instrumentListener,
            ExchangeConfig.Exchange exchange, Set<String> aliases) {
        addDataListener(dataListener);
        addInstrumentListener(instrumentListener);
        this.exchange = exchange;
        this.aliases = aliases;
        for (OkexCurrencyPair pair : OkexCurrencyPair.getAll()) {
            for (String channel : pair.getChannels()) {
                aliasesByChannel.put(channel, pair.getAlias());
            }
        }
    }

    /** @return the first message of the line, or null if the line holds none */
    @Override
    public MessageBase parseMessage(long timestamp, String message) {
        OkCoinMessage[] messages = OkCoinMessage.getMessages(message, timestamp);
        return messages == null || messages.length == 0 ? null : messages[0];
    }

    @Override
    public void process(MessageBase message) {
        if (message instanceof OkCoinMessage.OkCoinDepthSequence) {
            OkCoinMessage.OkCoinDepthSequence depth = (OkCoinMessage.OkCoinDepthSequence) message;
            String alias = prepareInstrument(depth.channel);
            if (alias != null) {
                PipsSizeMultiplierInfo info = infosByAlias.get(alias);
                for (MessageBase.Depth level : depth.data.depthes) {
                    broadcastDepth(alias, level.isBid, roundToInt(level.price / info.pips, level.isBid),
                            Math.round(level.size * info.sizeMultiplier));
                }
            }
        } else if (message instanceof OkCoinMessage.OkCoinTradeSequence) {
            OkCoinMessage.OkCoinTradeSequence trades = (OkCoinMessage.OkCoinTradeSequence) message;
            String alias = prepareInstrument(trades.channel);
            if (alias != null) {
                PipsSizeMultiplierInfo info = infosByAlias.get(alias);
                for (MessageBase.Trade2 trade : trades.trades) {
                    // price level is taken for the opposite side of the trade
                    broadcastTrade(alias, roundToInt(trade.price / info.pips, !trade.isBid),
                            (int) Math.ceil(trade.size * info.sizeMultiplier), new TradeInfo(false, trade.isBid));
                }
            }
        }
    }

    /** @return alias of the channel once its instrument is announced, or null if the channel is not handled */
    private String prepareInstrument(String channel) {
        String alias = aliasesByChannel.get(channel);
        if (alias == null) {
            ExchangeConfig.CurrencyPair currencyPair = exchange.getCurrencyPairByRawAlias(channel);
            alias = currencyPair == null ? null : currencyPair.toAlias();
        }
        if (alias == null || !aliases.contains(alias)) {
            return null;
        }
        PipsSizeMultiplierInfo info = infosByAlias.get(alias);
        if (info == null) {
            return null;
        }
        if (addedAliases.add(alias)) {
            broadcastInstrumentAdded(alias, new InstrumentInfo(alias, exchange.toString(), null, info.pips,
                    1.0, exchange.toString(), true));
        }
        return alias;
    }

    @Override
    public void setPipsSizeMultiplier(ExchangeConfig.Instrument instrument, PipsSizeMultiplierInfo info) {
        infosByAlias.put(instrument.getSymbol(), info);
    }

    @Override
    public void setPipsSizeMultiplierByAlias(String alias, PipsSizeMultiplierInfo info) {
        infosByAlias.put(alias, info);
    }
}
