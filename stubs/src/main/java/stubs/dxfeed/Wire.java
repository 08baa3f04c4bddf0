// Stand-in for dxFeed's QTP wire between the stub dxFeed API (com.dxfeed.*, com.devexperts.*) and the stand-in
// server DxFeedServer: both sides are stand-ins, so the wire is plain text lines, fields separated by one space.
//   client: LOGIN TOKEN | SUB TYPE SYMBOL [FROM_MILLIS] | UNSUB TYPE SYMBOL | CALL ID METHOD ARG...
//   server: OK | ERROR MESSAGE | E TYPE SYMBOL FIELD... (one event) | . (end of a batch) | R ID TYPE FIELD... |
//           END ID | FAIL ID MESSAGE
package stubs.dxfeed;

import com.dxfeed.event.candle.Candle;
import com.dxfeed.event.market.MarketEvent;
import com.dxfeed.event.market.Order;
import com.dxfeed.event.market.OrderSource;
import com.dxfeed.event.market.Quote;
import com.dxfeed.event.market.Scope;
import com.dxfeed.event.market.Side;
import com.dxfeed.event.market.TimeAndSale;
import com.dxfeed.orcs.qd.PriceLevelCandle;

public final class Wire {
    private Wire() {
    }

    /** "TYPE SYMBOL FIELD...": the event's type name, the symbol it is published for and its fields. */
    public static String encode(String symbol, Object event) {
        if (event instanceof Order) {
            Order o = (Order) event;
            return "Order " + symbol + " " + o.getIndex() + " " + o.getScope() + " " + o.getOrderSide() + " "
                    + o.getPrice() + " " + o.getSize() + " " + o.getTimeNanos();
        }
        if (event instanceof Quote) {
            Quote q = (Quote) event;
            return "Quote " + symbol + " " + q.getTime() + " " + q.getBidPrice() + " " + q.getBidSize() + " "
                    + q.getAskPrice() + " " + q.getAskSize();
        }
        if (event instanceof TimeAndSale) {
            TimeAndSale t = (TimeAndSale) event;
            return "TimeAndSale " + symbol + " " + t.getTimeNanos() + " " + t.getPrice() + " " + t.getSize() + " "
                    + t.getAggressorSide() + " " + t.isValidTick();
        }
        if (event instanceof Candle) {
            Candle c = (Candle) event;
            return "Candle " + symbol + " " + c.getEventFlags() + " " + c.getTime() + " " + c.getVWAP() + " "
                    + c.getBidVolume() + " " + c.getAskVolume();
        }
        PriceLevelCandle p = (PriceLevelCandle) event;
        return "PriceLevelCandle " + symbol + " " + p.getTime() + " " + p.getPrice() + " " + p.getBidSize() + " "
                + p.getAskSize() + " " + (p.getSource() == null ? -1 : p.getSource().id());
    }

    /** The event of fields f[from] (type), f[from + 1] (symbol), f[from + 2]... */
    public static Object decode(String[] f, int from) {
        String symbol = f[from + 1];
        int i = from + 2;
        switch (f[from]) {
        case "Order": {
            Order o = new Order();
            o.setIndex(Long.parseLong(f[i]));
            o.setScope(Scope.valueOf(f[i + 1]));
            o.setOrderSide(Side.valueOf(f[i + 2]));
            o.setPrice(Double.parseDouble(f[i + 3]));
            o.setSize(Long.parseLong(f[i + 4]));
            o.setTimeNanos(Long.parseLong(f[i + 5]));
            return withSymbol(o, symbol);
        }
        case "Quote": {
            Quote q = new Quote();
            q.setTime(Long.parseLong(f[i]));
            q.setBidPrice(Double.parseDouble(f[i + 1]));
            q.setBidSize(Long.parseLong(f[i + 2]));
            q.setAskPrice(Double.parseDouble(f[i + 3]));
            q.setAskSize(Long.parseLong(f[i + 4]));
            return withSymbol(q, symbol);
        }
        case "TimeAndSale": {
            TimeAndSale t = new TimeAndSale();
            t.setTimeNanos(Long.parseLong(f[i]));
            t.setPrice(Double.parseDouble(f[i + 1]));
            t.setSize(Long.parseLong(f[i + 2]));
            t.setAggressorSide(Side.valueOf(f[i + 3]));
            t.setValidTick(Boolean.parseBoolean(f[i + 4]));
            return withSymbol(t, symbol);
        }
        case "Candle": {
            Candle c = new Candle();
            c.setEventFlags(Integer.parseInt(f[i]));
            c.setTime(Long.parseLong(f[i + 1]));
            c.setVWAP(Double.parseDouble(f[i + 2]));
            c.setBidVolume(Double.parseDouble(f[i + 3]));
            c.setAskVolume(Double.parseDouble(f[i + 4]));
            return c;
        }
        case "PriceLevelCandle": {
            PriceLevelCandle p = new PriceLevelCandle();
            p.setTime(Long.parseLong(f[i]));
            p.setPrice(Double.parseDouble(f[i + 1]));
            p.setBidSize(Integer.parseInt(f[i + 2]));
            p.setAskSize(Integer.parseInt(f[i + 3]));
            int source = Integer.parseInt(f[i + 4]);
            p.setSource(source < 0 ? null : OrderSource.valueOf(source));
            return p;
        }
        default:
            throw new IllegalArgumentException("unknown event type " + f[from]);
        }
    }

    private static MarketEvent withSymbol(MarketEvent event, String symbol) {
        event.setEventSymbol(symbol);
        return event;
    }
}
