/*
 * Resolves one symbol into an instrument once its profile arrives. onProfile sets the provider's
 * schedule, starts the provider's shared flush timer once, registers and announces a provisional
 * instrument with no tick size or multiplier, and then watches order, quote and trade events. The
 * first batch that yields a usable price is used to derive the tick size, pass a complete
 * instrument to the provider's addInstrument and close the subscription. onDone either adds the
 * instrument with default values for index or indicator provider types, or reports it as not
 * found. The task writes the provider's schedule, timer, instrument map and subscription map
 * directly.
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

class IqFeedTask implements DxFeedUtils.ProfileListener {
    final String symbol;
    final String exchange;
    final String type;
    final DxFeedProvider provider;

    IqFeedTask(DxFeedProvider provider, String symbol, String exchange, String type) {
        this.provider = provider;
        this.symbol = symbol;
        this.exchange = exchange;
        this.type = type;
    }

    @Override
    public void onProfile(InstrumentProfile profile) {
        // A profile without trading hours gets a fixed default schedule string, so
        // Schedule.getInstance below has hours to build from.
        if (profile.getTradingHours() == null || profile.getTradingHours().isEmpty()) {
            profile.setTradingHours("NewYorkUS(rt=0300;0=p04000930r09301600a16002000)");
        }
        // Replaces the provider-wide schedule, so the most recently processed profile determines
        // it.
        provider.schedule = Schedule.getInstance(profile);

        // The timer belongs to the provider and is created only while it is null, by whichever
        // task gets here first; it is a daemon Timer firing every second after a one-second delay.
        if (provider.timer == null) {
            provider.timer = new Timer(true);
            provider.timer.scheduleAtFixedRate(new FlushTask(this), 1000, 1000);
        }

        // Provisional instrument with NaN tick size and multiplier, stored and announced before
        // any price is known; a complete instrument goes to addInstrument once a price arrives.
        FlaggedInstrumentInfo subscribed = new FlaggedInstrumentInfo(symbol, null, null, Double.NaN, Double.NaN, symbol, true, provider.loginData.isDemo);
        provider.instruments.put(symbol, provider.new InstrumentEntry(symbol, subscribed));
        provider.adminListener.onUserMessage(new AliasedProfile(symbol, profile));
        provider.instrumentListener.onInstrumentAdded(symbol, subscribed);

        DXFeedSubscription<MarketEvent> sub = provider.feed.createSubscription(Order.class, Quote.class, TimeAndSale.class);
        // The listener is attached before symbols are added at the end, so the first delivered
        // batch already has a receiver.
        sub.addEventListener(new DXFeedEventListener<MarketEvent>() {
            @Override
            public void eventsReceived(List<MarketEvent> events) {
                // Zero marks a side as not yet seen; both start afresh for each batch.
                double ask = 0;
                double bid = 0;
                for (var event : events) {
                    if (event instanceof Quote) {
                        ask = ((Quote) event).getAskPrice();
                        bid = ((Quote) event).getBidPrice();
                        // A Quote supplies both sides and ends the scan, so any events after it in
                        // the batch are ignored.
                        break;
                    } else if (event instanceof Order) {
                        // Only orders with positive size count: the lowest sell price becomes ask
                        // and the highest buy price becomes bid. For example, sells at 10.50 and
                        // 10.25 and a buy at 10.00 give ask 10.25 and bid 10.00.
                        if (((Order) event).getOrderSide().equals(Side.SELL) && ((Order) event).getSize() > 0) {
                            if (ask == 0) {
                                ask = ((Order) event).getPrice();
                            } else {
                                if (ask > ((Order) event).getPrice()) {
                                    ask = ((Order) event).getPrice();
                                }
                            }
                        } else if (((Order) event).getOrderSide().equals(Side.BUY) && ((Order) event).getSize() > 0) {
                            if (bid == 0) {
                                bid = ((Order) event).getPrice();
                            } else {
                                if (bid < ((Order) event).getPrice()) {
                                    bid = ((Order) event).getPrice();
                                }
                            }
                        }
                    } else if (event instanceof TimeAndSale) {
                        // A trade overwrites ask with its price, replacing any ask taken from
                        // earlier orders in the batch.
                        ask = ((TimeAndSale) event).getPrice();
                    }
                }
                // Ask is used unless it is still 0, in which case bid is used. A NaN quote ask
                // gives NaN here, so the batch is skipped and the subscription stays open for the
                // next one.
                double price = ask == 0 ? bid : ask;
                if (!Double.isNaN(price) && price != 0) {
                    // The tick size comes from the profile's increment rules at this price, with
                    // 0.01 used when that lookup gives NaN or 0.
                    double priceIncrement = PriceIncrements.valueOf(profile.getPriceIncrements()).getPriceIncrement(price);
                    if (Double.isNaN(priceIncrement) || priceIncrement == 0) {
                        priceIncrement = 0.01;
                    }
                    // A multiplier of 0 in the profile is treated as 1.
                    FlaggedInstrumentInfo known = new FlaggedInstrumentInfo(symbol, profile.getExchanges(), profile.getType(), priceIncrement, profile.getMultiplier() == 0 ? 1 : profile.getMultiplier(), symbol, true, provider.loginData.isDemo);
                    provider.addInstrument(symbol, exchange, type, known, false);
                    // Clearing and closing the subscription ends the price search once the
                    // instrument has been added.
                    sub.clear();
                    sub.close();
                }
            }
        });
        // Subscribes every form produced by symbolVariants and stores the subscription in the
        // provider's map under the plain symbol.
        sub.addSymbols(DxFeedProvider.symbolVariants(symbol));
        provider.subscriptions.put(symbol, sub);
    }

    @Override
    public void onDone() {
        // Index or indicator provider types still get the instrument, with tick size 0.01 and
        // multiplier 1; every other type is reported as not found.
        if (provider.providerType.isDxFeedIndexesOrIndicators()) {
            FlaggedInstrumentInfo known = new FlaggedInstrumentInfo(symbol, exchange, type, 0.01, 1, symbol, true, provider.loginData.isDemo);
            provider.addInstrument(symbol, exchange, type, known, false);
        } else {
            provider.instrumentListener.onInstrumentNotFound(symbol, exchange, type);
        }
    }
}
