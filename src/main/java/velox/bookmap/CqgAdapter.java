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
  final class BalanceTotals {
    double cash = 0.0D;
    
    double marketValue = 0.0D;
    
    private BalanceTotals() {}
  }
  
  public final class ContractState {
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
    
    final double tickValue;
    
    final double correctPriceScale;
    
    public final int displayPriceScale;
    
    int totalVolume;
    
    public boolean subscribed = false;
    
    public Proto.Quote bestBid;
    
    public Proto.Quote bestAsk;
    
    public Proto.Quote lastTrade;
    
    final PositionState position;
    
    Proto.PositionStatus positionStatus;
    
    final String currency;
    
    final String exchange;
    
    private final TreeSet<Integer> bids;
    
    private final TreeSet<Integer> asks;
    
    int lastDirection;
    
    double lastPrice;
    
    public final int toTicks(double param1Double) {
      return (int)Math.round(param1Double / this.tickValue);
    }
    
    public final int toPrice(int param1Int) {
      return (int)Math.round(param1Int * this.tickValue / this.tickSize);
    }
    
    public final int fromTicks(int param1Int) {
      return (int)Math.round(param1Int * this.tickSize / this.tickValue);
    }
    
    public final double priceOf(int param1Int, boolean param1Boolean) {
      // Integer.MIN_VALUE means no price; the best ask (buy) or best bid (sell) is used instead
      if (param1Int == Integer.MIN_VALUE) {
        if (param1Boolean) {
          param1Int = this.bestAsk.getPrice();
        } else {
          param1Int = this.bestBid.getPrice();
        } 
      } 
      return this.tickValue * param1Int;
    }
    
    public final void updateDepth(boolean param1Boolean1, List<Proto.Quote> param1List, boolean param1Boolean2) {
      int i = param1List.size();
      TreeSet<Integer> treeSet = param1Boolean1 ? this.bids : this.asks;
      Proto.Quote quote = param1Boolean1 ? this.bestBid : this.bestAsk;
      int j = toPrice(quote.getPrice());
      ArrayList<Integer> arrayList = new ArrayList<>();
      ArrayList<Integer> arrayList1 = new ArrayList<>();
      int k = param1Boolean1 ? 1 : -1;
      // levels beyond the best quote are cleared
      while (!treeSet.isEmpty() && treeSet.first().intValue() * k > j * k) {
        arrayList.add(Integer.valueOf(treeSet.pollFirst().intValue()));
        arrayList1.add(Integer.valueOf(0));
      } 
      if (param1Boolean2) {
        for (Integer integer : treeSet) {
          arrayList.add(integer);
          arrayList1.add(Integer.valueOf(0));
        } 
        treeSet.clear();
      } 
      for (int b = 0; b < i; b++) {
        Proto.Quote quote1 = param1List.get(b);
        int m = toPrice(quote1.getPrice());
        int n = (int)quote1.getVolume();
        int i1;
        if ((i1 = arrayList.indexOf(Integer.valueOf(m))) != -1) {
          arrayList.remove(i1);
          arrayList1.remove(i1);
        } 
        arrayList.add(Integer.valueOf(m));
        arrayList1.add(Integer.valueOf(n));
        if (n == 0) {
          treeSet.remove(Integer.valueOf(m));
          continue;
        } 
        treeSet.add(Integer.valueOf(m));
      } 
      if (!arrayList.isEmpty())
        CqgAdapter.this.callbacks.on_depth_incr(this.symbol, param1Boolean1, PrimitiveArrays.toIntArray(arrayList), PrimitiveArrays.toIntArray(arrayList1)); 
    }
    
    public final void onTimeAndSalesQuotes(List<Proto.Quote> param1List) {
      long l = CqgAdapter.this.timeOffset;
      HistoricalData.TradeEvent[] arrayOfTradeEvent = new HistoricalData.TradeEvent[param1List.size()];
      for (int b = 0; b < arrayOfTradeEvent.length; b++) {
        Proto.Quote quote;
        if ((quote = param1List.get(b)).hasQuoteUtcTime())
          l = CqgAdapter.this.timeOffset + quote.getQuoteUtcTime(); 
        arrayOfTradeEvent[b] = new HistoricalData.TradeEvent(TimeUnit.MILLISECONDS.toNanos(l), quote.getPrice(), quote.getVolume(), 0);
      } 
    }
    
    public ContractState(double param1Double1, double param1Double2, double param1Double3, int param1Int, String param1String1, String param1String2, String param1String3) {
      this.bids = new TreeSet<>(Collections.reverseOrder());
      this.asks = new TreeSet<>();
      this.lastDirection = 0;
      this.lastPrice = Double.NaN;
      this.position = new PositionState();
      this.positionStatus = null;
      this.tickSize = param1Double1;
      this.tickValue = param1Double2;
      this.correctPriceScale = param1Double3;
      this.displayPriceScale = param1Int;
      this.symbol = param1String1;
      this.currency = param1String2;
      this.exchange = param1String3;
      this.bestBid = Proto.Quote.getDefaultInstance();
      this.bestAsk = Proto.Quote.getDefaultInstance();
      this.lastTrade = Proto.Quote.getDefaultInstance();
    }
  }
  
  private final ApiEventListener callbacks;
  
  public final HashMap<String, Integer> symbolToId = new HashMap<>();
  
  public final HashMap<Integer, String> idToSymbol = new HashMap<>();
  
  public final HashMap<Integer, ContractState> contracts = new HashMap<>();
  
  public final HashSet<Integer> contractIds = new HashSet<>();
  
  private final HashMap<String, Double> currencyRates = new HashMap<>();
  
  private final HashMap<String, String> chainOrderToTag = new HashMap<>();
  
  public final HashMap<String, String> clOrderIdToTag = new HashMap<>();
  
  public CqgTradeSession session;
  
  private int accountId = 0;
  
  private long timeOffset = 0L;
  
  private long lastStatementDate = 0L;
  
  private final HashMap<Integer, Proto.Balance> positionTotals = new HashMap<>();
  
  private final HashMap<String, BalanceTotals> currencyTotals = new HashMap<>();
  
  private final HashMap<String, ContractState> pendingContracts = new HashMap<>();
  
  private static boolean assertionsDisabled = !CqgAdapter.class.desiredAssertionStatus();
  
  public CqgAdapter(ApiEventListener paramApiEventListener) {
    this.callbacks = paramApiEventListener;
  }
  
  public static String formatPrice(double paramDouble, int paramInt1, int paramInt2) {
    int j = (int)(paramDouble * paramInt1 * paramInt2 + 0.5D);
    StringBuilder stringBuilder = new StringBuilder();
    if (j < 0) {
      j = -j;
      stringBuilder.append("-");
    } 
    int k = j / (paramInt1 * paramInt2);
    int m = j % (paramInt1 * paramInt2);
    stringBuilder.append(k);
    int n = m / paramInt2;
    int i = (paramInt1 <= 8) ? 1 : ((paramInt1 <= 64) ? 2 : ((paramInt1 <= 512) ? 3 : 4));
    int i1 = m % paramInt2;
    stringBuilder.append("'" + String.format("%0" + i + "d", Integer.valueOf(n)));
    if (paramInt2 != 1) {
      int i2 = (paramInt2 == 2) ? 1 : ((paramInt2 == 4) ? 2 : 3);
      int i3 = ((paramInt2 == 2) ? 10 : ((paramInt2 == 4) ? 100 : 1000)) * i1 / paramInt2;
      stringBuilder.append(String.format("%0" + i2 + "d", Integer.valueOf(i3)));
    } 
    return stringBuilder.toString();
  }
  
  public final void placeCompoundOrders(String paramString, String[] paramArrayOfString1, String[] paramArrayOfString2, boolean[] paramArrayOfboolean, double[] paramArrayOfdouble1, double[] paramArrayOfdouble2, int[] paramArrayOfint, String[] paramArrayOfString3) {
    Proto.Order.Builder[] arrayOfBuilder = new Proto.Order.Builder[paramArrayOfString2.length];
    int j = this.symbolToId.get(paramArrayOfString1[0]).intValue();
    ContractState contractState = this.contracts.get(Integer.valueOf(j));
    for (int b = 0; b < paramArrayOfString2.length; b++) {
      Proto.Order.Duration duration = Proto.Order.Duration.valueOf(paramArrayOfString3[b]);
      Proto.Order.Builder builder = buildOrder(j, paramArrayOfint[b], paramArrayOfboolean[b], paramArrayOfdouble1[b], paramArrayOfdouble2[b], contractState, duration);
      this.clOrderIdToTag.put(builder.getClOrderId(), paramArrayOfString2[b]);
      arrayOfBuilder[b] = builder;
    } 
    if ("oco".equals(paramString)) {
      CqgTradeSession cqgTradeSession = this.session;
      // compound type 2 for "oco"
      Proto.CompoundOrder.Builder builder = Proto.CompoundOrder.newBuilder().setClCompoundId(UUID.randomUUID().toString()).setType(2);
      for (int b = 0; b < arrayOfBuilder.length; b++) {
        builder.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(arrayOfBuilder[b]));
        cqgTradeSession.pendingClOrderIds.add(arrayOfBuilder[b].getClOrderId());
      } 
      Proto.OrderRequest.Builder builder1 = Proto.OrderRequest.newBuilder().setNewCompoundOrder(Proto.NewCompoundOrder.newBuilder().setPartialFillsHandling(true).setCompoundOrder(builder));
      cqgTradeSession.connection.sendOrderRequest(builder1);
      return;
    } 
    if ("oso".equals(paramString)) {
      CqgTradeSession cqgTradeSession = this.session;
      // compound type 1 for "oso"
      Proto.CompoundOrder.Builder builder = Proto.CompoundOrder.newBuilder().setClCompoundId(UUID.randomUUID().toString()).setType(1);
      for (int b = 0; b < arrayOfBuilder.length; b++) {
        builder.addCompoundOrderEntry(Proto.CompoundOrderEntry.newBuilder().setOrder(arrayOfBuilder[b]));
        cqgTradeSession.pendingClOrderIds.add(arrayOfBuilder[b].getClOrderId());
      } 
      Proto.OrderRequest.Builder builder1 = Proto.OrderRequest.newBuilder().setNewCompoundOrder(Proto.NewCompoundOrder.newBuilder().setPartialFillsHandling(true).setCompoundOrder(builder));
      cqgTradeSession.connection.sendOrderRequest(builder1);
    } 
  }
  
  @Override
  public final void onServerMessage(Proto.ServerMsg paramServerMsg) {
    this.callbacks.onRawData(paramServerMsg.toString());
  }
  
  @Override
  public final void onLogonTime(long paramLong) {
    this.timeOffset = paramLong;
    this.callbacks.on_aux("CQG Web API successfully connected.");
  }
  
  @Override
  public final void onLogoff(String paramString, boolean paramBoolean) {
    this.callbacks.on_warn("CQG Web API connection failed: " + paramString, paramBoolean);
  }
  
  @Override
  public final void onLogoffNotice(String paramString, boolean paramBoolean) {
    if (paramBoolean) {
      new StringBuilder("Bookmap will close. Forced disconnection: ").append(paramString);
      return;
    } 
    this.callbacks.on_aux("CQG Web API disconnected: " + paramString);
  }
  
  @Override
  public final void onInformationText(String paramString1, String paramString2) {
    this.callbacks.onInstrument(paramString1, "", "", paramString2, null, null, null, null, null, Boolean.valueOf(false));
  }
  
  @Override
  public final void onSymbolResolved(String paramString, Proto.ContractMetadata paramContractMetadata) {
    int i = paramContractMetadata.getContractId();
    ContractState contractState = this.contracts.get(Integer.valueOf(i));
    this.contractIds.add(Integer.valueOf(i));
    contractState.subscribed = true;
    if (this.pendingContracts.remove(paramString) == null) {
      String str = "";
      try {
        // the exchange is read from unknown field 44
        str = ((ByteString)((UnknownFieldSet.Field)paramContractMetadata.getUnknownFields().asMap().get(Integer.valueOf(44))).getLengthDelimitedList().get(0)).toStringUtf8();
      } catch (Exception exception) {
        Log.error("Failed to get exchange of " + paramString, exception);
      } 
      String str1 = paramContractMetadata.getContractSymbol();
      paramContractMetadata.getCfiCode();
      this.callbacks.onInstrument(paramString, "", "", str1, str, contractState.symbol, contractState.exchange, Double.valueOf(contractState.tickSize), Double.valueOf(contractState.correctPriceScale), Boolean.valueOf(true));
    } 
    for (Proto.OrderStatus orderStatus : this.session.getWorkingOrdersForContract(i)) {
      if (Proto.OrderStatus.Status.valueOf(orderStatus.getStatus()) == Proto.OrderStatus.Status.WORKING) {
        Proto.Order order = orderStatus.getOrder();
        orderStatus.getChainOrderId();
        order.getSide();
        contractState.priceOf(orderPrice(order), (order.getSide() == 1));
        orderStatus.getRemainingQty();
      } 
    } 
  }
  
  private static int orderPrice(Proto.Order paramOrder) {
    return paramOrder.hasLimitPrice() ? paramOrder.getLimitPrice() : (paramOrder.hasStopPrice() ? paramOrder.getStopPrice() : Integer.MIN_VALUE);
  }
  
  @Override
  public final void onContractMetadata(Proto.ContractMetadata paramContractMetadata) {
    int i = paramContractMetadata.getContractId();
    if (this.contracts.containsKey(Integer.valueOf(i)))
      return; 
    String str1 = paramContractMetadata.getContractSymbol();
    double d1 = paramContractMetadata.getTickSize();
    double d2 = paramContractMetadata.getCorrectPriceScale();
    String str2 = paramContractMetadata.getCurrency();
    double d3 = paramContractMetadata.getTickValue() / d1;
    int j = paramContractMetadata.getDisplayPriceScale();
    String str3 = paramContractMetadata.getDescription();
    this.symbolToId.put(str1, Integer.valueOf(i));
    this.idToSymbol.put(Integer.valueOf(i), str1);
    ContractState contractState;
    if ((contractState = this.pendingContracts.get(str1)) == null)
      contractState = new ContractState(d1, d2, d3, j, str1, str2, str3); 
    this.contracts.put(Integer.valueOf(i), contractState);
  }
  
  @Override
  public final void onMarketData(Proto.RealTimeMarketData paramRealTimeMarketData) {
    int i = paramRealTimeMarketData.getContractId();
    ContractState contractState;
    if ((contractState = this.contracts.get(Integer.valueOf(i))) == null)
      return; 
    Proto.MarketValues marketValues;
    if (paramRealTimeMarketData.hasMarketValues() && (marketValues = paramRealTimeMarketData.getMarketValues()).hasTotalVolume())
      contractState.totalVolume = marketValues.getTotalVolume(); 
    boolean bool1 = paramRealTimeMarketData.hasIsSnapshot() && paramRealTimeMarketData.getIsSnapshot();
    long l = this.timeOffset;
    ArrayList<Proto.Quote> arrayList1 = new ArrayList<>(), arrayList2 = new ArrayList<>();
    for (Proto.Quote quote : paramRealTimeMarketData.getQuoteList()) {
      if (quote.hasQuoteUtcTime())
        l = this.timeOffset + quote.getQuoteUtcTime(); 
      switch (quote.getType()) {
        case 0:
          contractState.lastTrade = quote;
          if (contractState.subscribed) {
            String str = contractState.symbol;
            double d = quote.getPrice() * contractState.tickValue;
            int j = (int)quote.getVolume();
            int k = quote.getPrice();
            // trade direction: against the best quotes, then against the last price, else the previous direction
            int m = 0;
            if (contractState.bestBid.getPrice() < contractState.bestAsk.getPrice()) {
              if (k >= contractState.bestAsk.getPrice()) {
                m = 1;
              } else if (k <= contractState.bestBid.getPrice()) {
                m = -1;
              } 
            } 
            if (m == 0) {
              if (k > contractState.lastPrice) {
                m = 1;
              } else if (k < contractState.lastPrice) {
                m = -1;
              } 
            } 
            if (m == 0)
              m = contractState.lastDirection; 
            contractState.lastDirection = m;
            contractState.lastPrice = k;
            this.callbacks.on_trade(str, d, j, m, contractState.totalVolume, String.valueOf(l));
          } 
          recalculatePosition(i);
          break;
        case 1:
          contractState.bestBid = quote;
          arrayList1.add(quote);
          break;
        case 2:
          contractState.bestAsk = quote;
          arrayList2.add(quote);
          break;
        case 3:
          arrayList1.add(quote);
          break;
        case 4:
          arrayList2.add(quote);
          break;
        default:
          break;
      } 
    } 
    contractState.updateDepth(true, arrayList1, bool1);
    contractState.updateDepth(false, arrayList2, bool1);
  }
  
  @Override
  public final void onTimeAndSales(int paramInt, Proto.TimeAndSalesReport paramTimeAndSalesReport) {
    ContractState contractState;
    if ((contractState = this.contracts.get(Integer.valueOf(paramInt))) == null)
      return; 
    if (paramTimeAndSalesReport.getQuoteCount() == 0)
      return; 
    ArrayList<Proto.Quote> arrayList = new ArrayList<>(paramTimeAndSalesReport.getQuoteCount());
    for (Proto.Quote quote : paramTimeAndSalesReport.getQuoteList()) {
      switch (quote.getType()) {
        case 0:
          arrayList.add(quote);
          break;
        default:
          break;
      } 
    } 
    contractState.onTimeAndSalesQuotes(arrayList);
  }
  
  @Override
  public final void onTimeBar(int paramInt, Proto.TimeBarReport paramTimeBarReport) {
    ContractState contractState;
    if ((contractState = this.contracts.get(Integer.valueOf(paramInt))) == null)
      return; 
    if (paramTimeBarReport.getTimeBarCount() == 0)
      return; 
    // newest bar
    Proto.TimeBar timeBar = paramTimeBarReport.getTimeBarList().stream().sorted((paramTimeBar1, paramTimeBar2) -> Long.compare(paramTimeBar2.getBarUtcTime(), paramTimeBar1.getBarUtcTime())).findFirst().get();
    this.callbacks.onProviderEvent(new YesterdayBar(contractState.symbol, timeBar.getOpenPrice(), timeBar.getHighPrice(), timeBar.getLowPrice(), timeBar.getClosePrice()));
  }
  
  @Override
  public final void onAccounts(List<Proto.Account> paramList) {
    if (this.accountId == 0) {
      int j = 0;
      if (paramList.size() > 1) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int b = 0; b < paramList.size(); b++) {
          Proto.Account account = paramList.get(b);
          if (b != 0)
            stringBuilder.append(','); 
          stringBuilder.append(account.getBrokerageAccountId()).append('/').append(account.getName());
        } 
        j = this.callbacks.getIndex(stringBuilder.toString());
      } 
      this.accountId = paramList.get(j).getAccountId();
    } 
    Proto.Account account = null;
    for (int b = 0; b < paramList.size(); b++) {
      Proto.Account account1;
      if ((account1 = paramList.get(b)).getAccountId() == this.accountId)
        account = account1; 
    } 
    this.accountId = account.getAccountId();
    account.getName();
    account.getBrokerageAccountId();
    this.session.brokerages.get(this.accountId);
    String.valueOf(this.accountId);
    for (String str1 : this.pendingContracts.keySet())
      this.session.requestSymbol(str1); 
    CqgTradeSession cqgTradeSession = this.session;
    cqgTradeSession.accountId = this.accountId;
    ApiSession apiSession = cqgTradeSession.connection;
    int i = cqgTradeSession.accountId;
    if (apiSession.isConnected()) {
      Proto.TradeSubscription tradeSubscription = Proto.TradeSubscription.newBuilder().addSubscriptionScope(Proto.TradeSubscription.SubscriptionScope.POSITIONS.getNumber()).addSubscriptionScope(Proto.TradeSubscription.SubscriptionScope.ORDERS.getNumber()).setPublicationType(Proto.TradeSubscription.PublicationType.ACCOUNT.getNumber()).setAccountId(i).setSubscribe(true).setId(++apiSession.requestCounter).build();
      Proto.ClientMsg clientMsg = Proto.ClientMsg.newBuilder().addTradeSubscription(tradeSubscription).build();
      apiSession.connection.send(clientMsg);
    } 
    this.session.connection.sendInformationRequest(Proto.InformationRequest.newBuilder().setSubscribe(true).setCurrencyRatesRequest(Proto.CurrencyRatesRequest.getDefaultInstance()));
    this.session.connection.sendInformationRequest(Proto.InformationRequest.newBuilder().setLastStatementBalancesRequest(Proto.LastStatementBalancesRequest.getDefaultInstance()).setSubscribe(true));
    this.callbacks.onConnect();
  }
  
  @Override
  public final void onPriceLevel(int paramInt1, int paramInt2, double paramDouble, int paramInt3, int paramInt4, int paramInt5) {
    ContractState contractState = this.contracts.get(Integer.valueOf(paramInt1));
    ContractState.PositionState positionState = contractState.position;
    positionState.positionQty = paramInt2;
    positionState.averagePrice = paramDouble;
    positionState.buyQty = paramInt3;
    positionState.sellQty = paramInt4;
    positionState.workingQty = paramInt5;
    publishStatus(paramInt1);
  }
  
  @Override
  public final void onPositionStatus(Proto.PositionStatus paramPositionStatus) {
    int i = paramPositionStatus.getContractId();
    ContractState contractState = this.contracts.get(Integer.valueOf(i));
    if (!assertionsDisabled && contractState == null)
      throw new AssertionError(); 
    contractState.positionStatus = paramPositionStatus;
    recalculatePosition(i);
  }
  
  @Override
  public final void onOrderAccepted(int paramInt1, String paramString, boolean paramBoolean, int paramInt2, int paramInt3) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(paramInt1)))
      return; 
    this.idToSymbol.get(Integer.valueOf(paramInt1));
    ContractState contractState;
    (contractState = this.contracts.get(Integer.valueOf(paramInt1))).priceOf(paramInt2, paramBoolean);
  }
  
  @Override
  public final void onOrderModified(int paramInt1, String paramString, boolean paramBoolean, int paramInt2, int paramInt3, int paramInt4) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(paramInt1)))
      return; 
    this.idToSymbol.get(Integer.valueOf(paramInt1));
    ContractState contractState;
    (contractState = this.contracts.get(Integer.valueOf(paramInt1))).priceOf(paramInt2, paramBoolean);
  }
  
  @Override
  public final void onOrderFilled(int paramInt1, String paramString1, int paramInt2, int paramInt3, long paramLong, String paramString2) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(paramInt1)))
      return; 
    this.idToSymbol.get(Integer.valueOf(paramInt1));
    ContractState contractState = this.contracts.get(Integer.valueOf(paramInt1));
    this.callbacks.onOrderExecuted(paramInt3, contractState.tickValue * paramInt2, paramString1, paramLong + this.timeOffset, paramString2);
  }
  
  @Override
  public final void onOrderCancelled(int paramInt, String paramString) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(paramInt)))
      return; 
    this.idToSymbol.get(Integer.valueOf(paramInt));
  }
  
  @Override
  public final void onOrderRejected(int paramInt1, String paramString1, boolean paramBoolean, int paramInt2, int paramInt3, String paramString2) {
    if (paramString2 != null)
      this.callbacks.on_warn(paramString2, true); 
    if (!this.idToSymbol.containsKey(Integer.valueOf(paramInt1)))
      return; 
    String str = this.idToSymbol.get(Integer.valueOf(paramInt1));
    ContractState contractState = this.contracts.get(Integer.valueOf(paramInt1));
    this.callbacks.on_order_rejected(str, paramString1, paramBoolean, contractState.priceOf(paramInt2, paramBoolean), paramInt3);
  }
  
  @Override
  public final void onOrderNotice(int paramInt, String paramString) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(paramInt)))
      return; 
    this.idToSymbol.get(Integer.valueOf(paramInt));
  }
  
  @Override
  public final void onRequestComplete(int paramInt) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(paramInt)))
      return; 
    this.idToSymbol.get(Integer.valueOf(paramInt));
  }
  
  @Override
  public final void onRequestText(int paramInt, String paramString1, String paramString2) {
    if (!this.idToSymbol.containsKey(Integer.valueOf(paramInt)))
      return; 
    String str = this.idToSymbol.get(Integer.valueOf(paramInt));
    Log.warn("Order modification rejected:" + str + " " + paramString1 + " " + paramString2);
  }
  
  @Override
  public final void onBalance(Proto.Balance paramBalance) {
    int i = paramBalance.getId();
    String str = paramBalance.getCurrency();
    this.lastStatementDate = paramBalance.getStatementDate();
    BalanceTotals balanceTotals;
    if ((balanceTotals = this.currencyTotals.get(str)) == null) {
      balanceTotals = new BalanceTotals();
      this.currencyTotals.put(str, balanceTotals);
    } 
    // replace the previous figures of the same balance
    Proto.Balance balance;
    if ((balance = this.positionTotals.get(Integer.valueOf(i))) != null) {
      balanceTotals.cash -= balance.getBalance();
      balanceTotals.marketValue -= balance.getMvo();
    } 
    this.positionTotals.put(Integer.valueOf(i), paramBalance);
    balanceTotals.cash += paramBalance.getBalance();
    balanceTotals.marketValue += paramBalance.getMvo();
    publishBalances();
    for (Integer integer : this.contracts.keySet())
      recalculatePosition(integer.intValue()); 
  }
  
  @Override
  public final void onCurrencyRates(Proto.BrokerageCurrencyRates paramBrokerageCurrencyRates) {
    paramBrokerageCurrencyRates.getMasterCurrency();
    for (Proto.CurrencyRate currencyRate : paramBrokerageCurrencyRates.getCurrencyRateList()) {
      currencyRate.getCurrency();
      currencyRate.getRate();
      this.currencyRates.put(currencyRate.getCurrency(), Double.valueOf(currencyRate.getRate()));
    } 
    this.currencyRates.put(paramBrokerageCurrencyRates.getMasterCurrency(), null);
  }
  
  @Override
  public final void onMessageText(String paramString) {
    this.callbacks.on_warn(paramString, true);
  }
  
  @Override
  public final void onEndOfSnapshot() {
    this.callbacks.onDisconnect();
    this.callbacks.on_warn("CQG Web API disconnected. Reconnecting...", true);
  }
  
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
  
  public Proto.Order.Builder buildOrder(int paramInt1, int paramInt2, boolean paramBoolean, double paramDouble1, double paramDouble2, ContractState paramContractState, Proto.Order.Duration paramDuration) {
    // order types: 1 market, 2 limit, 3 stop, 4 stop limit
    if (Double.isNaN(paramDouble2)) {
      if (Double.isNaN(paramDouble1))
        return this.session.newOrderBuilder(paramInt1, paramBoolean, paramInt2).setOrderType(1).setDuration(paramDuration.getNumber()); 
      int j = paramContractState.toTicks(paramDouble1);
      return this.session.newOrderBuilder(paramInt1, paramBoolean, paramInt2).setOrderType(2).setLimitPrice(j).setDuration(paramDuration.getNumber());
    } 
    if (Double.isNaN(paramDouble1)) {
      int j = paramContractState.toTicks(paramDouble2);
      return this.session.newOrderBuilder(paramInt1, paramBoolean, paramInt2).setOrderType(3).setStopPrice(j).setDuration(paramDuration.getNumber());
    } 
    int i = paramContractState.toTicks(paramDouble1);
    int j = paramContractState.toTicks(paramDouble2);
    return this.session.newOrderBuilder(paramInt1, paramBoolean, paramInt2).setOrderType(4).setLimitPrice(i).setStopPrice(j).setDuration(paramDuration.getNumber());
  }
  
  private void recalculatePosition(int paramInt) {
    ContractState contractState = this.contracts.get(Integer.valueOf(paramInt));
    Proto.PositionStatus positionStatus;
    if ((positionStatus = contractState.positionStatus) == null)
      return; 
    ContractState.PositionState positionState = contractState.position;
    positionState.matchedQty = 0;
    positionState.realizedPnl = 0.0D;
    positionState.openPnl = 0.0D;
    for (Proto.PurchaseAndSalesGroup purchaseAndSalesGroup : positionStatus.getPurchaseAndSalesGroupList()) {
      boolean bool = false;
      // only trades after the last statement are counted
      for (Proto.MatchedTrade matchedTrade : purchaseAndSalesGroup.getMatchedTradeList()) {
        if (matchedTrade.getStatementDate() > this.lastStatementDate) {
          positionState.matchedQty += Math.abs(matchedTrade.getQty());
          bool = true;
        } 
      } 
      if (bool)
        positionState.realizedPnl += purchaseAndSalesGroup.getRealizedProfitLoss(); 
    } 
    for (Proto.OpenPosition openPosition : positionStatus.getOpenPositionList()) {
      boolean bool = !positionStatus.getIsShortOpenPosition();
      int i = openPosition.getQty();
      double d = openPosition.getPrice() - contractState.tickValue * contractState.lastTrade.getPrice();
      if (contractState.lastTrade.getVolume() == 0L)
        d = 0.0D; 
      double d1 = d * (bool ? -1.0D : 1.0D) * i * contractState.correctPriceScale;
      Trade2 trade2 = new Trade2();
      trade2.setId(openPosition.getId());
      trade2.date = openPosition.getStatementDate() + this.timeOffset;
      trade2.setSymbol(contractState.symbol);
      trade2.isBuy = bool;
      trade2.size = i;
      trade2.price = openPosition.getPrice();
      trade2.note = contractState.currency;
      trade2.fee = d1;
      positionState.openPnl += d1;
    } 
    publishBalances();
    publishStatus(paramInt);
  }
  
  private void publishBalances() {
    HashSet<String> hashSet = new HashSet<>();
    hashSet.addAll(this.currencyTotals.keySet());
    for (ContractState contractState : this.contracts.values())
      hashSet.add(contractState.currency); 
    for (String str : hashSet) {
      double d3 = 0.0D;
      double d1 = 0.0D;
      double d2 = 0.0D;
      BalanceTotals balanceTotals;
      if ((balanceTotals = this.currencyTotals.get(str)) != null) {
        d3 += balanceTotals.cash;
        d1 += balanceTotals.marketValue;
      } 
      for (ContractState contractState : this.contracts.values()) {
        if (contractState.currency.equals(str)) {
          d1 += contractState.position.realizedPnl;
          d2 += contractState.position.openPnl;
        } 
      } 
      // the master currency is stored with a null rate
      Double double_ = this.currencyRates.getOrDefault(str, Double.valueOf(0.0D));
      Double double1 = Double.valueOf((double_ == null) ? Double.NaN : double_.doubleValue());
      this.callbacks.onBalance(d3 + d1, d1, d2, d3, d2 + d1 + d3, str, double1);
    } 
  }
  
  private void publishStatus(int paramInt) {
    ContractState contractState = this.contracts.get(Integer.valueOf(paramInt));
    ContractState.PositionState positionState = contractState.position;
    this.callbacks.on_status(contractState.symbol, positionState.realizedPnl + positionState.openPnl, positionState.positionQty, Double.isNaN(positionState.averagePrice) ? "--" : String.format("%.10f", Double.valueOf(positionState.averagePrice)), positionState.buyQty, positionState.sellQty, positionState.matchedQty + positionState.workingQty);
    this.callbacks.onStatus(contractState.symbol, positionState.openPnl, positionState.realizedPnl, contractState.currency, positionState.positionQty, positionState.averagePrice, positionState.matchedQty + positionState.workingQty, positionState.buyQty, positionState.sellQty);
  }
  
  @Override
  public final void onOrderStatusWithType(Proto.OrderStatus paramOrderStatus, Proto.Order.OrderType paramOrderType) {
    ContractState contractState = this.contracts.get(Integer.valueOf(paramOrderStatus.getOrder().getContractId()));
    Proto.Order order = paramOrderStatus.getOrder();
    Proto.OrderStatus.Status status = Proto.OrderStatus.Status.valueOf(paramOrderStatus.getStatus());
    String chainOrderId = paramOrderStatus.getChainOrderId();
    String clOrderId = order.getClOrderId();
    // the tag is looked up by chain id, falling back to the client order id
    String tag;
    if ((tag = this.chainOrderToTag.get(chainOrderId)) == null && (tag = this.clOrderIdToTag.get(clOrderId)) != null)
      this.chainOrderToTag.put(chainOrderId, tag); 
    String chainOrderId1 = paramOrderStatus.getChainOrderId();
    boolean isBuy = (order.getSide() == 1);
    String typeName = paramOrderType.toString();
    double limitPrice = order.hasLimitPrice() ? contractState.priceOf(order.getLimitPrice(), (order.getSide() == 1)) : Double.NaN;
    double stopPrice = order.hasStopPrice() ? contractState.priceOf(order.getStopPrice(), (order.getSide() == 1)) : Double.NaN;
    boolean typeChanged = (paramOrderType != Proto.Order.OrderType.valueOf(order.getOrderType()));
    long time = paramOrderStatus.getStatusUtcTime() + this.timeOffset;
    int remainingQty = paramOrderStatus.getRemainingQty();
    int fillQty = paramOrderStatus.getFillQty();
    int avgFillPrice = paramOrderStatus.getAvgFillPrice();
    this.callbacks.onOrderUpdated(contractState.symbol, chainOrderId1, tag, isBuy, typeName, limitPrice, stopPrice, typeChanged, time, remainingQty, fillQty, contractState.tickValue * avgFillPrice, Proto.OrderStatus.Status.valueOf(paramOrderStatus.getStatus()).name(), Proto.Order.Duration.valueOf(order.getDuration()).name());
    switch (status) {
      case WORKING:
        paramOrderStatus.getChainOrderId();
        order.getSide();
        contractState.priceOf(orderPrice(order), (order.getSide() == 1));
        if (order.hasStopPrice())
          order.getStopPrice(); 
        Proto.Order.OrderType.valueOf(order.getOrderType());
        paramOrderStatus.getRemainingQty();
        paramOrderStatus.getStatusUtcTime();
        Proto.OrderStatus.Status.valueOf(paramOrderStatus.getStatus());
        Proto.Order.Duration.valueOf(order.getDuration()).name();
        order.getAccountId();
        return;
      default:
        List<?> list = paramOrderStatus.getTransactionStatusList();
        if (list != null && list.size() > 0)
          paramOrderStatus.getTransactionStatus(list.size() - 1).getTextMessage(); 
        paramOrderStatus.getChainOrderId();
        order.getSide();
        contractState.priceOf(orderPrice(order), (order.getSide() == 1));
        if (order.hasStopPrice())
          order.getStopPrice(); 
        Proto.Order.OrderType.valueOf(order.getOrderType());
        paramOrderStatus.getRemainingQty();
        Proto.OrderStatus.Status.valueOf(paramOrderStatus.getStatus());
        Proto.Order.Duration.valueOf(order.getDuration()).name();
        order.getAccountId();
        paramOrderStatus.getStatusUtcTime();
        paramOrderStatus.getTransactionStatusList();
        return;
    } 
  }
}
