/*
 * Holds shared order state in four string-keyed maps: sent and pending send parameters by alias,
 * tracked orders, and pending order info. Each accessor synchronizes on the map it touches rather
 * than on the store, so operations on different maps do not block each other.
 */
package velox.bookmap;

import java.util.HashMap;
import java.util.Map;

import velox.api.layer1.data.SimpleOrderSendParameters;

public final class OrderStore {
  public static final class PendingOrderInfo {
    public final int id;
    public final String alias;
    public String label;
    public boolean cancelled;
    public boolean replaced;

    public PendingOrderInfo(int orderId, String orderAlias) {
      this.id = orderId;
      this.alias = orderAlias;
      // A new entry always starts unlabelled, neither cancelled nor replaced.
      this.label = null;
      this.cancelled = false;
      this.replaced = false;
    }
  }

  public static final class TrackedOrderInfo {
    public int quantity;
    public int filled;
    public final String alias;
    public boolean isBid;
    public int attempts = 0;
    /**
     * Starts at -1, so a first call with any other number is allowed.
     */
    public int lastAttempt = -1;

    public TrackedOrderInfo(int quantity, String alias, boolean isBid) {
      this.quantity = quantity;
      this.alias = alias;
      this.isBid = isBid;
      // filled starts at -1, a value distinct from zero.
      this.filled = -1;
    }

    /**
     * A number that differs from lastAttempt is always allowed. Repeating lastAttempt is allowed
     * while attempts is below 5, e.g. attempts 4 gives true and 5 gives false. The method does not
     * update attempts or lastAttempt; callers must.
     */
    public final boolean isRetryAllowed(int newAttempt) {
      if (newAttempt != this.lastAttempt) {
        return true;
      } else {
        return this.attempts < 5;
      }
    }
  }

  public Map<String, SimpleOrderSendParameters> sentOrdersByAlias;
  public Map<String, SimpleOrderSendParameters> pendingOrdersByAlias;

  public Map<String, TrackedOrderInfo> trackedOrders;
  private Map<String, PendingOrderInfo> pendingInfos;

  public OrderStore() {
    this.sentOrdersByAlias = new HashMap<>();
    this.pendingOrdersByAlias = new HashMap<>();
    this.trackedOrders = new HashMap<>();
    this.pendingInfos = new HashMap<>();
  }

  public final SimpleOrderSendParameters getSentOrder(String alias) {
    synchronized(this.sentOrdersByAlias) {
      return this.sentOrdersByAlias.get(alias);
    }
  }

  public final void putPending(String key, int id, String alias) {
    synchronized(this.pendingInfos) {
      // Overwrites any entry under the same key, which resets label and the cancelled and replaced
      // flags.
      this.pendingInfos.put(key, new PendingOrderInfo(id, alias));
    }
  }

  public final void removePending(String key) {
    synchronized(this.pendingInfos) {
      this.pendingInfos.remove(key);
    }
  }

  public final PendingOrderInfo getPending(String key) {
    synchronized(this.pendingInfos) {
      return this.pendingInfos.get(key);
    }
  }

  public final SimpleOrderSendParameters getPendingOrder(String alias) {
    synchronized(this.pendingOrdersByAlias) {
      return this.pendingOrdersByAlias.get(alias);
    }
  }

  public final void removePendingOrder(String alias) {
    synchronized(this.pendingOrdersByAlias) {
      this.pendingOrdersByAlias.remove(alias);
    }
  }

  public final TrackedOrderInfo getTracked(String orderAlias) {
    synchronized(this.trackedOrders) {
      return this.trackedOrders.get(orderAlias);
    }
  }

  public final void putTracked(String orderAlias, int quantity, String alias, boolean isBid) {
    synchronized(this.trackedOrders) {
      // Replacing an existing key resets attempts to 0, lastAttempt to -1 and filled to -1.
      this.trackedOrders.put(orderAlias, new TrackedOrderInfo(quantity, alias, isBid));
    }
  }
}
