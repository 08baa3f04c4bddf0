/*
 * Turns messages from a trading API session into callbacks on an ApiEventListener and builds
 * outgoing orders. Contract metadata creates a ContractState per contract id, and later market
 * data updates that state's best quotes and depth levels and yields trades with an inferred
 * aggressor side. Balance, position and price-level messages feed per-contract and per-currency
 * PnL figures, which are published as status and balance callbacks. onSymbolResolved,
 * onPriceLevel, onPositionStatus and order status handling expect onContractMetadata to have
 * stored the contract first, and onAccounts and order placement need session set. onReady clears
 * the lookup maps but keeps subscribed contracts in pendingContracts, so onAccounts can request
 * them again and onContractMetadata can reuse their state.
 */
package velox.bookmap;

import com.cqg.webapi.Proto;
import com.google.protobuf.ByteString;
import com.google.protobuf.UnknownFieldSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import velox.api.layer1.common.Log;

public final class CqgAdapter implements CqgEventListener, ApiCallbacks {
  /**
   * Per-currency running sums over all balance records: cash adds up each record's balance, and
   * marketValue adds up each record's Mvo figure.
   */
  final class BalanceTotals {
    double cash = 0.0D;
    
    double marketValue = 0.0D;
    
    private BalanceTotals() {}
  }
  
  /**
   * Per-contract state: factors for converting between real prices, scaled integer prices and tick
   * indexes, the latest best quotes and trade, the sorted depth levels, position figures and the
   * last inferred trade direction.
   */
  public final class ContractState {
    /**
     * onPriceLevel fills positionQty, averagePrice, buyQty, sellQty and workingQty from the
     * session, and recalculatePosition derives matchedQty, realizedPnl and openPnl; publishStatus
     * reports both groups.
     */
    final class PositionState {
      int positionQty;
      
      double averagePrice;
      
      int matchedQty;
      
      int buyQty;
      
      int sellQty;
      
      int workingQty;
      
      double realizedPnl;
      
      double openPnl;
    }
    
    final String symbol;
    
    public final double tickSize;
    
    /**
     * Multiplier from the scaled integer prices in messages to real prices, as used by priceOf and
     * the fill price conversions.
     */
    final double priceScale;
    
    /**
     * Contract tick value divided by tick size, set in onContractMetadata; open PnL multiplies a
     * real price difference by it.
     */
    final double tickValueRatio;
    
    public final int displayPriceScale;
    
    /**
     * Session total volume taken from market values; it is passed along with each trade callback.
     */
    int totalVolume;
    
    /**
     * Set once the symbol is resolved; trade callbacks are only sent while it is true, and onReady
     * keeps only subscribed contracts for re-subscription.
     */
    public boolean subscribed = false;
    
    /**
     * Starts as the default quote, so getPrice returns 0 until a best bid arrives.
     */
    public Proto.Quote bestBid;
    
    public Proto.Quote bestAsk;
    
    /**
     * A volume of 0 here means no trade has been seen yet, and recalculatePosition then values
     * open positions with no price difference.
     */
    public Proto.Quote lastTrade;
    
    final PositionState position;
    
    Proto.PositionStatus positionStatus;
    
    final String currency;
    
    final String description;
    
    /**
     * Bid tick indexes in descending order, so first() is the highest bid; asks ascend, so their
     * first() is the lowest ask.
     */
    private final TreeSet<Integer> bids;
    
    private final TreeSet<Integer> asks;
    
    /**
     * Aggressor side of the previous trade (1 buy, -1 sell, 0 unknown), used when neither the
     * quotes nor the last price decide.
     */
    int lastDirection;
    
    /**
     * Scaled price of the previous trade; NaN until the first trade, and because any comparison
     * with NaN is false that first trade falls back to lastDirection.
     */
    double lastPrice;
    
    /**
     * Converts a real price to the scaled integer used in orders: with priceScale 0.01, 4500.25
     * becomes 450025.
     */
    public final int toTicks(double price) {
      return (int)Math.round(price / this.priceScale);
    }
    
    /**
     * Converts a scaled price to a tick index: with priceScale 0.01 and tickSize 0.25, 450025
     * gives 4500.25 / 0.25 = 18001.
     */
    public final int toPrice(int scaledPrice) {
      return (int)Math.round(scaledPrice * this.priceScale / this.tickSize);
    }
    
    /**
     * Inverse of toPrice: tick index 18001 with tickSize 0.25 and priceScale 0.01 gives back
     * 450025.
     */
    public final int fromTicks(int ticks) {
      return (int)Math.round(ticks * this.tickSize / this.priceScale);
    }
    
    public final double priceOf(int ticks, boolean isBuy) {
      // Integer.MIN_VALUE means no price; the best ask (buy) or best bid (sell) is used instead
      if (ticks == Integer.MIN_VALUE) {
        if (isBuy) {
          ticks = this.bestAsk.getPrice();
        } else {
          ticks = this.bestBid.getPrice();
        } 
      } 
      // Example: 450025 scaled units at priceScale 0.01 give 4500.25.
      return this.priceScale * ticks;
    }
    
    /**
     * Applies one side's quotes to the depth level set and reports every change in a single
     * incremental callback holding parallel arrays of tick index and size, where size 0 deletes a
     * level. onMarketData updates the best quote before calling this, so the stale-level clearing
     * below compares against the new best.
     */
    public final void updateDepth(boolean isBid, List<Proto.Quote> quotes, boolean isSnapshot) {
      int length = quotes.size();
      TreeSet<Integer> levels = isBid ? this.bids : this.asks;
      Proto.Quote bestQuote = isBid ? this.bestBid : this.bestAsk;
      // Compared in tick-index units, the same units as the stored levels.
      int bestPrice = toPrice(bestQuote.getPrice());
      ArrayList<Integer> levelsToUpdate = new ArrayList<>();
      ArrayList<Integer> sizesToUpdate = new ArrayList<>();
      // The sign lets one comparison serve both sides: a bid above the best bid and an ask below
      // the best ask both count as beyond it.
      int sign = isBid ? 1 : -1;
      // levels beyond the best quote are cleared
      while (!levels.isEmpty() && levels.first().intValue() * sign > bestPrice * sign) {
        // Example: bids {102, 101, 100} and a new best bid of 101 poll 102 and report it with size
        // 0, leaving {101, 100}.
        levelsToUpdate.add(Integer.valueOf(levels.pollFirst().intValue()));
        sizesToUpdate.add(Integer.valueOf(0));
      } 
      // A snapshot replaces the whole side, so every remaining level is reported as deleted before
      // the quotes add theirs back.
      if (isSnapshot) {
        for (Integer level : levels) {
          levelsToUpdate.add(level);
          sizesToUpdate.add(Integer.valueOf(0));
        } 
        levels.clear();
      } 
      for (int b = 0; b < length; b++) {
        Proto.Quote quote = quotes.get(b);
        int price = toPrice(quote.getPrice());
        int size = (int)quote.getVolume();
        int index;
        // Each price may appear only once in the report, so an earlier entry for the same price,
        // such as a deletion queued above, is dropped and the quote's size wins.
        if ((index = levelsToUpdate.indexOf(Integer.valueOf(price))) != -1) {
          levelsToUpdate.remove(index);
          sizesToUpdate.remove(index);
        } 
        levelsToUpdate.add(Integer.valueOf(price));
        sizesToUpdate.add(Integer.valueOf(size));
        if (size == 0) {
          levels.remove(Integer.valueOf(price));
          continue;
        } 
        levels.add(Integer.valueOf(price));
      } 
      // Nothing is sent when the message brought no change for this side.
      if (!levelsToUpdate.isEmpty())
        CqgAdapter.this.callbacks.on_depth_incr(this.symbol, isBid, PrimitiveArrays.toIntArray(levelsToUpdate), PrimitiveArrays.toIntArray(sizesToUpdate)); 
    }
    
    /**
     * Builds one trade event per quote. Each quote's time is added to the logon base time, quotes
     * without a time reuse the previous time, and the millisecond result is converted to
     * nanoseconds.
     */
    public final void onTimeAndSalesQuotes(List<Proto.Quote> timeAndSales) {
      long defaultTimestamp = CqgAdapter.this.timeOffset;
      HistoricalData.TradeEvent[] trades = new HistoricalData.TradeEvent[timeAndSales.size()];
      for (int b = 0; b < trades.length; b++) {
        Proto.Quote quote;
        if ((quote = timeAndSales.get(b)).hasQuoteUtcTime())
          defaultTimestamp = CqgAdapter.this.timeOffset + quote.getQuoteUtcTime(); 
        trades[b] = new HistoricalData.TradeEvent(TimeUnit.MILLISECONDS.toNanos(defaultTimestamp), quote.getPrice(), quote.getVolume(), 0);
      } 
    }
    
    public ContractState(double tickSize, double priceScale, double tickValueRatio, int displayScale, String symbol, String currency, String description) {
      // Reverse order gives the descending bid set described at the bids field.
      this.bids = new TreeSet<>(Collections.reverseOrder());
      this.asks = new TreeSet<>();
      this.lastDirection = 0;
      // NaN marks that no trade price is known yet.
      this.lastPrice = Double.NaN;
      this.position = new PositionState();
      this.positionStatus = null;
      this.tickSize = tickSize;
      this.priceScale = priceScale;
      this.tickValueRatio = tickValueRatio;
      this.displayPriceScale = displayScale;
      this.symbol = symbol;
      this.currency = currency;
      this.description = description;
      // Default instances keep getPrice calls valid before any quote arrives.
      this.bestBid = Proto.Quote.getDefaultInstance();
      this.bestAsk = Proto.Quote.getDefaultInstance();
      this.lastTrade = Proto.Quote.getDefaultInstance();
    }
  }
  
  private final ApiEventListener callbacks;
  
  /**
   * Symbol and id maps are filled by onContractMetadata and cleared by onReady; order callbacks
   * ignore contract ids that are missing from idToSymbol.
   */
  public final HashMap<String, Integer> symbolToId = new HashMap<>();
  
  public final HashMap<Integer, String> idToSymbol = new HashMap<>();
  
  public final HashMap<Integer, ContractState> contracts = new HashMap<>();
  
  /**
   * Ids of contracts whose symbol has been resolved.
   */
  public final HashSet<Integer> contractIds = new HashSet<>();
  
  /**
   * Currency to conversion rate; the master currency is stored with a null rate, which
   * publishBalances reports as NaN.
   */
  private final HashMap<String, Double> currencyRates = new HashMap<>();
  
  /**
   * Chain order id to the caller's tag, filled lazily from clOrderIdToTag by
   * onOrderStatusWithType.
   */
  private final HashMap<String, String> chainOrderToTag = new HashMap<>();
  
  /**
   * Client order id to the caller's order id, filled when orders are built in placeCompoundOrders.
   */
  public final HashMap<String, String> clOrderIdToTag = new HashMap<>();
  
  /**
   * Must be set before onAccounts, onSymbolResolved or order placement, since those use it
   * directly.
   */
  public CqgTradeSession session;
  
  /**
   * 0 means no account has been chosen yet; onAccounts picks one the first time.
   */
  private int accountId = 0;
  
  /**
   * Logon time from onLogonTime; message times are added to it to give the timestamps passed to
   * callbacks.
   */
  private long timeOffset = 0L;
  
  /**
   * Statement date of the latest balance; recalculatePosition counts only matched trades after it.
   */
  private long lastStatementDate = 0L;
  
  /**
   * Latest Balance record per balance id, kept so that a replacement can subtract the old figures
   * from currencyTotals.
   */
  private final HashMap<Integer, Proto.Balance> positionTotals = new HashMap<>();
  
  private final HashMap<String, BalanceTotals> currencyTotals = new HashMap<>();
  
  /**
   * Symbol to state of contracts that were subscribed before a reconnect; onAccounts re-requests
   * them, and onContractMetadata reuses their state.
   */
  private final HashMap<String, ContractState> pendingContracts = new HashMap<>();
  
  private static boolean assertionsDisabled = !CqgAdapter.class.desiredAssertionStatus();
  
  public CqgAdapter(ApiEventListener callbacks) {
    this.callbacks = callbacks;
  }
  
  /**
   * Formats a price as whole part, apostrophe and fraction numerator, plus a decimal digit group
   * for sub-steps. Example: 101.515625 with denominator 32 and step 2 scales to 6497 units of
   * 1/64, giving major 101 and minor 33, numerator 16 in two digits and remainder 1 shown as 5, so
   * "101'165".
   */
  public static String formatPrice(double value, int denominator, int step) {
    int normValue = (int)(value * denominator * step + 0.5D);
    StringBuilder stringBuilder = new StringBuilder();
    if (normValue < 0) {
      normValue = -normValue;
      stringBuilder.append("-");
    } 
    int major = normValue / (denominator * step);
    int minor = normValue % (denominator * step);
    stringBuilder.append(major);
    int numerator = minor / step;
    // Numerator width fits the largest numerator: one digit up to eighths, two up to 64ths, three
    // up to 512ths, else four.
    int size = (denominator <= 8) ? 1 : ((denominator <= 64) ? 2 : ((denominator <= 512) ? 3 : 4));
    int remainder = minor % step;
    stringBuilder.append("'" + String.format("%0" + size + "d", Integer.valueOf(numerator)));
    if (step != 1) {
      // Sub-step remainder is written as a decimal fraction of one step: step 2 uses one digit,
      // step 4 two, any other step three digits in thousandths.
      int remainderSize = (step == 2) ? 1 : ((step == 4) ? 2 : 3);
      int remainderDecimal = ((step == 2) ? 10 : ((step == 4) ? 100 : 1000)) * remainder / step;
      stringBuilder.append(String.format("%0" + remainderSize + "d", Integer.valueOf(remainderDecimal)));
    } 
    return stringBuilder.toString();
  }
  
  /**
   * Builds one order per entry of the parallel arrays and sends them together as an oco or oso
   * compound order. Every order uses the contract of symbols[0], which must already be known from
   * contract metadata, or unboxing the missing id throws NullPointerException. Duration names must
   * match the enum constants, or valueOf throws IllegalArgumentException.
   */
  public final void placeCompoundOrders(String groupType, String[] symbols, String[] orderIds, boolean[] whichSides, double[] limitPrices, double[] stopPrices, int[] quantities, String[] durationTypes) {
    Proto.Order.Builder[] requests = new Proto.Order.Builder[orderIds.length];
    int cqgSymbolId = this.symbolToId.get(symbols[0]).intValue();
    ContractState contractState = this.contracts.get(Integer.valueOf(cqgSymbolId));
    for (int b = 0; b < orderIds.length; b++) {
      Proto.Order.Duration duration = Proto.Order.Duration.valueOf(durationTypes[b]);
      Proto.Order.Builder builder = buildOrder(cqgSymbolId, quantities[b], whichSides[b], limitPrices[b], stopPrices[b], contractState, duration);
      // Recording the tag lets status messages for this order be reported under the caller's order
      // id.
      this.clOrderIdToTag.put(builder.getClOrderId(), orderIds[b]);
      requests[b] = builder;
    } 
    if ("oco".equals(groupType)) {
      CqgTradeSession cqgTradeSession = this.session;
      // compound type 2 for "oco"
      Proto.CompoundOrder.Builder builder = Proto.CompoundOrder.newBuilder().setClCompoundId(UUID.randomUUID().toString()).setType(2);
      for (int b = 0; b < requests.length; b++) {
        builder.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(requests[b]));
        // Each client order id is registered with the session as pending before the request is
        // sent.
        cqgTradeSession.pendingClOrderIds.add(requests[b].getClOrderId());
      } 
      // Partial fills handling is turned on for the whole compound order.
      Proto.OrderRequest.Builder orderRequest = Proto.OrderRequest.newBuilder().setNewCompoundOrder(Proto.NewCompoundOrder.newBuilder().setPartialFillsHandling(true).setCompoundOrder(builder));
      cqgTradeSession.connection.sendOrderRequest(orderRequest);
      return;
    } 
    // Any group type other than oco and oso sends nothing, though the tags above are still
    // recorded.
    if ("oso".equals(groupType)) {
      CqgTradeSession cqgTradeSession = this.session;
      // compound type 1 for "oso"
      Proto.CompoundOrder.Builder builder = Proto.CompoundOrder.newBuilder().setClCompoundId(UUID.randomUUID().toString()).setType(1);
      for (int b = 0; b < requests.length; b++) {
        builder.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(requests[b]));
        cqgTradeSession.pendingClOrderIds.add(requests[b].getClOrderId());
      } 
      Proto.OrderRequest.Builder orderRequest = Proto.OrderRequest.newBuilder().setNewCompoundOrder(Proto.NewCompoundOrder.newBuilder().setPartialFillsHandling(true).setCompoundOrder(builder));
      cqgTradeSession.connection.sendOrderRequest(orderRequest);
    } 
  }
  
  /**
   * Forwards every server message as text for raw data display.
   */
  @Override
  public final void onServerMessage(Proto.ServerMsg serverMsg) {
    this.callbacks.onRawData(serverMsg.toString());
  }
  
  /**
   * Stores the logon time as the base for all later message timestamps.
   */
  @Override
  public final void onLogonTime(long time) {
    this.timeOffset = time;
    this.callbacks.on_aux("CQG Web API successfully connected.");
  }
  
  @Override
  public final void onLogoff(String cause, boolean reconnectable) {
    this.callbacks.on_warn("CQG Web API connection failed: " + cause, reconnectable);
  }
  
  /**
   * Forced disconnections are not reported through a callback here; other notices go out as aux
   * messages.
   */
  @Override
  public final void onLogoffNotice(String cause, boolean forced) {
    if (forced) {
      new StringBuilder("Bookmap will close. Forced disconnection: ").append(cause);
      return;
    } 
    this.callbacks.on_aux("CQG Web API disconnected: " + cause);
  }
  
  /**
   * Reports a symbol with only a description; the final false flag differs from the true sent for
   * resolved symbols.
   */
  @Override
  public final void onInformationText(String symbol, String description) {
    this.callbacks.onInstrument(symbol, "", "", description, null, null, null, null, null, Boolean.valueOf(false));
  }
  
  /**
   * Marks the contract as subscribed and, unless it was re-subscribed after a reconnect, reports
   * it as a new instrument with its exchange, tick size and tickValueRatio. The contract must
   * already be in contracts, or setting subscribed throws NullPointerException.
   */
  @Override
  public final void onSymbolResolved(String instrument, Proto.ContractMetadata metadata) {
    int id = metadata.getContractId();
    ContractState contractState = this.contracts.get(Integer.valueOf(id));
    this.contractIds.add(Integer.valueOf(id));
    contractState.subscribed = true;
    // A pending contract was reported before the reconnect, so only contracts not removed from
    // pendingContracts trigger onInstrument.
    if (this.pendingContracts.remove(instrument) == null) {
      String exchange = "";
      try {
        // the exchange is read from unknown field 44
        exchange = ((ByteString)((UnknownFieldSet.Field)metadata.getUnknownFields().asMap().get(Integer.valueOf(44))).getLengthDelimitedList().get(0)).toStringUtf8();
      } catch (Exception exception) {
        // If field 44 is absent the map lookup yields null and the chained call throws, so the
        // exchange stays an empty string.
        Log.error("Failed to get exchange of " + instrument, exception);
      } 
      String contractSymbol = metadata.getContractSymbol();
      metadata.getCfiCode();
      this.callbacks.onInstrument(instrument, "", "", contractSymbol, exchange, contractState.symbol, contractState.description, Double.valueOf(contractState.tickSize), Double.valueOf(contractState.tickValueRatio), Boolean.valueOf(true));
    } 
    for (Proto.OrderStatus orderStatus : this.session.getWorkingOrdersForContract(id)) {
      if (Proto.OrderStatus.Status.valueOf(orderStatus.getStatus()) == Proto.OrderStatus.Status.WORKING) {
        Proto.Order order = orderStatus.getOrder();
        orderStatus.getChainOrderId();
        order.getSide();
        contractState.priceOf(orderPrice(order), (order.getSide() == 1));
        orderStatus.getRemainingQty();
      } 
    } 
  }
  
  /**
   * Prefers the limit price, then the stop price; Integer.MIN_VALUE makes priceOf fall back to the
   * best quote.
   */
  private static int orderPrice(Proto.Order order) {
    return order.hasLimitPrice() ? order.getLimitPrice() : (order.hasStopPrice() ? order.getStopPrice() : Integer.MIN_VALUE);
  }
  
  /**
   * Creates state for each contract id once; repeated metadata for a known id is ignored. Example:
   * tick value 12.5 with tick size 0.25 gives a tickValueRatio of 50.
   */
  @Override
  public final void onContractMetadata(Proto.ContractMetadata metadata) {
    int id = metadata.getContractId();
    if (this.contracts.containsKey(Integer.valueOf(id)))
      return; 
    String symbol = metadata.getContractSymbol();
    double tickSize = metadata.getTickSize();
    double priceScale = metadata.getCorrectPriceScale();
    String currency = metadata.getCurrency();
    double tickValueRatio = metadata.getTickValue() / tickSize;
    int displayScale = metadata.getDisplayPriceScale();
    String description = metadata.getDescription();
    this.symbolToId.put(symbol, Integer.valueOf(id));
    this.idToSymbol.put(Integer.valueOf(id), symbol);
    ContractState contractState;
    // Reusing the pending state keeps the subscribed flag, depth levels and position across a
    // reconnect; the new metadata values are not applied to it, as its fields are final.
    if ((contractState = this.pendingContracts.get(symbol)) == null)
      contractState = new ContractState(tickSize, priceScale, tickValueRatio, displayScale, symbol, currency, description); 
    this.contracts.put(Integer.valueOf(id), contractState);
  }
  
  /**
   * Handles quotes in message order, updating best quotes, emitting trades and collecting depth
   * changes, then applies the bid and ask depth once each. Messages for unknown contracts are
   * ignored.
   */
  @Override
  public final void onMarketData(Proto.RealTimeMarketData marketData) {
    int cqgSymbolId = marketData.getContractId();
    ContractState contractState;
    if ((contractState = this.contracts.get(Integer.valueOf(cqgSymbolId))) == null)
      return; 
    Proto.MarketValues marketValues;
    if (marketData.hasMarketValues() && (marketValues = marketData.getMarketValues()).hasTotalVolume())
      contractState.totalVolume = marketValues.getTotalVolume(); 
    boolean isSnapshot = marketData.hasIsSnapshot() && marketData.getIsSnapshot();
    // Running quote time: quotes without their own time keep the last time seen, starting from the
    // logon base time.
    long quoteTime = this.timeOffset;
    ArrayList<Proto.Quote> forUpdateBid = new ArrayList<>(), forUpdateAsk = new ArrayList<>();
    for (Proto.Quote quote : marketData.getQuoteList()) {
      if (quote.hasQuoteUtcTime())
        quoteTime = this.timeOffset + quote.getQuoteUtcTime(); 
      // Type 0 is handled as a trade; types 1 and 2 replace the best bid or ask and also feed
      // depth; types 3 and 4 feed depth only.
      switch (quote.getType()) {
        case 0:
          contractState.lastTrade = quote;
          if (contractState.subscribed) {
            String symbol = contractState.symbol;
            double price = quote.getPrice() * contractState.priceScale;
            int size = (int)quote.getVolume();
            int scaledPrice = quote.getPrice();
            // trade direction: against the best quotes, then against the last price, else the previous direction
            int side = 0;
            // The best quotes decide only when bid is below ask, so empty default quotes (both 0)
            // or crossed quotes fall through. Example: bid 100, ask 101, a trade at 101 counts as
            // a buy.
            if (contractState.bestBid.getPrice() < contractState.bestAsk.getPrice()) {
              if (scaledPrice >= contractState.bestAsk.getPrice()) {
                side = 1;
              } else if (scaledPrice <= contractState.bestBid.getPrice()) {
                side = -1;
              } 
            } 
            if (side == 0) {
              if (scaledPrice > contractState.lastPrice) {
                side = 1;
              } else if (scaledPrice < contractState.lastPrice) {
                side = -1;
              } 
            } 
            if (side == 0)
              side = contractState.lastDirection; 
            contractState.lastDirection = side;
            contractState.lastPrice = scaledPrice;
            this.callbacks.on_trade(symbol, price, size, side, contractState.totalVolume, String.valueOf(quoteTime));
          } 
          // Runs for every trade quote, even before subscription, so open PnL follows the new last
          // price.
          recalculatePosition(cqgSymbolId);
          break;
        case 1:
          contractState.bestBid = quote;
          forUpdateBid.add(quote);
          break;
        case 2:
          contractState.bestAsk = quote;
          forUpdateAsk.add(quote);
          break;
        case 3:
          forUpdateBid.add(quote);
          break;
        case 4:
          forUpdateAsk.add(quote);
          break;
        default:
          break;
      } 
    } 
    // Applied after the loop so depth clearing compares against the best quotes set by this
    // message.
    contractState.updateDepth(true, forUpdateBid, isSnapshot);
    contractState.updateDepth(false, forUpdateAsk, isSnapshot);
  }
  
  @Override
  public final void onTimeAndSales(int id, Proto.TimeAndSalesReport report) {
    ContractState contractState;
    if ((contractState = this.contracts.get(Integer.valueOf(id))) == null)
      return; 
    if (report.getQuoteCount() == 0)
      return; 
    // Keeps only type 0 quotes, the same type treated as a trade in onMarketData.
    ArrayList<Proto.Quote> timeAndSales = new ArrayList<>(report.getQuoteCount());
    for (Proto.Quote quote : report.getQuoteList()) {
      switch (quote.getType()) {
        case 0:
          timeAndSales.add(quote);
          break;
        default:
          break;
      } 
    } 
    contractState.onTimeAndSalesQuotes(timeAndSales);
  }
  
  /**
   * Reports the bar with the latest bar time as a YesterdayBar event; empty reports and unknown
   * contracts are ignored.
   */
  @Override
  public final void onTimeBar(int id, Proto.TimeBarReport report) {
    ContractState contractState;
    if ((contractState = this.contracts.get(Integer.valueOf(id))) == null)
      return; 
    if (report.getTimeBarCount() == 0)
      return; 
    // newest bar
    Proto.TimeBar timeBar = report.getTimeBarList().stream().sorted((bar1, bar2) -> Long.compare(bar2.getBarUtcTime(), bar1.getBarUtcTime())).findFirst().get();
    this.callbacks.onProviderEvent(new YesterdayBar(contractState.symbol, timeBar.getOpenPrice(), timeBar.getHighPrice(), timeBar.getLowPrice(), timeBar.getClosePrice()));
  }
  
  /**
   * Chooses the account on first call, then re-subscribes pending symbols, subscribes to positions
   * and orders, requests currency rates and last statement balances, and signals connection. An
   * empty list, or a later list without the chosen account, makes the lookups below throw.
   */
  @Override
  public final void onAccounts(List<Proto.Account> accountsList) {
    if (this.accountId == 0) {
      int index = 0;
      // With several accounts the listener picks one from a comma list of brokerage id/name pairs,
      // for example "A1/Main,A2/Alt", and returns its index.
      if (accountsList.size() > 1) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int b = 0; b < accountsList.size(); b++) {
          Proto.Account account = accountsList.get(b);
          if (b != 0)
            stringBuilder.append(','); 
          stringBuilder.append(account.getBrokerageAccountId()).append('/').append(account.getName());
        } 
        index = this.callbacks.getIndex(stringBuilder.toString());
      } 
      this.accountId = accountsList.get(index).getAccountId();
    } 
    Proto.Account account = null;
    for (int b = 0; b < accountsList.size(); b++) {
      Proto.Account candidate;
      if ((candidate = accountsList.get(b)).getAccountId() == this.accountId)
        account = candidate; 
    } 
    this.accountId = account.getAccountId();
    account.getName();
    account.getBrokerageAccountId();
    this.session.brokerages.get(this.accountId);
    String.valueOf(this.accountId);
    // Symbols kept from before a reconnect are requested again now that an account is set.
    for (String symbol : this.pendingContracts.keySet())
      this.session.requestSymbol(symbol); 
    CqgTradeSession cqgTradeSession = this.session;
    cqgTradeSession.accountId = this.accountId;
    ApiSession apiSession = cqgTradeSession.connection;
    int accountId = cqgTradeSession.accountId;
    // Positions and orders are subscribed at account scope only while the connection is up; each
    // request takes the next request counter value as its id.
    if (apiSession.isConnected()) {
      Proto.TradeSubscription tradeSubscription = Proto.TradeSubscription.newBuilder().addSubscriptionScope(Proto.TradeSubscription.SubscriptionScope.POSITIONS.getNumber()).addSubscriptionScope(Proto.TradeSubscription.SubscriptionScope.ORDERS.getNumber()).setPublicationType(Proto.TradeSubscription.PublicationType.ACCOUNT.getNumber()).setAccountId(accountId).setSubscribe(true).setId(++apiSession.requestCounter).build();
      Proto.ClientMsg clientMsg = Proto.ClientMsg.newBuilder().addTradeSubscription(tradeSubscription).build();
      apiSession.connection.send(clientMsg);
    } 
    // Currency rates are subscribed so onCurrencyRates keeps the conversion map current.
    this.session.connection.sendInformationRequest(Proto.InformationRequest.newBuilder().setSubscribe(true).setCurrencyRatesRequest(Proto.CurrencyRatesRequest.getDefaultInstance()));
    this.session.connection.sendInformationRequest(Proto.InformationRequest.newBuilder().setLastStatementBalancesRequest(Proto.LastStatementBalancesRequest.getDefaultInstance()).setSubscribe(true));
    this.callbacks.onConnect();
  }
  
  /**
   * Overwrites the session-supplied position figures and republishes status; the contract must be
   * known.
   */
  @Override
  public final void onPriceLevel(int id, int positionQty, double averagePrice, int buyQty, int sellQty, int workingQty) {
    ContractState contractState = this.contracts.get(Integer.valueOf(id));
    ContractState.PositionState positionState = contractState.position;
    positionState.positionQty = positionQty;
    positionState.averagePrice = averagePrice;
    positionState.buyQty = buyQty;
    positionState.sellQty = sellQty;
    positionState.workingQty = workingQty;
    publishStatus(id);
  }
  
  @Override
  public final void onPositionStatus(Proto.PositionStatus positionStatus) {
    int id = positionStatus.getContractId();
    ContractState contractState = this.contracts.get(Integer.valueOf(id));
    if (!assertionsDisabled && contractState == null)
      throw new AssertionError(); 
    // Stored so that later trades and balances can recalculate PnL from it.
    contractState.positionStatus = positionStatus;
    recalculatePosition(id);
  }
  
  /**
   * Orders on contracts whose symbol is not known are ignored.
   */
  @Override
  public final void onOrderAccepted(int id, String paramString, boolean isBuy, int price, int paramInt3) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(id)))
      return; 
    this.idToSymbol.get(Integer.valueOf(id));
    ContractState contractState;
    (contractState = this.contracts.get(Integer.valueOf(id))).priceOf(price, isBuy);
  }
  
  @Override
  public final void onOrderModified(int id, String paramString, boolean isBuy, int price, int paramInt3, int paramInt4) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(id)))
      return; 
    this.idToSymbol.get(Integer.valueOf(id));
    ContractState contractState;
    (contractState = this.contracts.get(Integer.valueOf(id))).priceOf(price, isBuy);
  }
  
  /**
   * Reports the fill with the real price and the fill time shifted by the logon base time.
   */
  @Override
  public final void onOrderFilled(int id, String exchangeOrderId, int filledPriceScaled, int filledQty, long timeStamp, String tradeId) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(id)))
      return; 
    this.idToSymbol.get(Integer.valueOf(id));
    ContractState contractState = this.contracts.get(Integer.valueOf(id));
    this.callbacks.onOrderExecuted(filledQty, contractState.priceScale * filledPriceScaled, exchangeOrderId, timeStamp + this.timeOffset, tradeId);
  }
  
  @Override
  public final void onOrderCancelled(int id, String paramString) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(id)))
      return; 
    this.idToSymbol.get(Integer.valueOf(id));
  }
  
  @Override
  public final void onOrderRejected(int id, String orderId, boolean whichSide, int price, int qty, String rejectText) {
    // The reject text is reported even when the contract is unknown.
    if (rejectText != null)
      this.callbacks.on_warn(rejectText, true); 
    if (!this.idToSymbol.containsKey(Integer.valueOf(id)))
      return; 
    String symbol = this.idToSymbol.get(Integer.valueOf(id));
    ContractState contractState = this.contracts.get(Integer.valueOf(id));
    // An order without a price reaches priceOf as Integer.MIN_VALUE and is reported at the current
    // best quote for its side.
    this.callbacks.on_order_rejected(symbol, orderId, whichSide, contractState.priceOf(price, whichSide), qty);
  }
  
  @Override
  public final void onOrderNotice(int id, String paramString) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(id)))
      return; 
    this.idToSymbol.get(Integer.valueOf(id));
  }
  
  @Override
  public final void onRequestComplete(int id) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(id)))
      return; 
    this.idToSymbol.get(Integer.valueOf(id));
  }
  
  @Override
  public final void onRequestText(int id, String label, String message) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(id)))
      return; 
    String symbol = this.idToSymbol.get(Integer.valueOf(id));
    Log.warn("Order modification rejected:" + symbol + " " + label + " " + message);
  }
  
  /**
   * Replaces one balance record's figures in its currency totals, then republishes balances and
   * recalculates every contract. Example: balance id 7 going from cash 1000 to 1200 subtracts 1000
   * and adds 1200, a net change of 200.
   */
  @Override
  public final void onBalance(Proto.Balance newBalance) {
    int id = newBalance.getId();
    String currency = newBalance.getCurrency();
    // Updated first, so the recalculation below uses the newest statement date to filter matched
    // trades.
    this.lastStatementDate = newBalance.getStatementDate();
    BalanceTotals balanceTotals;
    if ((balanceTotals = this.currencyTotals.get(currency)) == null) {
      balanceTotals = new BalanceTotals();
      this.currencyTotals.put(currency, balanceTotals);
    } 
    // replace the previous figures of the same balance
    Proto.Balance oldBalance;
    if ((oldBalance = this.positionTotals.get(Integer.valueOf(id))) != null) {
      balanceTotals.cash -= oldBalance.getBalance();
      balanceTotals.marketValue -= oldBalance.getMvo();
    } 
    this.positionTotals.put(Integer.valueOf(id), newBalance);
    balanceTotals.cash += newBalance.getBalance();
    balanceTotals.marketValue += newBalance.getMvo();
    publishBalances();
    for (Integer cqgSNumber : this.contracts.keySet())
      recalculatePosition(cqgSNumber.intValue()); 
  }
  
  @Override
  public final void onCurrencyRates(Proto.BrokerageCurrencyRates brokerageCurrencyRates) {
    brokerageCurrencyRates.getMasterCurrency();
    for (Proto.CurrencyRate currencyRate : brokerageCurrencyRates.getCurrencyRateList()) {
      currencyRate.getCurrency();
      currencyRate.getRate();
      this.currencyRates.put(currencyRate.getCurrency(), Double.valueOf(currencyRate.getRate()));
    } 
    // A null rate marks the master currency, which publishBalances turns into NaN; currencies
    // missing from the map get 0.
    this.currencyRates.put(brokerageCurrencyRates.getMasterCurrency(), null);
  }
  
  @Override
  public final void onMessageText(String cause) {
    this.callbacks.on_warn(cause, true);
  }
  
  /**
   * Reports the connection as lost and warns that a reconnect is under way.
   */
  @Override
  public final void onEndOfSnapshot() {
    this.callbacks.onDisconnect();
    this.callbacks.on_warn("CQG Web API disconnected. Reconnecting...", true);
  }
  
  /**
   * Keeps subscribed contracts in pendingContracts and clears the contract maps and balance
   * totals, so fresh metadata and balances rebuild them. Currency rates, order tags and the chosen
   * account are kept.
   */
  @Override
  public final void onReady() {
    this.callbacks.on_warn("Reconnected successfully", true);
    for (ContractState contractState : this.contracts.values()) {
      if (contractState.subscribed)
        this.pendingContracts.put(contractState.symbol, contractState); 
    } 
    this.symbolToId.clear();
    this.idToSymbol.clear();
    this.contracts.clear();
    this.contractIds.clear();
    this.positionTotals.clear();
    this.currencyTotals.clear();
  }
  
  /**
   * NaN marks an absent price. Both NaN gives a market order, limit only a limit order, stop only
   * a stop order, and both a stop limit order; prices are converted with toTicks, for example
   * 4500.25 at priceScale 0.01 becomes 450025.
   */
  public Proto.Order.Builder buildOrder(int cqgSymbolId, int contractQty, boolean whichSide, double limitPrice, double stopPrice, ContractState contractState, Proto.Order.Duration duration) {
    // order types: 1 market, 2 limit, 3 stop, 4 stop limit
    if (Double.isNaN(stopPrice)) {
      if (Double.isNaN(limitPrice))
        return this.session.newOrderBuilder(cqgSymbolId, whichSide, contractQty).setOrderType(1).setDuration(duration.getNumber()); 
      int limitTicks = contractState.toTicks(limitPrice);
      return this.session.newOrderBuilder(cqgSymbolId, whichSide, contractQty).setOrderType(2).setLimitPrice(limitTicks).setDuration(duration.getNumber());
    } 
    if (Double.isNaN(limitPrice)) {
      int stopTicks = contractState.toTicks(stopPrice);
      return this.session.newOrderBuilder(cqgSymbolId, whichSide, contractQty).setOrderType(3).setStopPrice(stopTicks).setDuration(duration.getNumber());
    } 
    int limitTicks = contractState.toTicks(limitPrice);
    int stopTicks = contractState.toTicks(stopPrice);
    return this.session.newOrderBuilder(cqgSymbolId, whichSide, contractQty).setOrderType(4).setLimitPrice(limitTicks).setStopPrice(stopTicks).setDuration(duration.getNumber());
  }
  
  /**
   * Recomputes matched quantity, realized PnL and open PnL from the stored position status, then
   * publishes balances and status. Nothing happens until a position status has arrived; the
   * contract must be known.
   */
  private void recalculatePosition(int cqgSNumber) {
    ContractState contractState = this.contracts.get(Integer.valueOf(cqgSNumber));
    Proto.PositionStatus positionStatus;
    if ((positionStatus = contractState.positionStatus) == null)
      return; 
    ContractState.PositionState positionState = contractState.position;
    positionState.matchedQty = 0;
    positionState.realizedPnl = 0.0D;
    positionState.openPnl = 0.0D;
    for (Proto.PurchaseAndSalesGroup purchaseAndSalesGroup : positionStatus.getPurchaseAndSalesGroupList()) {
      boolean hasNewTrades = false;
      // only trades after the last statement are counted
      for (Proto.MatchedTrade matchedTrade : purchaseAndSalesGroup.getMatchedTradeList()) {
        if (matchedTrade.getStatementDate() > this.lastStatementDate) {
          positionState.matchedQty += Math.abs(matchedTrade.getQty());
          hasNewTrades = true;
        } 
      } 
      // A group's realized PnL is added once, and only when at least one of its matched trades is
      // newer than the last statement.
      if (hasNewTrades)
        positionState.realizedPnl += purchaseAndSalesGroup.getRealizedProfitLoss(); 
    } 
    for (Proto.OpenPosition openPosition : positionStatus.getOpenPositionList()) {
      // Long or short comes from the position status, so every open position of the contract gets
      // the same direction.
      boolean isLong = !positionStatus.getIsShortOpenPosition();
      int posQty = openPosition.getQty();
      double priceDiff = openPosition.getPrice() - contractState.priceScale * contractState.lastTrade.getPrice();
      if (contractState.lastTrade.getVolume() == 0L)
        priceDiff = 0.0D; 
      // Example: long 2 at 4500 with the last trade at 4505 and tickValueRatio 50 gives -5 * -1 *
      // 2 * 50 = 500.
      double pnl = priceDiff * (isLong ? -1.0D : 1.0D) * posQty * contractState.tickValueRatio;
      Trade2 trade2 = new Trade2();
      trade2.setId(openPosition.getId());
      trade2.date = openPosition.getStatementDate() + this.timeOffset;
      trade2.setSymbol(contractState.symbol);
      trade2.isBuy = isLong;
      trade2.size = posQty;
      trade2.price = openPosition.getPrice();
      trade2.note = contractState.currency;
      trade2.fee = pnl;
      positionState.openPnl += pnl;
    } 
    publishBalances();
    publishStatus(cqgSNumber);
  }
  
  /**
   * Publishes one balance callback per currency seen in balance totals or contract currencies.
   * Example: cash 10000, market value 200, realized 50 and open 30 give 10250, 250, 30, 10000 and
   * a total of 10280.
   */
  private void publishBalances() {
    HashSet<String> currencyList = new HashSet<>();
    currencyList.addAll(this.currencyTotals.keySet());
    for (ContractState contractState : this.contracts.values())
      currencyList.add(contractState.currency); 
    for (String currency : currencyList) {
      double accBalanceNotCalculated = 0.0D;
      double accBalance = 0.0D;
      double accPnl = 0.0D;
      BalanceTotals balanceTotals;
      if ((balanceTotals = this.currencyTotals.get(currency)) != null) {
        accBalanceNotCalculated += balanceTotals.cash;
        accBalance += balanceTotals.marketValue;
      } 
      for (ContractState contractState : this.contracts.values()) {
        if (contractState.currency.equals(currency)) {
          accBalance += contractState.position.realizedPnl;
          accPnl += contractState.position.openPnl;
        } 
      } 
      // the master currency is stored with a null rate
      Double rate = this.currencyRates.getOrDefault(currency, Double.valueOf(0.0D));
      Double rateOrNaN = Double.valueOf((rate == null) ? Double.NaN : rate.doubleValue());
      this.callbacks.onBalance(accBalanceNotCalculated + accBalance, accBalance, accPnl, accBalanceNotCalculated, accPnl + accBalance + accBalanceNotCalculated, currency, rateOrNaN);
    } 
  }
  
  /**
   * Sends the contract's PnL, position and quantity figures through two status callbacks; working
   * quantity is matched plus working, and a NaN average price is shown as "--".
   */
  private void publishStatus(int cqgSNumber) {
    ContractState contractState = this.contracts.get(Integer.valueOf(cqgSNumber));
    ContractState.PositionState positionState = contractState.position;
    this.callbacks.on_status(contractState.symbol, positionState.realizedPnl + positionState.openPnl, positionState.positionQty, Double.isNaN(positionState.averagePrice) ? "--" : String.format("%.10f", Double.valueOf(positionState.averagePrice)), positionState.buyQty, positionState.sellQty, positionState.matchedQty + positionState.workingQty);
    this.callbacks.onStatus(contractState.symbol, positionState.openPnl, positionState.realizedPnl, contractState.currency, positionState.positionQty, positionState.averagePrice, positionState.matchedQty + positionState.workingQty, positionState.buyQty, positionState.sellQty);
  }
  
  /**
   * Converts an order status into an order update with the caller's tag, real prices and shifted
   * time; absent limit or stop prices become NaN. The order's contract must be known.
   */
  @Override
  public final void onOrderStatusWithType(Proto.OrderStatus orderStatus, Proto.Order.OrderType orderOriginalType) {
    ContractState contractState = this.contracts.get(Integer.valueOf(orderStatus.getOrder().getContractId()));
    Proto.Order order = orderStatus.getOrder();
    Proto.OrderStatus.Status status = Proto.OrderStatus.Status.valueOf(orderStatus.getStatus());
    String chainOrderId = orderStatus.getChainOrderId();
    String clOrderId = order.getClOrderId();
    // the tag is looked up by chain id, falling back to the client order id
    String tag;
    // Example: the first status for chain C with client id X tagged "T1" maps C to "T1", so later
    // statuses in that chain with other client ids still resolve it; if neither map knows the
    // order, the tag is null.
    if ((tag = this.chainOrderToTag.get(chainOrderId)) == null && (tag = this.clOrderIdToTag.get(clOrderId)) != null)
      this.chainOrderToTag.put(chainOrderId, tag); 
    String chainOrderId1 = orderStatus.getChainOrderId();
    boolean isBuy = (order.getSide() == 1);
    String typeName = orderOriginalType.toString();
    double limitPrice = order.hasLimitPrice() ? contractState.priceOf(order.getLimitPrice(), (order.getSide() == 1)) : Double.NaN;
    double stopPrice = order.hasStopPrice() ? contractState.priceOf(order.getStopPrice(), (order.getSide() == 1)) : Double.NaN;
    // True when the order's current type differs from the type it was placed with.
    boolean typeChanged = (orderOriginalType != Proto.Order.OrderType.valueOf(order.getOrderType()));
    long time = orderStatus.getStatusUtcTime() + this.timeOffset;
    int remainingQty = orderStatus.getRemainingQty();
    int fillQty = orderStatus.getFillQty();
    int avgFillPrice = orderStatus.getAvgFillPrice();
    this.callbacks.onOrderUpdated(contractState.symbol, chainOrderId1, tag, isBuy, typeName, limitPrice, stopPrice, typeChanged, time, remainingQty, fillQty, contractState.priceScale * avgFillPrice, Proto.OrderStatus.Status.valueOf(orderStatus.getStatus()).name(), Proto.Order.Duration.valueOf(order.getDuration()).name());
    switch (status) {
      case WORKING:
        orderStatus.getChainOrderId();
        order.getSide();
        contractState.priceOf(orderPrice(order), (order.getSide() == 1));
        if (order.hasStopPrice())
          order.getStopPrice(); 
        Proto.Order.OrderType.valueOf(order.getOrderType());
        orderStatus.getRemainingQty();
        orderStatus.getStatusUtcTime();
        Proto.OrderStatus.Status.valueOf(orderStatus.getStatus());
        Proto.Order.Duration.valueOf(order.getDuration()).name();
        order.getAccountId();
        return;
      default:
        List<?> transactionStatuses = orderStatus.getTransactionStatusList();
        if (transactionStatuses != null && transactionStatuses.size() > 0)
          orderStatus.getTransactionStatus(transactionStatuses.size() - 1).getTextMessage(); 
        orderStatus.getChainOrderId();
        order.getSide();
        contractState.priceOf(orderPrice(order), (order.getSide() == 1));
        if (order.hasStopPrice())
          order.getStopPrice(); 
        Proto.Order.OrderType.valueOf(order.getOrderType());
        orderStatus.getRemainingQty();
        Proto.OrderStatus.Status.valueOf(orderStatus.getStatus());
        Proto.Order.Duration.valueOf(order.getDuration()).name();
        order.getAccountId();
        orderStatus.getStatusUtcTime();
        orderStatus.getTransactionStatusList();
        return;
    } 
  }
}
