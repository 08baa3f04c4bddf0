/*
 * Base class for a market-data and trading provider that fans incoming events out to the
 * registered data, trading and admin listeners. Executions are held back per order id until an
 * order update for that id has reached the trading listeners, unless an order builder already
 * exists for the id. After forwarding, each order update is also fed to a per-alias
 * OrderPositionTracker. Balances are merged into one list keyed by currency, and the whole list is
 * broadcast on every change.
 */
package velox.bookmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import velox.api.layer1.Layer1ApiBasicListenable;
import velox.api.layer1.Layer1ApiDataListener;
import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.Layer1ApiTradingListener;
import velox.api.layer1.common.NanoClock;
import velox.api.layer1.data.BalanceInfo;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfoBuilder;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.SingleOrderSendParameters;
import velox.api.layer1.data.StatusInfo;
import velox.api.layer1.data.StatusInfoBuilder;
import velox.api.layer1.data.TradeInfo;
import velox.api.layer1.providers.helper.RawDataHelper;

public abstract class BaseTradingProvider extends Layer1ApiBasicListenable
      implements Layer1ApiProvider
{

   /**
    * Per-instrument state. Its depth book and trade tracker call back into every data listener of
    * the enclosing provider, under the topic given here, so it must be created through a provider
    * instance (provider.new SubscribedInstrument).
    */
   public class SubscribedInstrument {
      final InstrumentInfo info;
      final DepthBook2 depthHandler;
      TradeExecutionTracker tradeHandler;
      boolean subscribed = false;

      public SubscribedInstrument(String topic, InstrumentInfo info) {
         this.depthHandler = new DepthBook2(topic, getSource(), (isBid, priceInTicks, size) -> {
            for(Layer1ApiDataListener listener : BaseTradingProvider.this.dataListeners) {
               listener.onDepth(topic, isBid, priceInTicks, size);
            }
         });
         this.tradeHandler = new TradeExecutionTracker((price, isBid, aggressive) -> {
            for(Layer1ApiDataListener listener : BaseTradingProvider.this.dataListeners) {
               // Trades reported through this path always carry size 0.
               listener.onTrade(topic, price, 0,
                     new TradeInfo(aggressive.booleanValue(), isBid.booleanValue(), false, true));
            }
         });
         this.info = info;
      }
   }

   /**
    * Keyed by the normalized (upper-cased, whitespace-free) alias; the concurrent map allows
    * subscriptions to be added and removed while other code iterates or looks up entries.
    */
   protected final Map<String, SubscribedInstrument> subscriptions = new ConcurrentHashMap<>();

   protected final HashMap<String, OrderInfoBuilder> orderBuilders = new HashMap<>();
   protected final HashMap<String, OrderPositionTracker> orderTrackers = new HashMap<>();
   /**
    * Executions that arrived before any order builder existed for their order id; they are drained
    * by the next handleOrderUpdate for that id.
    */
   private final HashMap<String, ArrayList<ExecutionInfo>> executionsByOrder = new HashMap<>();
   private BalanceList balanceList = new BalanceList();

   /**
    * Order matters: listeners see the order update first and only then the executions buffered for
    * it, so an execution is never delivered before its order is known.
    */
   protected final void handleOrderUpdate(OrderInfoUpdate orderInfoUpdate) {
      String orderId = orderInfoUpdate.orderId;
      String alias = orderInfoUpdate.instrumentAlias;
      for (Layer1ApiTradingListener tradingListener : tradingListeners) {
         tradingListener.onOrderUpdated(orderInfoUpdate);
      }
      ArrayList<ExecutionInfo> executions;
      if ((executions = executionsByOrder.get(orderId)) != null) {
         for (ExecutionInfo info : executions) {
            for (Layer1ApiTradingListener tradingListener : tradingListeners) {
               tradingListener.onOrderExecuted(info);
            }
         }
         executionsByOrder.remove(orderId);
      }
      // The tracker for an alias is created on first use and reused for every later update of that
      // alias.
      orderTrackers.putIfAbsent(alias, new OrderPositionTracker());
      OrderPositionTracker tracker;
      (tracker = orderTrackers.get(alias)).updateOrder(orderInfoUpdate);
   }

   /**
    * Executions for an order that already has a builder go straight out; all others are buffered
    * until handleOrderUpdate for the same order id.
    */
   protected final void handleExecution(ExecutionInfo info) {
      String oId;
      if (this.orderBuilders.containsKey(oId = info.orderId)) {
         for (Layer1ApiTradingListener tradingListener : this.tradingListeners) {
            tradingListener.onOrderExecuted(info);
         }
         return;
      }
      this.executionsByOrder.putIfAbsent(oId, new ArrayList<>());
      this.executionsByOrder.get(oId).add(info);
   }

   /**
    * A negative currency2 is treated as absent and passed as null. The new entry replaces the
    * existing one with the same currency (two null currencies count as equal), otherwise it is
    * appended. Example: with [USD, BRL] held, a BRL update replaces index 1 and an EUR update
    * makes three entries.
    */
   public void onBalance(double cashBalance, double pnl, double trades, double profitAndLoss,
         double netLiquidity, String pl, double currency2) {
      BalanceInfo.BalanceInCurrency balanceInCurrency =
            new BalanceInfo.BalanceInCurrency(cashBalance, pnl, trades, profitAndLoss, netLiquidity, pl,
                  currency2 >= 0.0D ? Double.valueOf(currency2) : null);
      String currency = balanceInCurrency.currency;
      int index = -1;

      // The loop does not break, so if duplicates ever existed, the last matching index would be
      // replaced.
      for (int i = 0; i < this.balanceList.balances.size(); ++i) {
         String existingCurrency = this.balanceList.balances.get(i).currency;
         if (existingCurrency == null && currency == null || existingCurrency != null && existingCurrency
               .equals(currency)) {
            index = i;
         }
      }

      if (index == -1) {
         this.balanceList.balances.add(balanceInCurrency);
      } else {
         this.balanceList.balances.set(index, balanceInCurrency);
      }

      BalanceInfo info = new BalanceInfo(this.balanceList.balances);

      for (Layer1ApiTradingListener tradingListener : this.tradingListeners) {
         tradingListener.onBalance(info);
      }

   }

   public void onStatus(String status, double unrealizedPnl, double realizedPnl, String currency, int position,
         double averagePrice, int volume, int workingBuys, int workingSells) {
      StatusInfoBuilder builder = new StatusInfoBuilder();
      // The first parameter is used as the instrument alias of the status.
      builder.instrumentAlias = status;
      builder.unrealizedPnl = unrealizedPnl;
      builder.realizedPnl = realizedPnl;
      builder.currency = currency;
      builder.position = position;
      builder.averagePrice = averagePrice;
      builder.volume = volume;
      builder.workingBuys = workingBuys;
      builder.workingSells = workingSells;
      StatusInfo info = builder.build();

      for (Layer1ApiTradingListener tradingListener : this.tradingListeners) {
         tradingListener.onStatus(info);
      }

   }

   @Override
   public long getCurrentTime() {
      return NanoClock.currentTimeNanos();
   }

   @Override
   public String formatPrice(String alias, double price) {
      return null;
   }

   /**
    * OCO and OSO groups take the alias of their first order; List.get(0) throws
    * IndexOutOfBoundsException on an empty group.
    */
   protected static String extractAlias(OrderSendParameters params) {
      if (params instanceof SingleOrderSendParameters) {
         return ((SingleOrderSendParameters) params).alias;
      } else if (params instanceof OcoOrderSendParameters) {
         return ((OcoOrderSendParameters) params).orders.get(0).alias;
      } else if (params instanceof OsoOrderSendParameters) {
         return ((OsoOrderSendParameters) params).orders.get(0).alias;
      } else {
         throw new UnsupportedOperationException("Unknown order type, can't extract alias");
      }
   }

   @Override
   public Object sendUserMessage(Object o) {
      // Payload messages are accepted and answered with null; any other object throws.
      if (o instanceof Payload) {
         return null;
      } else
         throw new RuntimeException(
               "User message {" + o + "} was not handled before reaching the provider");
   }

   public void onRawData(String rawData) {
      // Sends the raw protocol text to all admin listeners.
      RawDataHelper.sendRawData(rawData, adminListeners);
   }

}
