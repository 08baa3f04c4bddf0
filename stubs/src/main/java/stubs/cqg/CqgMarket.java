// Part of the stand-in for CQG's WebAPI server (see CqgServer): its small market. Each contract has a book of up to
// 10 levels a side (prices in the contract's scaled units) that trades once per step: the trade takes size from the
// best level of one side, emptied levels go, the spread is refilled and far levels added. Subscribers get the changes
// as RealTimeMarketData quotes (0 trade, 1 best bid, 2 best ask, 3 bid level, 4 ask level); the trades are kept for
// time-and-sales and daily bars.
package stubs.cqg;

import com.cqg.webapi.Proto.ContractMetadata;
import com.cqg.webapi.Proto.MarketValues;
import com.cqg.webapi.Proto.Quote;
import com.cqg.webapi.Proto.RealTimeMarketData;
import com.cqg.webapi.Proto.ServerMsg;
import com.cqg.webapi.Proto.TimeBar;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

final class CqgMarket {

    static final int LEVELS = 10;
    private static final long DAY = 24 * 60 * 60 * 1000L;

    static final class Contract {
        final ContractMetadata metadata;
        /** Scaled units per tick. */
        final int tick;
        final NavigableMap<Integer, Long> bids = new TreeMap<>(Collections.reverseOrder());
        final NavigableMap<Integer, Long> asks = new TreeMap<>();
        final List<Quote> trades = new ArrayList<>();
        long totalVolume;
        Integer last;

        Contract(ContractMetadata metadata, int start) {
            this.metadata = metadata;
            this.tick = (int) Math.round(metadata.getTickSize() / metadata.getCorrectPriceScale());
            for (int i = 0; i < LEVELS; i++) {
                bids.put(start - i * tick, 10L + 5 * i);
                asks.put(start + (i + 1) * tick, 10L + 5 * i);
            }
        }

        int id() {
            return metadata.getContractId();
        }
    }

    private final CqgServer server;
    private final Random random = new Random();
    private final Map<String, Contract> contracts = new LinkedHashMap<>();

    CqgMarket(CqgServer server) {
        this.server = server;
        add(1, "EP", "CME", "USD", "E-mini S&P 500", 0.25, 0.01, 12.5, 2, 500000);
        add(2, "DD", "EUREX", "EUR", "DAX", 0.5, 0.5, 12.5, 1, 48000);
    }

    private void add(int id, String symbol, String exchange, String currency, String description, double tickSize,
            double priceScale, double tickValue, int displayScale, int start) {
        ContractMetadata.Builder metadata = ContractMetadata.newBuilder()
                .setContractId(id)
                .setContractSymbol(symbol)
                .setCfiCode("FXXXXS")
                .setTickSize(tickSize)
                .setCorrectPriceScale(priceScale)
                .setCurrency(currency)
                .setTickValue(tickValue)
                .setDisplayPriceScale(displayScale)
                .setDescription(description);
        // the client reads the exchange from field 44, which the schema does not name
        metadata.setUnknownFields(UnknownFieldSet.newBuilder().addField(44, UnknownFieldSet.Field.newBuilder()
                .addLengthDelimited(ByteString.copyFromUtf8(exchange)).build()).build());
        contracts.put(symbol, new Contract(metadata.build(), start));
    }

    Contract resolve(String symbol) {
        return contracts.get(symbol);
    }

    Contract contract(int id) {
        for (Contract contract : contracts.values()) {
            if (contract.id() == id) {
                return contract;
            }
        }
        return null;
    }

    Integer bestBid(Contract contract) {
        return contract.bids.isEmpty() ? null : contract.bids.firstKey();
    }

    Integer bestAsk(Contract contract) {
        return contract.asks.isEmpty() ? null : contract.asks.firstKey();
    }

    /** One trade per contract, then the book is refilled; subscribers get the changes. */
    void step() {
        for (Contract contract : contracts.values()) {
            Map<Integer, Long> oldBids = new TreeMap<>(contract.bids), oldAsks = new TreeMap<>(contract.asks);
            boolean buy = random.nextBoolean();
            NavigableMap<Integer, Long> side = buy ? contract.asks : contract.bids;
            int price = side.firstKey();
            long size = 1 + random.nextInt(8);
            long left = side.firstEntry().getValue() - size;
            if (left > 0) {
                side.put(price, left);
            } else {
                side.remove(price);
                size += left;
            }
            Quote trade = record(contract, price, size);
            refill(contract);
            publish(contract, trade, oldBids, oldAsks);
            server.trading.onMarket(contract);
        }
    }

    private void refill(Contract contract) {
        int t = contract.tick;
        if (contract.bids.isEmpty()) {
            contract.bids.put(contract.asks.firstKey() - t, 1L + random.nextInt(20));
        }
        if (contract.asks.isEmpty()) {
            contract.asks.put(contract.bids.firstKey() + t, 1L + random.nextInt(20));
        }
        // a spread wider than a tick is narrowed from either side
        if (contract.asks.firstKey() - contract.bids.firstKey() > t) {
            if (random.nextBoolean()) {
                contract.bids.put(contract.bids.firstKey() + t, 1L + random.nextInt(20));
            } else {
                contract.asks.put(contract.asks.firstKey() - t, 1L + random.nextInt(20));
            }
        }
        for (NavigableMap<Integer, Long> side : List.of(contract.bids, contract.asks)) {
            int away = side == contract.bids ? -t : t;
            while (side.size() < LEVELS) {
                side.put(side.lastKey() + away, 5L + random.nextInt(40));
            }
            while (side.size() > LEVELS) {
                side.pollLastEntry();
            }
            Integer level = new ArrayList<>(side.keySet()).get(1 + random.nextInt(LEVELS - 1));
            side.put(level, 5L + random.nextInt(40));
        }
    }

    /** Records a trade (the market's or a fill of an order) and returns its quote. */
    Quote record(Contract contract, int price, long size) {
        Quote trade = Quote.newBuilder().setType(0).setQuoteUtcTime(server.now()).setPrice(price).setVolume(size).build();
        contract.trades.add(trade);
        if (contract.trades.size() > 10000) {
            contract.trades.remove(0);
        }
        contract.totalVolume += size;
        contract.last = price;
        return trade;
    }

    /** Sends a fill of an order as a trade to the subscribers. */
    void printTrade(Contract contract, int price, long size) {
        Quote trade = record(contract, price, size);
        ServerMsg message = ServerMsg.newBuilder().addRealTimeMarketData(RealTimeMarketData.newBuilder()
                .setContractId(contract.id()).addQuote(trade)
                .setMarketValues(MarketValues.newBuilder().setTotalVolume((int) contract.totalVolume))).build();
        for (CqgServer.Session session : server.marketDataSessions(contract.id(), 1)) {
            session.send(message);
        }
    }

    private void publish(Contract contract, Quote trade, Map<Integer, Long> oldBids, Map<Integer, Long> oldAsks) {
        for (CqgServer.Session session : server.marketDataSessions(contract.id(), 1)) {
            int level = session.marketDataLevels.get(contract.id());
            RealTimeMarketData.Builder data = RealTimeMarketData.newBuilder().setContractId(contract.id())
                    .addQuote(trade)
                    .setMarketValues(MarketValues.newBuilder().setTotalVolume((int) contract.totalVolume));
            if (level >= 2) {
                data.addQuote(quote(1, contract.bids.firstEntry())).addQuote(quote(2, contract.asks.firstEntry()));
            }
            if (level >= 3) {
                changes(data, 3, oldBids, contract.bids);
                changes(data, 4, oldAsks, contract.asks);
            }
            session.send(ServerMsg.newBuilder().addRealTimeMarketData(data).build());
        }
    }

    private void changes(RealTimeMarketData.Builder data, int type, Map<Integer, Long> before, Map<Integer, Long> after) {
        for (Map.Entry<Integer, Long> level : before.entrySet()) {
            if (!after.containsKey(level.getKey())) {
                data.addQuote(Quote.newBuilder().setType(type).setPrice(level.getKey()).setVolume(0));
            }
        }
        for (Map.Entry<Integer, Long> level : after.entrySet()) {
            if (!level.getValue().equals(before.get(level.getKey()))) {
                data.addQuote(quote(type, level));
            }
        }
    }

    private static Quote quote(int type, Map.Entry<Integer, Long> level) {
        return Quote.newBuilder().setType(type).setPrice(level.getKey()).setVolume(level.getValue()).build();
    }

    /** The book as a snapshot for a new subscription at the level (1 trades, 2 best prices, 3 depth). */
    RealTimeMarketData snapshot(int contractId, int level) {
        Contract contract = contract(contractId);
        RealTimeMarketData.Builder data = RealTimeMarketData.newBuilder().setContractId(contractId).setIsSnapshot(true)
                .setMarketValues(MarketValues.newBuilder().setTotalVolume((int) contract.totalVolume));
        if (level >= 2) {
            data.addQuote(quote(1, contract.bids.firstEntry())).addQuote(quote(2, contract.asks.firstEntry()));
        }
        if (level >= 3) {
            contract.bids.entrySet().forEach(e -> data.addQuote(quote(3, e)));
            contract.asks.entrySet().forEach(e -> data.addQuote(quote(4, e)));
        }
        return data.build();
    }

    /** Trades since the time (milliseconds from the base time). */
    List<Quote> trades(int contractId, long from) {
        List<Quote> result = new ArrayList<>();
        Contract contract = contract(contractId);
        if (contract != null) {
            for (Quote trade : contract.trades) {
                if (trade.getQuoteUtcTime() >= from) {
                    result.add(trade);
                }
            }
        }
        return result;
    }

    /** Daily bars (UTC days) of the trades since the time. */
    List<TimeBar> dailyBars(int contractId, long from) {
        Map<Long, TimeBar.Builder> bars = new TreeMap<>();
        for (Quote trade : trades(contractId, from)) {
            long day = Math.floorDiv(server.baseTime + trade.getQuoteUtcTime(), DAY) * DAY - server.baseTime;
            TimeBar.Builder bar = bars.get(day);
            int price = trade.getPrice();
            if (bar == null) {
                bars.put(day, TimeBar.newBuilder().setBarUtcTime(day).setOpenPrice(price).setHighPrice(price)
                        .setLowPrice(price).setClosePrice(price));
            } else {
                bar.setHighPrice(Math.max(bar.getHighPrice(), price)).setLowPrice(Math.min(bar.getLowPrice(), price))
                        .setClosePrice(price);
            }
        }
        List<TimeBar> result = new ArrayList<>();
        bars.values().forEach(bar -> result.add(bar.build()));
        return result;
    }
}
