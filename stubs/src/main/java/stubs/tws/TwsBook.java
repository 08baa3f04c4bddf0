// Part of the stand-in TWS (stubs.tws.StandInTws): one instrument of its market, the liquidity of the other traders
// (ten levels a side, in ticks), the last trade and the daily bars made from the trades.
package stubs.tws;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import com.ib.client.Contract;

final class TwsBook {
    static final int LEVELS = 10;

    /** One day: prices in ticks. */
    static final class Bar {
        final String date;
        int open, high, low, close, volume, count;
        double turnover;

        Bar(String date, int open) {
            this.date = date;
            this.open = high = low = close = open;
        }
    }

    final Contract contract = new Contract();
    final double minTick;
    final int multiplier;
    final String longName;
    final TreeMap<Integer, Integer> bids = new TreeMap<>(Collections.reverseOrder());
    final TreeMap<Integer, Integer> asks = new TreeMap<>();
    final List<Bar> bars = new ArrayList<>();
    private final Random random;
    int last;
    long volume;

    TwsBook(String symbol, String localSymbol, String secType, String exchange, String primaryExch, String multiplier,
            double minTick, String longName, int startTicks, Random random) {
        contract.m_symbol = symbol;
        contract.m_localSymbol = localSymbol;
        contract.m_secType = secType;
        contract.m_exchange = exchange;
        contract.m_primaryExch = primaryExch;
        contract.m_currency = "USD";
        contract.m_multiplier = multiplier;
        this.multiplier = multiplier == null ? 1 : Integer.parseInt(multiplier);
        this.minTick = minTick;
        this.longName = longName;
        this.random = random;
        last = startTicks;
        bids.put(startTicks - 1, 1 + random.nextInt(20));
        asks.put(startTicks + 1, 1 + random.nextInt(20));
        refill(true);
        // the past six days walk back from the start price; today opens at it
        LocalDate today = LocalDate.now();
        int close = startTicks;
        for (int day = 1; day <= 6; day++) {
            Bar bar = new Bar(today.minusDays(day).format(DateTimeFormatter.BASIC_ISO_DATE),
                    close + random.nextInt(41) - 20);
            bar.close = close;
            bar.high = Math.max(bar.open, bar.close) + random.nextInt(20);
            bar.low = Math.min(bar.open, bar.close) - random.nextInt(20);
            bar.volume = bar.count = 100 + random.nextInt(900);
            bar.turnover = (double) bar.volume * (bar.open + bar.close) / 2;
            bars.add(0, bar);
            close = bar.open;
        }
        bars.add(new Bar(today.format(DateTimeFormatter.BASIC_ISO_DATE), startTicks));
    }

    double price(int ticks) {
        return Math.round(ticks * minTick * 1e8) / 1e8;
    }

    int ticks(double price) {
        return (int) Math.round(price / minTick);
    }

    /** Takes size from the other traders' level at the price (it must hold that much). */
    void take(boolean fromBids, int price, int size) {
        TreeMap<Integer, Integer> side = fromBids ? bids : asks;
        int left = side.get(price) - size;
        if (left > 0) {
            side.put(price, left);
        } else {
            side.remove(price);
        }
    }

    /** A trade at the price: last price, volume and today's bar. */
    void trade(int price, int size) {
        last = price;
        volume += size;
        Bar today = bars.get(bars.size() - 1);
        today.high = Math.max(today.high, price);
        today.low = Math.min(today.low, price);
        today.close = price;
        today.volume += size;
        today.count++;
        today.turnover += (double) price * size;
    }

    /**
     * New liquidity after some was taken: the empty gap between the sides closes from the side of the last buyer
     * (up) or seller (down), then each side gets back to ten levels from its best one.
     */
    void refill(boolean up) {
        if (bids.isEmpty()) {
            bids.put((asks.isEmpty() ? last : asks.firstKey()) - 1, 1 + random.nextInt(20));
        }
        if (asks.isEmpty()) {
            asks.put(bids.firstKey() + 1, 1 + random.nextInt(20));
        }
        while (asks.firstKey() - bids.firstKey() > 1) {
            if (up) {
                bids.put(bids.firstKey() + 1, 1 + random.nextInt(20));
            } else {
                asks.put(asks.firstKey() - 1, 1 + random.nextInt(20));
            }
        }
        for (int i = 1; i < LEVELS; i++) {
            bids.putIfAbsent(bids.firstKey() - i, 1 + random.nextInt(20));
            asks.putIfAbsent(asks.firstKey() + i, 1 + random.nextInt(20));
        }
        bids.tailMap(bids.firstKey() - LEVELS, true).clear();
        asks.tailMap(asks.firstKey() + LEVELS, true).clear();
    }
}
