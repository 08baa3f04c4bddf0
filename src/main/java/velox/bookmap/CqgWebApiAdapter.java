/*
 * Translates messages from a trading web API client into calls on an ExtendedDataListener, and
 * translates order requests from that listener's side back into protocol order builders. Contract
 * metadata fills symbolToId, idToSymbol and contracts; the market-data, order, position and
 * balance handlers look a contract up by its numeric id and push converted prices, depth and P&L
 * through the callbacks. Prices travel as integers in the server's scaled units and are turned
 * into real prices with each contract's priceScale. After a reconnect, subscribed contract states
 * are parked in pendingSymbols, requested again once accounts arrive, and reused when their
 * metadata returns. serverTimeOffset, set by onTimestamp, is the base added to every relative
 * server time.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.java_websocket.exceptions.WebsocketNotConnectedException;

import velox.api.layer1.common.Log;
import velox.api.layer1.data.OrderDuration;

public final class CqgWebApiAdapter implements ProtoEventListener, Marker {

    /**
     * Per-contract state: scaling factors, the latest best bid, best ask and trade, the depth
     * levels already reported, and position figures. It is an inner class so it can reach the
     * adapter's callbacks and serverTimeOffset directly.
     */
    public final class ContractState {
        private boolean subscribed = false;
        private final String symbol;
        private final double tickSize;
        private final double priceScale;
        private final double tickValueRatio;
        private final int displayScale;
        private int totalVolume;
        private Proto.Quote bidQuote;
        private Proto.Quote askQuote;
        private Proto.Quote lastQuote;
        private int lastSide = 0;
        private double lastTradePrice = Double.NaN;
        private final PositionStats stats = new PositionStats();
        private Proto.PositionStatus positionStatus = null;
        private final String currency;
        private final String description;
        /**
         * Bid levels sort highest first and ask levels lowest first, so first() on either set is
         * the level nearest the spread.
         */
        private final TreeSet<Integer> bidLevels = new TreeSet<>(Collections.reverseOrder());
        private final TreeSet<Integer> askLevels = new TreeSet<>();

        public ContractState(
                final double tickSize,
                final double priceScale,
                final double tickValueRatio,
                final int displayScale,
                final String symbol,
                final String currency,
                final String description) {
            this.tickSize = tickSize;
            this.priceScale = priceScale;
            this.tickValueRatio = tickValueRatio;
            this.displayScale = displayScale;
            this.symbol = symbol;
            this.currency = currency;
            this.description = description;
            this.bidQuote = Proto.Quote.getDefaultInstance();
            this.askQuote = Proto.Quote.getDefaultInstance();
            this.lastQuote = Proto.Quote.getDefaultInstance();
        }

        public String getSymbol() {
            return this.symbol;
        }

        /**
         * Despite the name this returns server-scaled units, not a tick count: with priceScale
         * 0.01, price 4500.25 gives round(450025.0) = 450025.
         */
        public int toTicks(final double price) {
            return (int) Math.round(price / this.priceScale);
        }

        /**
         * Converts server-scaled units to a tick count: with priceScale 0.01 and tickSize 0.25,
         * 450025 becomes 4500.25 / 0.25 = 18001.
         */
        public int scaledToTicks(int scaledPrice) {
            return (int) (Math.round(scaledPrice * priceScale / tickSize));
        }

        /**
         * Inverse of scaledToTicks, used for bracket offsets: 4 ticks with tickSize 0.25 and
         * priceScale 0.01 gives 1.0 / 0.01 = 100 scaled units.
         */
        public int ticksToScaled(int ticks) {
            return (int) (Math.round(ticks * tickSize / priceScale));
        }

        /**
         * Multiplies server-scaled units by priceScale to get a real price; callers pass scaled
         * values even though the parameter is named ticks.
         */
        public double ticksToPrice(final int ticks) {
            return this.priceScale * ticks;
        }

        /**
         * Integer.MIN_VALUE marks an order with neither a limit nor a stop price; it is then
         * priced at the current best ask for a buy or best bid for a sell, and with no quotes yet
         * the default quote gives 0.
         */
        public double resolvePrice(final int ticks, final boolean isBuy) {
            return this.priceScale * (ticks != Integer.MIN_VALUE ? ticks : (isBuy ? this.askQuote.getPrice() : this.bidQuote.getPrice()));
        }

        public void setTotalVolume(final int totalVolume) {
            this.totalVolume = totalVolume;
        }

        /**
         * The trade is stored as lastQuote even when not subscribed, so open P&L in
         * refreshPosition still sees it; the callback fires only while subscribed and sends the
         * price converted by priceScale.
         */
        public void onTrade(final Proto.Quote trade,
                            final long timestamp) {
            this.lastQuote = trade;
            if (this.subscribed) {
                callbacks.on_trade(
                        this.symbol,
                        trade.getPrice() * this.priceScale,
                        (int) trade.getVolume(),
                        deriveTradeSide(trade.getPrice()),
                        this.totalVolume,
                        String.valueOf(timestamp));
            }
        }

        public void setBidQuote(final Proto.Quote quote) {
            this.bidQuote = quote;
        }

        public void setAskQuote(final Proto.Quote quote) {
            this.askQuote = quote;
        }

        /**
         * Works on raw scaled prices and returns 1, -1 or 0, updating lastSide and lastTradePrice
         * on every call so the next trade can compare against this one.
         */
        private int deriveTradeSide(int price) {
            // Execution on the spread prevails over other signals
            int side = 0;
            // The spread rule applies only when bid is below ask; with both quotes still at their
            // default price of 0 it is skipped. Example: bid 100, ask 101, trade at 101 gives 1;
            // trade at 100 gives -1.
            if (this.bidQuote.getPrice() < this.askQuote.getPrice()) {
                if (price >= this.askQuote.getPrice()) {
                    side = 1;
                } else if (price <= this.bidQuote.getPrice()) {
                    side = -1;
                }
            }
            // Otherwise detect price move
            if (side == 0) {
                // lastTradePrice starts as NaN, so on the first trade both comparisons are false
                // and the side falls through to lastSide, which is 0.
                if (price > this.lastTradePrice) {
                    side = 1;
                } else if (price < this.lastTradePrice) {
                    side = -1;
                }
            }
            // Otherwise use last known side
            if (side == 0) {
                side = this.lastSide;
            }
            this.lastSide = side;
            this.lastTradePrice = price;
            return side;
        }

        public int getBidPrice() {
            return this.bidQuote.getPrice();
        }

        public int getAskPrice() {
            return this.askQuote.getPrice();
        }

        public int getLastPrice() {
            return this.lastQuote.getPrice();
        }

        public long getLastVolume() {
            return this.lastQuote.getVolume();
        }

        public PositionStats getStats() {
            return stats;
        }

        public String getCurrency() {
            return currency;
        }

        public Proto.PositionStatus getPositionStatus() {
            return positionStatus;
        }

        public void setPositionStatus(Proto.PositionStatus positionStatus) {
            this.positionStatus = positionStatus;
        }

        public double getTickValueRatio() {
            return tickValueRatio;
        }

        public double getTickSize() {
            return tickSize;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Builds one incremental depth update for one side: levels reported as size 0 are dropped,
         * then each incoming quote is recorded. It relies on bidQuote and askQuote already being
         * set from the same message, because bestPrice is read from them.
         */
        public void updateDepth(boolean isBid, List<Proto.Quote> quotes, boolean isSnapshot) {
            int length = quotes.size();
            TreeSet<Integer> levels = isBid ? this.bidLevels : this.askLevels;
            Proto.Quote bestQuote = isBid ? this.bidQuote : this.askQuote;
            int bestPrice = this.scaledToTicks(bestQuote.getPrice());
            List<Integer> levelsToUpdate = new ArrayList<>();
            List<Integer> sizesToUpdate = new ArrayList<>();
            int sign = isBid ? 1 : -1;
            // Levels beyond the best price are stale and get cleared
            while (!levels.isEmpty() && levels.first() * sign > bestPrice * sign) {
                levelsToUpdate.add(levels.pollFirst());
                sizesToUpdate.add(0);
            }
            // A snapshot replaces the whole side, so every remaining level is reported as size 0
            // before the quotes re-add the live ones.
            if (isSnapshot) {
                for (Integer level : levels) {
                    levelsToUpdate.add(level);
                    sizesToUpdate.add(0);
                }
                levels.clear();
            }
            for (int i = 0; i < length; i++) {
                Proto.Quote quote = quotes.get(i);
                int price = this.scaledToTicks(quote.getPrice());
                int size = (int) quote.getVolume();
                // If this price is already queued (from pruning, the snapshot clear or an earlier
                // quote), the earlier entry is removed so each price appears once and the last
                // value wins; indexOf boxes the int, while remove(index) removes by position.
                int index = levelsToUpdate.indexOf(price);
                if (index != -1) {
                    levelsToUpdate.remove(index);
                    sizesToUpdate.remove(index);
                }
                levelsToUpdate.add(price);
                sizesToUpdate.add(size);
                // A zero volume deletes the level from the known set, otherwise it is added; in
                // both cases the level is reported with that size.
                if (size == 0) {
                    levels.remove(price);
                } else {
                    levels.add(price);
                }
            }
            // Nothing is sent when no level changed; otherwise the two lists are passed as
            // parallel arrays of tick prices and sizes.
            if (!levelsToUpdate.isEmpty()) {
                callbacks.on_depth_incr(
                        this.symbol,
                        isBid,
                        PrimitiveArrays.toIntArray(levelsToUpdate),
                        PrimitiveArrays.toIntArray(sizesToUpdate));
            }
        }

        /**
         * Quotes without a time reuse the last seen time, and until one carries a time the batch
         * uses serverTimeOffset alone. The sum is treated as milliseconds and converted to
         * nanoseconds for each event.
         */
        public void onTimeAndSales(List<Proto.Quote> timeAndSales) {
            long defaultTimestamp = serverTimeOffset;
            HistoricalDataSet.TradeEvent[] trades = new HistoricalDataSet.TradeEvent[timeAndSales.size()];
            for (int i = 0; i < trades.length; i++) {
                Proto.Quote quote = timeAndSales.get(i);
                if (quote.hasQuoteUtcTime()) {
                    defaultTimestamp = serverTimeOffset + quote.getQuoteUtcTime();
                }
                trades[i] = new HistoricalDataSet.TradeEvent(TimeUnit.MILLISECONDS.toNanos(defaultTimestamp), scaledToTicks(quote.getPrice()), quote.getVolume(), 0);
            }
            callbacks.onHistory(new HistoricalDataSet(this.symbol, trades));
        }

        /**
         * Sends the open, high, low and close of one bar converted from scaled units to ticks.
         */
        public void onTimeBar(Proto.TimeBar latestBar) {
            callbacks.onConfig(
                    new BarMessage(
                            this.symbol,
                            scaledToTicks(latestBar.getOpenPrice()),
                            scaledToTicks(latestBar.getHighPrice()),
                            scaledToTicks(latestBar.getLowPrice()),
                            scaledToTicks(latestBar.getClosePrice())
                    )
            );
        }

        /**
         * Position figures merged from two sources: onPriceLevel writes position, avgPrice and
         * order counts, while refreshPosition rewrites closedQty, realizedPnl and openPnl.
         */
        final class PositionStats {
            private int closedQty;
            int position;
            double avgPrice;
            int buyOrders;
            int sellOrders;
            int workingQty;
            double realizedPnl;
            double openPnl;
        }
    }

    /**
     * Running totals per currency, kept by onBalanceUpdate as the sum of the latest balance and
     * market value of every balance record in that currency.
     */
    final class CurrencyBalance {
        double balance = 0.0;
        double marketValue = 0.0;

        private CurrencyBalance() {}
    }

    /**
     * Filled together with idToSymbol in onContractMetadata and cleared by close and onClosed;
     * order methods that need a contract resolve the symbol through it.
     */
    private final HashMap<String, Integer> symbolToId = new HashMap<>();
    private final HashMap<Integer, String> idToSymbol = new HashMap<>();
    private final HashMap<Integer, ContractState> contracts = new HashMap<>();
    private final HashSet<Integer> activeIds = new HashSet<>();
    private final HashMap<String, Double> currencyRates = new HashMap<>();
    /**
     * Caches the label found for a chain order id so later status updates of that chain resolve
     * without the client order id lookup.
     */
    private final HashMap<String, String> chainOrderIds = new HashMap<>();
    /**
     * Maps each generated client order id to the order id supplied by the caller, filled before an
     * order is sent so its first status update can be labelled.
     */
    private final HashMap<String, String> clOrderLabels = new HashMap<>();
    private final ExtendedDataListener callbacks;

    private OrderManager client;
    private int accountId = 0;
    /**
     * Base time set by onTimestamp and added to every relative server time: quote times, fills,
     * order statuses and position dates.
     */
    private long serverTimeOffset = 0;
    /**
     * Latest statement date seen on a balance; refreshPosition counts only matched trades dated
     * after it as realized today.
     */
    private long statementDate = 0;

    private final HashMap<Integer, Proto.Balance> balancesById = new HashMap<>();
    private final HashMap<String, CurrencyBalance> balancesByCurrency = new HashMap<>();
    /**
     * Contract states carried across a reconnect, keyed by symbol; onAccounts requests these
     * symbols again and onContractMetadata reuses the state instead of creating a new one.
     */
    private final HashMap<String, ContractState> pendingSymbols = new HashMap<>();

    public CqgWebApiAdapter(final ExtendedDataListener callbacks) {
        this.callbacks = callbacks;
        this.callbacks.onMarker(this);
    }

    /**
     * Marking the state unsubscribed stops on_trade callbacks for it and keeps onClosed from
     * carrying it over to the next connection.
     */
    public void unsubscribe(final String symbol) {
        final Integer cqgSymbolId = this.symbolToId.get(symbol);
        final ContractState contractState = this.contracts.get(cqgSymbolId);
        if (cqgSymbolId != null) {
            client.unsubscribeContract(cqgSymbolId);
            activeIds.remove(cqgSymbolId);
            contractState.subscribed = false;
        }
    }

    /**
     * Returns an empty string for an unknown symbol and throws for a display scale outside the
     * handled ranges 0 to 15, 101 to 110 and 201 to 205.
     */
    public String formatPrice(final String symbol, final double value) {
        final Integer cqgSymbolId = this.symbolToId.get(symbol);
        ContractState contractState = this.contracts.get(cqgSymbolId);
        if (contractState == null) {
            return "";
        }
        int displayScale = contractState.displayScale;
        // Decimal display: the number of decimals is the larger of the display scale and the
        // decimals needed by the tick size.
        if (0 <= displayScale && displayScale <= 15) {
            // Example: tick size 0.25 formats as "0.2500000"; the last character that is not '0'
            // is the '5' at index 3, so the tick needs 3 - 1 = 2 decimals and a display scale of 2
            // gives "%.2f".
            String str = String.format(Locale.US, "%.7f", contractState.getTickSize());
            int decimalsCount = 0;
            for (int i = 0; i < str.length(); i++) {
                if (str.charAt(i) != '0') {
                    decimalsCount = i;
                }
            }
            decimalsCount = Math.max(displayScale, decimalsCount - 1);
            return String.format(Locale.US, "%." + decimalsCount + "f", value);
        } else if (101 <= displayScale && displayScale <= 110) {
            return formatFraction(value, (int) Math.pow(2, displayScale - 100), 1);
        } else {
            // These cases split each 32nd or 64th into 2, 4 or 8 steps, formatted by
            // formatFraction with that step.
            switch (displayScale) {
                case 201:
                    return formatFraction(value, 32, 2);
                case 202:
                    return formatFraction(value, 32, 4);
                case 203:
                    return formatFraction(value, 32, 8);
                case 204:
                    return formatFraction(value, 64, 2);
                case 205:
                    return formatFraction(value, 64, 4);
                default:
            }
        }
        throw new RuntimeException("Unknown price format alias=" + symbol + " price=" + value);
    }

    /**
     * Formats a price as whole part, an apostrophe, the zero-padded count of 1/denominator units
     * and, when step is above 1, a digit group for the partial unit. Example: 101.515625 with
     * denominator 32 and step 2 rounds to 6497 half-32nds, giving 101, 33 left, 16 whole 32nds and
     * one half, so "101'165".
     */
    private String formatFraction(final double value, final int denominator, int step) {
        // The value is rounded to the finest unit, 1/(denominator*step), before splitting, so
        // prices between units snap to the nearest one.
        int normValue = (int) Math.round(value * denominator * step);
        StringBuilder out = new StringBuilder();
        if (normValue < 0) {
            normValue *= -1;
            out.append("-");
        }
        // The remainder is always non-negative because the sign was taken off first.
        int major = normValue / (denominator * step);
        int minor = normValue % (denominator * step);
        out.append(major);
        // The padding width grows with the denominator: one digit up to 8, two up to 64, three up
        // to 512, else four.
        int size = denominator <= 8 ? 1 : (denominator <= 64 ? 2 : (denominator <= 512 ? 3 : 4));
        // Despite its name this is the remainder in sub-steps, not a sign; it becomes the
        // fractional part of the unit.
        int sign = minor % step;
        out.append("'" + String.format("%0" + size + "d", (minor / step)));
        if (step != 1) {
            size = step == 2 ? 1 : (step == 4 ? 2 : 3);
            // Scales the remainder to a decimal fraction of one unit: step 4 with remainder 3
            // gives 100 * 3 / 4 = 75, written as two digits.
            int value2 = (step == 2 ? 10 : (step == 4 ? 100 : 1000)) * sign / step;
            out.append(String.format("%0" + size + "d", value2));
        }
        return out.toString();
    }

    /**
     * Any existing client is closed first, so only one connection is live; this adapter registers
     * as the listener before start so no early message is missed.
     */
    public void connect(String user, String pass, boolean demo, boolean connectWithLogin2) {
        if (this.client != null) {
            this.client.close();
        }

        // A configured server address overrides the demo or live choice.
        this.client = new OrderManager(AppConfig.cqgServer != null ? URI.create(AppConfig.cqgServer) : demo
                ? URI.create("wss://demoapi.cqg.com/")
                : URI.create("wss://api.cqg.com:443/"),
                user, pass, connectWithLogin2);
        this.client.addListener(this);
        this.client.start();
    }

    /**
     * Symbol and contract maps are cleared before the client is closed; closing an unconnected
     * socket is only logged.
     */
    public void close() {
        this.symbolToId.clear();
        this.idToSymbol.clear();
        this.contracts.clear();
        try {
            if (this.client != null) {
                this.client.close();
            }
        } catch (final WebsocketNotConnectedException e) {
            Log.warn("in CqgWebApiAdapter#fini", e);
        }
    }

    /**
     * Returns the client order id for a plain order, or null when the order goes the bracket path
     * or the symbol is unknown. Prices are NaN when absent, which buildOrder uses to pick the
     * order type.
     */
    public String placeOrder(final String symbol,
                             final String orderId,
                             final boolean whichSide,
                             final double limitPrice,
                             final double stopPrice,
                             final int slippage,
                             final int takePlanLevel,
                             final int stopLossLevel,
                             final String takeProfitId,
                             final String stopLossId,
                             final int duration,
                             final int quantity,
                             String durationType) {
        // A non-zero take-profit or stop-loss level sends the order as a bracket, encoding the
        // side as the sign of the quantity.
        if (takePlanLevel != 0 || stopLossLevel != 0) {
            placeBracketOrder(symbol, orderId, whichSide ? quantity : -quantity, limitPrice, stopPrice, takePlanLevel, stopLossLevel, takeProfitId, stopLossId, durationType);
            return null;
        }

        if (!this.symbolToId.containsKey(symbol)) {
            return null;
        }
        final int cqgSymbolId = this.symbolToId.get(symbol);
        final ContractState contractState = this.contracts.get(cqgSymbolId);

        // IOC is sent as the FAK duration
        if (durationType.equals(OrderDuration.IOC.name())) {
            durationType = "FAK";
        }

        Proto.Order.Builder orderBuilder = this.buildOrder(cqgSymbolId, quantity, whichSide, limitPrice, stopPrice, contractState, Proto.Order.Duration.valueOf(durationType));
        // The caller's id is stored under the generated client id before sending, so status
        // updates arriving right after can already be labelled.
        this.clOrderLabels.put(orderBuilder.getClOrderId(), orderId);
        client.placeOrder(orderBuilder);
        return orderBuilder.getClOrderId();
    }

    /**
     * All arrays are read in parallel up to orderIds.length, and every order uses the contract of
     * the first symbol. Orders are sent as one OCO group for "oco" or through placeBracketGroup
     * for "oso".
     */
    public void placeOrderGroup(final String groupType,
                                final String[] symbols,
                                final String[] orderIds,
                                final boolean[] whichSides,
                                final double[] limitPrices,
                                final double[] stopPrices,
                                final int[] takePlanLevels,
                                final int[] stopLossLevels,
                                final int[] slippages,
                                final String[] takeProfitIds,
                                final String[] stopLossIds,
                                final int[] durations,
                                final int[] quantities,
                                final String[] durationTypes) {
        Proto.Order.Builder[] requests = new Proto.Order.Builder[orderIds.length];
        int cqgSymbolId = this.symbolToId.get(symbols[0]);
        final ContractState contractState = this.contracts.get(cqgSymbolId);
        for (int i = 0; i < orderIds.length; ++i) {
            Proto.Order.Duration duration = Proto.Order.Duration.valueOf(durationTypes[i]);
            Proto.Order.Builder orderBuilder = this.buildOrder(cqgSymbolId, quantities[i], whichSides[i], limitPrices[i], stopPrices[i], contractState, duration);
            clOrderLabels.put(orderBuilder.getClOrderId(), orderIds[i]);
            requests[i] = orderBuilder;
        }
        // Any other group type builds the orders and records their labels without sending them.
        if ("oco".equals(groupType)) {
            client.placeOcoGroup(requests);
        } else if ("oso".equals(groupType)) {
            client.placeBracketGroup(requests);
        }
    }

    /**
     * Unknown symbols are ignored; both prices are converted to server-scaled units before the
     * client call.
     */
    public void modifyOrderPrices(final String symbol, final String orderId, final double limitPrice, final double stopPrice) {
        if (!this.symbolToId.containsKey(symbol)) {
            return;
        }
        final int cqgSymbolId = this.symbolToId.get(symbol);
        final ContractState contractState = this.contracts.get(cqgSymbolId);
        this.client.modifyOrderPrices(cqgSymbolId, orderId, contractState.toTicks(limitPrice), contractState.toTicks(stopPrice));
    }

    /**
     * Looks the symbol up without a presence check and passes the whole contract state to the
     * client.
     */
    public void modifyOrderQuantity(final String symbol, final String orderId, final int quantity) {
        final int cqgSymbolId = this.symbolToId.get(symbol);
        final ContractState contractState = this.contracts.get(cqgSymbolId);
        this.client.moveOrderToLevel(orderId, contractState, quantity);
    }

    /**
     * Sends an entry order plus optional take-profit and stop-loss legs on the opposite side. The
     * sign of qty gives the side and its absolute value the size of all three orders.
     */
    public void placeBracketOrder(final String symbol,
                                  final String orderId,
                                  final int qty,
                                  final Double realPrice,
                                  final Double stopPrice,
                                  final int takeProfitLevel,
                                  final int stopLossLevel,
                                  final String takeProfitId,
                                  final String stopLossId,
                                  String durationType) {
        final int cqgSymbolId = this.symbolToId.get(symbol);
        final ContractState contractState = this.contracts.get(cqgSymbolId);

        // IOC is sent as the FAK duration
        if (durationType.equals(OrderDuration.IOC.name())) {
            durationType = "FAK";
        }
        Proto.Order.Duration duration = Proto.Order.Duration.valueOf(durationType);
        // Zero quantity counts as a sell.
        final boolean whichSide = qty > 0;

        // The leg offsets are measured from a base price in scaled units: the last trade price by
        // default, replaced by the limit price and then by the stop price when they are set, so a
        // stop price wins over a limit price.
        int basePrice = contractState.getLastPrice();
        if (!realPrice.isNaN()) {
            basePrice = contractState.toTicks(realPrice);
        }
        if (!stopPrice.isNaN()) {
            basePrice = contractState.toTicks(stopPrice);
        }
        // Example: a buy with base 450000, tick size 0.25, price scale 0.01, take-profit level 8
        // and stop-loss level 4 gives a take profit at 450000 + 200 = 450200 and a stop loss at
        // 450000 - 100 = 449900.
        int takeProfitPrice = whichSide ? basePrice + contractState.ticksToScaled(takeProfitLevel) : basePrice - contractState.ticksToScaled(takeProfitLevel);
        int stopLossPrice = whichSide ? basePrice - contractState.ticksToScaled(stopLossLevel) : basePrice + contractState.ticksToScaled(stopLossLevel);

        Proto.Order.Builder orderBuilder = this.buildOrder(cqgSymbolId, Math.abs(qty), whichSide, realPrice, stopPrice, contractState, duration);
        // The entry's client order id gets the prefix "b|", and the label below is stored under
        // the prefixed id.
        orderBuilder.setClOrderId("b|" + orderBuilder.getClOrderId());
        // Passing 0 as the limit price and NaN as the stop makes buildOrder create a limit order,
        // whose price is then replaced by the computed take-profit price; the stop-loss leg
        // mirrors this with a stop order.
        Proto.Order.Builder takeProfit = this.buildOrder(cqgSymbolId, Math.abs(qty), !whichSide, 0, Double.NaN, contractState, duration).setLimitPrice(takeProfitPrice);
        Proto.Order.Builder stopLoss = this.buildOrder(cqgSymbolId, Math.abs(qty), !whichSide, Double.NaN, 0, contractState, duration).setStopPrice(stopLossPrice);

        clOrderLabels.put(orderBuilder.getClOrderId(), orderId);
        clOrderLabels.put(takeProfit.getClOrderId(), takeProfitId);
        clOrderLabels.put(stopLoss.getClOrderId(), stopLossId);

        // A leg whose level is 0 is passed as null, so only the configured legs are sent.
        client.placeBracketOrder(orderBuilder,
                takeProfitLevel == 0 ? null : takeProfit,
                stopLossLevel == 0 ? null : stopLoss);
    }

    /**
     * Sends a quantity change through modifyOrderQty; the symbol is looked up without a presence
     * check.
     */
    public void cancelQuantity(final String symbol, final String orderId, final int quantity) {
        final int cqgSymbolId = this.symbolToId.get(symbol);
        this.client.modifyOrderQty(cqgSymbolId, orderId, quantity);
    }

    /**
     * Unknown symbols are ignored.
     */
    public void cancelOrder(final String symbol, final String orderId) {
        if (!this.symbolToId.containsKey(symbol)) {
            return;
        }
        final int cqgSymbolId = this.symbolToId.get(symbol);
        this.client.cancelOrder(cqgSymbolId, orderId);
    }

    /**
     * Forwards the text form of every raw server message.
     */
    @Override
    public void onServerMessage(Proto.ServerMsg serverMsg) {
        this.callbacks.onRawData(serverMsg.toString());
    }

    /**
     * The time received becomes the base for all relative server times, and the connection is
     * reported as established.
     */
    @Override
    public void onTimestamp(long time) {
        this.serverTimeOffset = time;
        this.callbacks.on_aux("CQG Web API successfully connected.");
    }

    /**
     * Despite the name, this reports a failed connection as a warning together with the
     * reconnectable flag.
     */
    @Override
    public void onSubscribed(String cause, boolean reconnectable) {
        this.callbacks.on_warn("CQG Web API connection failed: " + cause, reconnectable);
    }

    /**
     * When reconnecting is true the callback gets a forced-disconnection close message; otherwise
     * a plain disconnect notice.
     */
    @Override
    public void onUnsubscribed(String cause, boolean reconnecting) {
        if (reconnecting) {
            this.callbacks.onCancel("Bookmap will close. Forced disconnection: " + cause);
        } else {
            this.callbacks.on_aux("CQG Web API disconnected: " + cause);
        }
    }

    @Override
    public void onSymbolMapped(String symbol, String description) {
        // Reports the symbol with only its description; the final false separates this from the
        // full report in onContractMetadataFor.
        callbacks.onInstrumentData(symbol, "", "", description, null, null, null, null, null, null, false);
    }

    /**
     * Expects onContractMetadata to have stored the contract already, since the state is
     * dereferenced without a null check. It marks the contract active and subscribed, reports it
     * once, and replays its working orders.
     */
    @Override
    public void onContractMetadataFor(String instrument, Proto.ContractMetadata metadata) {
        final int id = metadata.getContractId();
        final ContractState contractState = this.contracts.get(id);
        this.activeIds.add(id);
        contractState.subscribed = true;
        // A symbol that was pending from a reconnect was already reported before, so the
        // instrument data is sent only for a fresh subscription.
        if (this.pendingSymbols.remove(instrument) == null) {
            String exchange = "";
            try {
                // The exchange is carried in unknown field 44
                exchange = metadata.getUnknownFields().asMap().get(44).getLengthDelimitedList().get(0).toStringUtf8();
            } catch (Exception e) {
                Log.error("Failed to get exchange of " + instrument, e);
            }
            callbacks.onInstrumentData(
                    instrument,
                    "",
                    "",
                    metadata.getContractSymbol(),
                    exchange,
                    metadata.getCfiCode(),
                    contractState.getSymbol(),
                    contractState.getDescription(),
                    contractState.getTickSize(),
                    contractState.getTickValueRatio(),
                    true
            );
        }

        // Init existing orders
        for (Proto.OrderStatus status : this.client.getOrdersForContract(id)) {
            // Only working orders are replayed, priced with their limit price, else stop price,
            // else the current quote on the order's side.
            if (Proto.OrderStatus.Status.valueOf(status.getStatus()) == Proto.OrderStatus.Status.WORKING) {
                Proto.Order order = status.getOrder();
                this.callbacks.onLevel(contractState.getSymbol(),
                        status.getChainOrderId(),
                        order.getSide() == 1,
                        contractState.resolvePrice(this.orderLimitOrStopPrice(order), order.getSide() == 1),
                        status.getRemainingQty());
            }
        }
    }

    /**
     * Returns Integer.MIN_VALUE when the order has neither price, which resolvePrice turns into
     * the current quote.
     */
    private int orderLimitOrStopPrice(Proto.Order order) {
        return order.hasLimitPrice() ? order.getLimitPrice() : order.hasStopPrice() ? order.getStopPrice() : Integer.MIN_VALUE;
    }

    /**
     * Registers a contract under its id and symbol; the first message for an id wins and later
     * ones are ignored.
     */
    @Override
    public void onContractMetadata(Proto.ContractMetadata metadata) {
        final int id = metadata.getContractId();
        if (this.contracts.containsKey(id)) {
            // Duplicate
            return;
        }
        final String symbol = metadata.getContractSymbol();
        final double tickSize = metadata.getTickSize();
        final double priceScale = metadata.getCorrectPriceScale();
        final String currency = metadata.getCurrency();
        // Value of one price unit, used to turn price differences into money: tick value 12.5 on a
        // 0.25 tick gives 50.
        final double tickValueRatio = metadata.getTickValue() / tickSize;
        final int displayScale = metadata.getDisplayPriceScale();
        final String description = metadata.getDescription();
        this.symbolToId.put(symbol, id);
        this.idToSymbol.put(id, symbol);
        // A state parked for this symbol across a reconnect is reused so its subscription flag,
        // depth levels and trade-side history carry over; its scaling comes from the earlier
        // metadata.
        ContractState contractState = this.pendingSymbols.get(symbol);
        if (contractState == null) {
            contractState = new ContractState(tickSize, priceScale, tickValueRatio, displayScale, symbol, currency, description);
        }
        this.contracts.put(id, contractState);
    }

    /**
     * Messages for unknown contracts are dropped. Quotes are applied in order, and depth updates
     * are sent only after every quote is seen, so both sides use the final best bid and ask of the
     * message.
     */
    @Override
    public void onMarketData(Proto.RealTimeMarketData marketData) {
        final int cqgSymbolId = marketData.getContractId();
        final ContractState contractState = this.contracts.get(cqgSymbolId);
        if (contractState == null) {
            return;
        }
        // The total volume is stored before the quotes are handled so trades in the same message
        // report the new total.
        if (marketData.hasMarketValues()) {
            final Proto.MarketValues marketValues = marketData.getMarketValues();
            if (marketValues.hasTotalVolume()) {
                contractState.setTotalVolume(marketValues.getTotalVolume());
            }
        }
        // Only an explicit snapshot flag set to true triggers a full replace of the depth sides.
        final boolean isSnapshot = marketData.hasIsSnapshot() && marketData.getIsSnapshot();
        // Quote times carry forward within the message: a quote without a time uses the last one
        // seen, starting from serverTimeOffset.
        long quoteTime = serverTimeOffset;
        List<Proto.Quote> forUpdateBid = new ArrayList<>();
        List<Proto.Quote> forUpdateAsk = new ArrayList<>();
        for (Proto.Quote quote : marketData.getQuoteList()) {
            if (quote.hasQuoteUtcTime()) {
                quoteTime = serverTimeOffset + quote.getQuoteUtcTime();
            }
            // Type 0 is handled as a trade, types 1 and 2 replace the best bid or ask and also
            // update depth, types 3 and 4 update depth only; other types are ignored.
            switch (quote.getType()) {
                case 0:
                    // Each trade refreshes the position so open P&L follows the latest trade
                    // price.
                    contractState.onTrade(quote, quoteTime);
                    refreshPosition(cqgSymbolId);
                    break;
                case 1:
                    contractState.setBidQuote(quote);
                    forUpdateBid.add(quote);
                    break;
                case 2:
                    contractState.setAskQuote(quote);
                    forUpdateAsk.add(quote);
                    break;
                case 3:
                    forUpdateBid.add(quote);
                    break;
                case 4:
                    forUpdateAsk.add(quote);
                    break;
            }
        }

        contractState.updateDepth(true, forUpdateBid, isSnapshot);
        contractState.updateDepth(false, forUpdateAsk, isSnapshot);
    }

    /**
     * Keeps only type 0 quotes, the same type handled as a trade in onMarketData, and passes them
     * on as history; unknown contracts and empty reports are ignored.
     */
    @Override
    public void onTimeAndSales(int id, Proto.TimeAndSalesReport report) {
        ContractState contractState = contracts.get(id);
        if (contractState == null || report.getQuoteCount() == 0) {
            return;
        }
        List<Proto.Quote> timeAndSales = new ArrayList<>(report.getQuoteCount());
        for (Proto.Quote quote : report.getQuoteList()) {
            switch (quote.getType()) {
                case 0:
                    timeAndSales.add(quote);
                    break;
                default:
                    break;
            }
        }

        contractState.onTimeAndSales(timeAndSales);
    }

    /**
     * Unknown contracts and empty reports are ignored, so the get on the Optional always finds a
     * bar.
     */
    @Override
    public void onTimeBar(int id, Proto.TimeBarReport report) {
        ContractState contractState = contracts.get(id);
        if (contractState == null || report.getTimeBarCount() == 0) {
            return;
        }
        // Sorting by bar time, newest first, and taking the first element selects the most recent
        // bar.
        Proto.TimeBar latestBar = report.getTimeBarList().stream()
                .sorted((s1, s2) -> Long.compare(s2.getBarUtcTime(), s1.getBarUtcTime()))
                .findFirst().get();
        contractState.onTimeBar(latestBar);
    }

    /**
     * Chooses the account on the first call and keeps it on later ones, reports it, re-requests
     * parked symbols and then tells the listener to start.
     */
    @Override
    public void onAccounts(List<Proto.Account> accountsList) {
        // Zero means no account chosen yet; with a single account index 0 is used without asking.
        if (this.accountId == 0) {
            int index = 0;
            if (accountsList.size() > 1) {
                StringBuilder accountsText = new StringBuilder();
                for (int i = 0; i < accountsList.size(); i++) {
                    Proto.Account account = accountsList.get(i);
                    if (i != 0) {
                        accountsText.append(',');
                    }
                    accountsText.append(account.getBrokerageAccountId()).append('/').append(account.getName());
                }
                // The listener gets a comma-separated list of "brokerage id/name" pairs and
                // returns the index of the account to use.
                index = this.callbacks.onLookup(accountsText.toString());
            }
            this.accountId = accountsList.get(index).getAccountId();
        }
        Proto.Account account = null;
        // Finds the chosen account in the current list; if ids repeat the last match wins.
        for (int i = 0; i < accountsList.size(); i++) {
            Proto.Account a = accountsList.get(i);
            if (a.getAccountId() == this.accountId) {
                account = a;
            }
        }
        this.accountId = account.getAccountId();
        String accountName = account.getName();
        String accountId = account.getBrokerageAccountId();
        // The message of the brokerage record for the account is passed as the account's master
        // currency.
        String masterCurrency = this.client.getBrokerage(this.accountId).getMessage();
        this.callbacks.onOrderRequest(String.valueOf(this.accountId), accountName, accountId, masterCurrency);
        // Symbols parked during a reconnect are requested again now that an account is known.
        for (final String symbol : this.pendingSymbols.keySet()) {
            this.client.requestSymbol(symbol);
        }
        // The account id is set on the client before pause and stop are called, and onStart is
        // sent only after both.
        this.client.setAccountId(this.accountId);
        this.client.pause();
        this.client.stop();

        this.callbacks.onStart();
    }

    /**
     * Copies the client's aggregated position and order counts into the contract's stats and
     * republishes its status; the contract must already be registered.
     */
    @Override
    public void onPriceLevel(int id, int pos, double avgBuyPrice, int buyOrderCount, int sellOrderCount, int workingOrdersCount) {
        final ContractState contractState = this.contracts.get(id);
        final ContractState.PositionStats stats = contractState.getStats();
        stats.position = pos;
        stats.avgPrice = avgBuyPrice;

        stats.buyOrders = buyOrderCount;
        stats.sellOrders = sellOrderCount;
        stats.workingQty = workingOrdersCount;
        publishStatus(id);
    }

    /**
     * Stores the latest position status and recomputes realized and open P&L from it.
     */
    @Override
    public void onPositionStatus(Proto.PositionStatus positionStatus) {
        final int id = positionStatus.getContractId();
        final ContractState contractState = this.contracts.get(id);
        assert contractState != null;
        contractState.setPositionStatus(positionStatus);
        this.refreshPosition(id);
    }

    /**
     * Acks for contracts without a symbol mapping are ignored; the price is resolved through the
     * order side when the ack carries no price.
     */
    @Override
    public void onOrderAck(int id, String chainOrderId, boolean isBuy, int limitPrice, int quantity) {
        if (!this.idToSymbol.containsKey(id)) {
            return;
        }
        final String symbol = this.idToSymbol.get(id);
        final ContractState contractState = this.contracts.get(id);
        this.callbacks.onLevel(symbol, chainOrderId, isBuy, contractState.resolvePrice(limitPrice, isBuy), quantity);
    }

    @Override
    public void onOrderAckExtended(int id, String orderId, boolean isBuy, int price, int qty, int filled) {
        if (!this.idToSymbol.containsKey(id)) {
            return;
        }
        final String symbol = this.idToSymbol.get(id);
        final ContractState contractState = this.contracts.get(id);
        this.callbacks.onLevelExtended(symbol, orderId, contractState.resolvePrice(price, isBuy), qty, filled);
    }

    /**
     * The fill price is scaled to a real price, and the fill time is made absolute with
     * serverTimeOffset before both callbacks.
     */
    @Override
    public void onFill(int id, String exchangeOrderId, int filledPriceScaled, int filledQty, long timeStamp, String tradeId) {
        if (!this.idToSymbol.containsKey(id)) {
            return;
        }
        final String symbol = this.idToSymbol.get(id);
        final ContractState contractState = this.contracts.get(id);
        this.callbacks.onOrderExecuted(filledQty, contractState.ticksToPrice(filledPriceScaled), exchangeOrderId, timeStamp + this.serverTimeOffset, tradeId);
        this.callbacks.onQuote(symbol, exchangeOrderId, contractState.ticksToPrice(filledPriceScaled), filledQty);
    }

    @Override
    public void onRequestId(int symbolId, String orderId) {
        if (!this.idToSymbol.containsKey(symbolId)) {
            return;
        }
        final String symbol = this.idToSymbol.get(symbolId);
        this.callbacks.onPairRemoved(symbol, orderId);
    }

    /**
     * The reject text is reported even when the contract is unknown; the rejected order itself is
     * reported only for known contracts.
     */
    @Override
    public void onOrderReject(int id, String orderId, boolean whichSide, int stopPrice, int qty, String rejectText) {
        if (rejectText != null) {
            this.callbacks.on_warn(rejectText, true);
        }
        if (!this.idToSymbol.containsKey(id)) {
            return;
        }
        final String symbol = this.idToSymbol.get(id);
        final ContractState contractState = this.contracts.get(id);
        this.callbacks.on_order_rejected(symbol, orderId, whichSide, contractState.resolvePrice(stopPrice, whichSide), qty);
    }

    @Override
    public void onRequestCancelled(int symbolId, String orderId) {
        if (!this.idToSymbol.containsKey(symbolId)) {
            return;
        }
        final String symbol = this.idToSymbol.get(symbolId);
        this.callbacks.onPair(symbol, orderId);
    }

    @Override
    public void onRequestResult(int orderID, String symbol, String additionalInfo) {
        if (!this.idToSymbol.containsKey(orderID)) {
            return;
        }
        final String symbolFromId = this.idToSymbol.get(orderID);
    }

    @Override
    public void onRequestFailed(int orderId, String label, String message) {
        if (!this.idToSymbol.containsKey(orderId)) {
            return;
        }
        final String symbol = this.idToSymbol.get(orderId);
        Log.warn("Order modification rejected:" + symbol + " " + label + " " + message);
    }

    /**
     * Keeps per-currency totals up to date by replacing the earlier record with the same id.
     * Example: USD balance id 7 going from 1000 to 1200 subtracts 1000 and adds 1200, changing the
     * total by +200.
     */
    @Override
    public void onBalanceUpdate(Proto.Balance b) {
        final int id = b.getId();
        final String currency = b.getCurrency();
        // The latest statement date decides which matched trades refreshPosition treats as new.
        this.statementDate = b.getStatementDate();

        CurrencyBalance currencyPnl = this.balancesByCurrency.get(currency);
        if (currencyPnl == null) {
            currencyPnl = new CurrencyBalance();
            this.balancesByCurrency.put(currency, currencyPnl);
        }
        final Proto.Balance old = this.balancesById.get(id);
        if (old != null) {
            currencyPnl.balance -= old.getBalance();
            currencyPnl.marketValue -= old.getMvo();
        }
        this.balancesById.put(id, b);
        currencyPnl.balance += b.getBalance();
        currencyPnl.marketValue += b.getMvo();

        this.publishBalances();

        // A balance change affects every contract's figures, so all positions are recomputed and
        // republished.
        for (final int cqgSNumber : this.contracts.keySet()) {
            this.refreshPosition(cqgSNumber);
        }
    }

    /**
     * The master currency is reported through onRemove, and each rate is passed on and stored.
     */
    @Override
    public void onCurrencyRates(Proto.BrokerageCurrencyRates brokerageCurrencyRates) {
        callbacks.onRemove(brokerageCurrencyRates.getMasterCurrency());
        for (Proto.CurrencyRate cr : brokerageCurrencyRates.getCurrencyRateList()) {
            callbacks.onPrice(cr.getCurrency(), cr.getRate());
            currencyRates.put(cr.getCurrency(), cr.getRate());
        }
        // The master currency is stored with a null rate, which publishBalances turns into NaN.
        currencyRates.put(brokerageCurrencyRates.getMasterCurrency(), null);
    }

    @Override
    public void onMessage(String cause) {
        callbacks.on_warn(cause, true);
    }

    /**
     * Despite the name, this handles a dropped connection: the listener is stopped and warned that
     * a reconnect is under way.
     */
    @Override
    public void onReady() {
        callbacks.onStop();
        callbacks.on_warn("CQG Web API disconnected. Reconnecting...", true);
    }

    /**
     * Despite the name, this handles a completed reconnect: the listener is reset and all
     * per-connection state is dropped.
     */
    @Override
    public void onClosed() {
        callbacks.on_warn("Reconnected successfully", true);
        callbacks.onReset();
        // Subscribed contract states are parked by symbol so onAccounts can request them again and
        // onContractMetadata can reuse them.
        for (ContractState contractState : contracts.values()) {
            if (contractState.subscribed) {
                pendingSymbols.put(contractState.symbol, contractState);
            }
        }
        // Ids may differ on the new connection, so every id-keyed map is cleared; clearing the
        // balance maps avoids counting old records twice.
        symbolToId.clear();
        idToSymbol.clear();
        contracts.clear();
        activeIds.clear();
        balancesById.clear();
        balancesByCurrency.clear();
    }

    /**
     * Chooses the order type from which prices are set, NaN meaning absent: both gives stop-limit,
     * only a stop gives stop, only a limit gives limit, neither gives market. Prices are converted
     * to server-scaled units.
     */
    private Proto.Order.Builder buildOrder(final int cqgSymbolId,
                                           final int contractQty,
                                           final boolean whichSide,
                                           final double limitPrice,
                                           final double stopPrice,
                                           final ContractState contractState,
                                           final Proto.Order.Duration duration) {
        if (!Double.isNaN(stopPrice)) {
            if (!Double.isNaN(limitPrice)) {
                return client.createStopLimitOrder(cqgSymbolId, whichSide, contractState.toTicks(limitPrice), contractState.toTicks(stopPrice), contractQty, duration);
            } else {
                return client.createStopOrder(cqgSymbolId, whichSide, contractState.toTicks(stopPrice), contractQty, duration);
            }
        } else if (!Double.isNaN(limitPrice)) {
            return client.createLimitOrder(cqgSymbolId, whichSide, contractState.toTicks(limitPrice), contractQty, duration);
        } else {
            return client.createMarketOrder(cqgSymbolId, whichSide, contractQty, duration);
        }
    }

    /**
     * Recomputes closed quantity, realized P&L and open P&L from the stored position status, then
     * republishes balances and this contract's status; nothing happens before a position status
     * has arrived.
     */
    private void refreshPosition(final int cqgSNumber) {
        final ContractState contractState = this.contracts.get(cqgSNumber);
        final Proto.PositionStatus positionStatus = contractState.getPositionStatus();
        if (positionStatus == null) {
            return;
        }
        final ContractState.PositionStats stats = contractState.getStats();
        // The figures are rebuilt from scratch on each call, so repeated calls do not accumulate.
        stats.closedQty = 0;
        stats.realizedPnl = 0;
        stats.openPnl = 0;

        // A group's realized P&L is added only if at least one of its matched trades is dated
        // after the last statement date, while closedQty counts only those newer trades.
        for (Proto.PurchaseAndSalesGroup group : positionStatus.getPurchaseAndSalesGroupList()) {
            boolean hasNewTrades = false;
            for (Proto.MatchedTrade trade : group.getMatchedTradeList()) {
                if (trade.getStatementDate() > this.statementDate) {
                    stats.closedQty += Math.abs(trade.getQty());
                    hasNewTrades = true;
                }
            }
            if (hasNewTrades) {
                stats.realizedPnl += group.getRealizedProfitLoss();
            }
        }

        // Each open position gets its own P&L and is sent as a Trade2 through onFeatures; the long
        // or short flag comes from the position status and applies to all positions.
        for (Proto.OpenPosition position : positionStatus.getOpenPositionList()) {
            boolean isLong = !positionStatus.getIsShortOpenPosition();
            int posQty = position.getQty();
            // The entry price minus the last trade price converted from scaled units.
            double priceDiff = position.getPrice() - contractState.ticksToPrice(contractState.getLastPrice());
            // lastQuote starts as an empty default quote, so a zero last volume means no trade has
            // been seen and the open P&L is taken as 0.
            if (contractState.getLastVolume() == 0)
                priceDiff = 0;
            // Example: long entry 100, last trade 102, quantity 2 and value 50 per price unit give
            // (100 - 102) * -1 * 2 * 50 = 200.
            final double pnl = priceDiff * (isLong ? -1 : 1) * posQty * contractState.getTickValueRatio();
            // The P&L of this position travels in the fee field and the currency in the note.
            Trade2 pf = new Trade2();
            pf.setId(position.getId());
            pf.date = position.getStatementDate() + this.serverTimeOffset;
            pf.setSymbol(contractState.getSymbol());
            pf.isBuy = isLong;
            pf.size = posQty;
            pf.price = position.getPrice();
            pf.note = contractState.getCurrency();
            pf.fee = pnl;

            stats.openPnl += pnl;

            this.callbacks.onFeatures(pf);
        }
        this.publishBalances();
        this.publishStatus(cqgSNumber);
    }


    /**
     * Sends one balance callback per currency that has a balance record or at least one contract,
     * adding the contracts' realized and open P&L to the stored balance and market value.
     */
    public void publishBalances() {
        HashSet<String> currencyList = new HashSet<>();
        currencyList.addAll(balancesByCurrency.keySet());
        for (ContractState cs : contracts.values()) {
            currencyList.add(cs.getCurrency());
        }
        for (String currency : currencyList) {
            double accBalanceNotCalculated;
            double accBalance;
            double accPnl;

            accBalance = accBalanceNotCalculated = 0.0;
            accPnl = 0.0;
            // A currency known only from contracts starts with zero balance and market value.
            CurrencyBalance currencyPnl = this.balancesByCurrency.get(currency);
            if (currencyPnl != null) {
                accBalanceNotCalculated += currencyPnl.balance;
                accBalance += currencyPnl.marketValue;
            }

            // realizedPnl is added to the market-value figure and openPnl summed separately, only
            // for contracts in this currency.
            for (ContractState cs : contracts.values()) {
                if (!cs.getCurrency().equals(currency)) {
                    continue;
                }
                ContractState.PositionStats posPnl = cs.getStats();
                accBalance += posPnl.realizedPnl;
                accPnl += posPnl.openPnl;
            }

            // A currency with no rate yields 0.0, while the master currency, stored as null,
            // yields NaN.
            Double rate = currencyRates.getOrDefault(currency, 0.0);

            // Example: balance 1000, market value 50, realized 20 and open 30 give arguments 1070,
            // 70, 30, 1000 and a total of 1100.
            callbacks.onBalance(accBalanceNotCalculated + accBalance, accBalance, accPnl, accBalanceNotCalculated, accBalance + accPnl + accBalanceNotCalculated, currency, rate == null ? Double.NaN : rate);
        }
    }

    /**
     * Sends the contract's figures in two forms: one with total P&L and a formatted average price,
     * one with open and realized P&L apart and the currency.
     */
    private void publishStatus(int cqgSNumber) {
        ContractState contractState = this.contracts.get(cqgSNumber);
        ContractState.PositionStats posPnl = contractState.getStats();
        // A NaN average price is shown as "--"; the quantity passed is closed quantity plus
        // working quantity.
        callbacks.on_status(
                contractState.getSymbol(),
                posPnl.realizedPnl + posPnl.openPnl,
                posPnl.position,
                Double.isNaN(posPnl.avgPrice) ? "--" : String.format("%.10f", posPnl.avgPrice),
                posPnl.buyOrders,
                posPnl.sellOrders,
                posPnl.closedQty + posPnl.workingQty);

        callbacks.onStatus(
                contractState.getSymbol(),
                posPnl.openPnl,
                posPnl.realizedPnl,
                contractState.currency,
                posPnl.position,
                posPnl.avgPrice,
                posPnl.closedQty + posPnl.workingQty,
                posPnl.buyOrders,
                posPnl.sellOrders
        );
    }

    /**
     * Sends every status through onOrderUpdated, then onOrderSubmitted for working orders or
     * onOrderDetails for any other state; the order's contract must be registered.
     */
    @Override
    public void onOrderStatus(Proto.OrderStatus orderStatus, Proto.Order.OrderType orderOriginalType) {
        ContractState contractState = this.contracts.get(orderStatus.getOrder().getContractId());
        Proto.Order order = orderStatus.getOrder();
        Proto.OrderStatus.Status orderStatusStatus = Proto.OrderStatus.Status.valueOf(orderStatus.getStatus());

        // Labels come from the chain id cache first, then from the client order id, so the
        // caller's id survives client id changes within a chain.
        final String clId = resolveLabel(orderStatus.getChainOrderId(), order.getClOrderId());
        callbacks.onOrderUpdated(contractState.getSymbol(),
                orderStatus.getChainOrderId(),
                clId,
                order.getSide() == 1,
                orderOriginalType.toString(),
                order.hasLimitPrice() ? contractState.resolvePrice(order.getLimitPrice(), order.getSide() == 1) : Double.NaN,
                order.hasStopPrice() ? contractState.resolvePrice(order.getStopPrice(), order.getSide() == 1) : Double.NaN,
                orderOriginalType != Proto.Order.OrderType.valueOf(order.getOrderType()),
                orderStatus.getStatusUtcTime() + this.serverTimeOffset,
                orderStatus.getRemainingQty(),
                orderStatus.getFillQty(),
                contractState.ticksToPrice(orderStatus.getAvgFillPrice()),
                Proto.OrderStatus.Status.valueOf(orderStatus.getStatus()).name(),
                Proto.Order.Duration.valueOf(order.getDuration()).name()
        );

        // Only working orders go to onOrderSubmitted; every other state carries the text of the
        // last transaction status, or null when there is none.
        switch (orderStatusStatus) {
            case WORKING:
                callbacks.onOrderSubmitted(contractState.getSymbol(),
                        orderStatus.getChainOrderId(),
                        order.getSide() == 1,
                        contractState.resolvePrice(orderLimitOrStopPrice(order), order.getSide() == 1),
                        order.hasStopPrice() ? contractState.ticksToPrice(order.getStopPrice()) : Double.NaN,
                        Proto.Order.OrderType.valueOf(order.getOrderType()),
                        orderStatus.getRemainingQty(),
                        orderStatus.getStatusUtcTime() + this.serverTimeOffset,
                        Proto.OrderStatus.Status.valueOf(orderStatus.getStatus()),
                        Proto.Order.Duration.valueOf(order.getDuration()).name(),
                        order.getAccountId());
                break;
            default:
                String message = null;
                List<?> transactionStatuses = orderStatus.getTransactionStatusList();
                if (transactionStatuses != null) {
                    if (transactionStatuses.size() > 0) {
                        message = orderStatus.getTransactionStatus(transactionStatuses.size() - 1).getTextMessage();
                    }
                }
                callbacks.onOrderDetails(contractState.getSymbol(),
                        orderStatus.getChainOrderId(),
                        order.getSide() == 1,
                        contractState.resolvePrice(orderLimitOrStopPrice(order), order.getSide() == 1),
                        order.hasStopPrice() ? contractState.ticksToPrice(order.getStopPrice()) : Double.NaN,
                        Proto.Order.OrderType.valueOf(order.getOrderType()),
                        orderStatus.getRemainingQty(),
                        Proto.OrderStatus.Status.valueOf(orderStatus.getStatus()),
                        Proto.Order.Duration.valueOf(order.getDuration()).name(),
                        order.getAccountId(),
                        message,
                        orderStatus.getStatusUtcTime() + this.serverTimeOffset,
                        orderStatus.getTransactionStatusList(),
                        this.serverTimeOffset,
                        contractState.priceScale);
                break;
        }
    }

    /**
     * Returns null when neither map knows the order; a label found through the client id is cached
     * under the chain id for later updates.
     */
    private String resolveLabel(String chainOrderId, final String clId) {
        String label = chainOrderIds.get(chainOrderId);
        if (label != null) {
            return label;
        } else {
            label = clOrderLabels.get(clId);
            if (label != null) {
                chainOrderIds.put(chainOrderId, label);
            }
            return label;
        }
    }

    /**
     * Asks the client for the alias's contract; the metadata then arrives through
     * onContractMetadata and onContractMetadataFor.
     */
    public void releaseSymbol(String alias) {
        this.client.requestSymbol(alias);
    }
}
