/*
 * Handles the profile lookup result for one symbol on behalf of DxFeedProvider. onProfile fills in
 * trading hours when they are absent, sets the provider's schedule and starts the shared
 * one-second timer on first use. It then registers the instrument with unknown increment and
 * multiplier, and opens a temporary subscription whose first batch with a usable price sets the
 * increment and re-adds the instrument. onDone either adds the instrument with fixed defaults for
 * index or indicator providers or reports it as not found.
 */
package velox.bookmap;

import com.dxfeed.api.DXFeedEventListener;
import com.dxfeed.api.DXFeedSubscription;
import com.dxfeed.event.market.MarketEvent;
import com.dxfeed.event.market.Order;
import com.dxfeed.event.market.Quote;
import com.dxfeed.event.market.Side;
import com.dxfeed.event.market.TimeAndSale;
import com.dxfeed.glossary.PriceIncrements;
import com.dxfeed.ipf.InstrumentProfile;
import com.dxfeed.schedule.Schedule;

import java.util.List;
import java.util.Timer;

import velox.api.layer1.providers.data.DxFeedUtils;

final class ProfileLoadCallback implements DxFeedUtils.ProfileListener {

    final String symbol;
    final String exchange;
    final String type;
    final DxFeedProvider outer;

    ProfileLoadCallback(DxFeedProvider outer, String symbol, String exchange, String type) {
        super();
        this.outer = outer;
        this.symbol = symbol;
        this.exchange = exchange;
        this.type = type;
    }

    @Override
    public final void onProfile(InstrumentProfile profile) {

        // A profile with empty or absent trading hours gets a fixed New York session, so the
        // schedule below is built from defined hours.
        if (profile.getTradingHours() == null || profile.getTradingHours().isEmpty()) {
            profile.setTradingHours("NewYorkUS(rt=0300;0=p04000930r09301600a16002000)");
        }

        outer.schedule = Schedule.getInstance(profile);

        // The timer is a daemon, so it does not keep the JVM alive; it first fires after one
        // second and then every second.
        if (outer.timer == null) { // start the shared periodic timer once
            outer.timer = new Timer(true);
            outer.timer.scheduleAtFixedRate(new DepthTimerTask(this), 1000l, 1000l);
        }

        // This first registration carries NaN for increment and multiplier; the listener below
        // adds the instrument again with real values once a price is seen.
        FlaggedInstrumentInfo instrumentInfo = new FlaggedInstrumentInfo(symbol, null, null, Double.NaN, Double.NaN, symbol, true, outer.loginData.isDemo);
        outer.instruments.put(symbol,
                outer.new InstrumentEntry(symbol, instrumentInfo));
        outer.adminListener.onUserMessage(new AliasedInstrument(symbol, profile));
        outer.instrumentListener.onInstrumentAdded(symbol, instrumentInfo);

        // temporary subscription used to find a reference price for the price increment
        DXFeedSubscription<MarketEvent> helperSubscription = outer.feed
                .createSubscription(Order.class, Quote.class, TimeAndSale.class);
        helperSubscription.addEventListener(new DXFeedEventListener<MarketEvent>() {
            private InstrumentProfile instrumentProfile = profile;
            private DXFeedSubscription dxSubscription = helperSubscription;

            @Override
            public final void eventsReceived(List<MarketEvent> events) {
                // Zero means no price has been found yet in this batch.
                double ask = 0.0, bid = 0.0;
                for (MarketEvent event : events) {
                    // A quote supplies both sides and ends the scan of the batch.
                    if (event instanceof Quote) {
                        ask = ((Quote) event).getAskPrice();
                        bid = ((Quote) event).getBidPrice();
                        break;
                    }
                    if (event instanceof Order) {
                        Order order = (Order) event;
                        // Among orders with positive size, the lowest sell and highest buy prices
                        // win; for example, sells at 10.5 and 10.2 give ask 10.2.
                        if (order.getOrderSide().equals(Side.SELL) && order.getSize() > 0) {
                            if (ask == 0.0) {
                                ask = order.getPrice();
                            } else if (ask > order.getPrice()) {
                                ask = order.getPrice();
                            }
                        } else if (order.getOrderSide().equals(Side.BUY) && order.getSize() > 0) {
                            if (bid == 0.0) {
                                bid = order.getPrice();
                            } else if (bid < order.getPrice()) {
                                bid = order.getPrice();
                            }
                        }
                        continue;
                    }
                    // A trade price is stored in ask, replacing any value taken from orders
                    // earlier in the batch.
                    if (event instanceof TimeAndSale) {
                        ask = ((TimeAndSale) event).getPrice();
                    }
                }

                // Ask is preferred, and bid is used only when no ask was found.
                double price = (ask == 0.0) ? bid : ask;

                // A batch with no usable price leaves the subscription open, so a later batch gets
                // another try.
                if (!Double.isNaN(price) && price != 0.0) {

                    // The increment comes from the profile's increment rules evaluated at that
                    // price; a NaN or zero result falls back to 0.01.
                    double priceIncrement = PriceIncrements
                            .valueOf(instrumentProfile.getPriceIncrements()).getPriceIncrement(price);
                    if (Double.isNaN(priceIncrement) || priceIncrement == 0.0) { // assume
                        priceIncrement = 0.01;
                    }
                    // A zero multiplier in the profile is replaced by 1.0.
                    FlaggedInstrumentInfo instrumentInfo = new FlaggedInstrumentInfo(symbol,
                            instrumentProfile.getExchanges(),
                            instrumentProfile.getType(),
                            priceIncrement,
                            (instrumentProfile.getMultiplier() == 0.0) ? 1.0 : instrumentProfile.getMultiplier(),
                            symbol,
                            true,
                            outer.loginData.isDemo);

                    outer.addInstrument(symbol, exchange, type, instrumentInfo, false);

                    // Clearing and closing after the first success makes the subscription a
                    // one-time lookup.
                    dxSubscription.clear();
                    dxSubscription.close();
                }
            }
        });

        // All symbol variants are subscribed together, so any of them can supply the reference
        // price.
        helperSubscription.addSymbols(DxFeedProvider.symbolVariants(symbol));

    }

    @Override
    public final void onDone() {
        
        // Index and indicator providers get the instrument with increment 0.01 and multiplier 1
        // instead of a not-found report.
        if (outer.providerType.isDxFeedIndexesOrIndicators()) {
            FlaggedInstrumentInfo instrumentInfo = new FlaggedInstrumentInfo(symbol, exchange, type, 0.01, 1.0, symbol, true, outer.loginData.isDemo);
            outer.addInstrument(symbol, exchange, type, instrumentInfo, false);
            return;
        }
        
        outer.instrumentListener.onInstrumentNotFound(symbol, exchange, type);
    }

}
