/*
 * Keeps the set of accepted instrument aliases and the order ids seen on them, all behind the
 * object's own lock. updateInstrument adds or drops an alias based on isInstrumentSupported.
 * trackOrder keeps an order id only if its alias is already accepted, so an instrument must be
 * updated before its order updates arrive. isOrderSupported checks a single order's alias, or
 * requires every leg of an OCO or OSO group to be accepted.
 */
package velox.bookmap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.OsoOrderSendParameters;
import velox.api.layer1.data.ProviderType;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.data.SingleOrderSendParameters;

public final class InstrumentAliasFilter {
  private Set<String> aliases = new HashSet<>();
  private Set<String> orderIds = new HashSet<>();

  public final synchronized boolean containsAlias(String alias) {
    return this.aliases.contains(alias);
  }

  public final synchronized void trackOrder(OrderInfoUpdate update) {
    if (this.containsAlias(update.instrumentAlias)) {
      // An id stays in the set even if its alias is later removed by updateInstrument.
      this.orderIds.add(update.orderId);
    }
  }

  public final synchronized boolean containsOrderId(String orderId) {
    return this.orderIds.contains(orderId);
  }

  public final synchronized void updateInstrument(String alias, InstrumentInfo instrument) {
    if (isInstrumentSupported(instrument)) {
      this.aliases.add(alias);
    } else {
      this.aliases.remove(alias);
    }
  }

  public static boolean isInstrumentSupported(InstrumentInfo instrument) {
    ProviderType providerType;
    // dxFeed instruments pass only as a FlaggedInstrumentInfo with flagged set, so a plain
    // InstrumentInfo from dxFeed is rejected.
    if ((providerType = MultiplatformProvider.parseProviderType(instrument.type)).isDxFeed()) {
      if (!(instrument instanceof FlaggedInstrumentInfo) || !((FlaggedInstrumentInfo) instrument).flagged) {
        return false;
      }
    } else if (providerType == ProviderType.CQG) {
      // A null exchange counts as not ICE. "ICE" and "ICE US" are rejected, but "ICEX" passes
      // because it has no space after the prefix.
      boolean isIce = instrument.exchange != null && (instrument.exchange.equals("ICE") || instrument.exchange.startsWith("ICE "));
      if (isIce) {
        return false;
      }
    }

    // Any provider other than dxFeed and CQG is accepted without further checks.
    return true;
  }

  public final boolean isOrderSupported(OrderSendParameters orderSendParameters) {
    if (orderSendParameters instanceof SingleOrderSendParameters) {
      return containsAlias(((SingleOrderSendParameters)orderSendParameters).alias);
    }
    if (orderSendParameters instanceof OcoOrderSendParameters || orderSendParameters instanceof OsoOrderSendParameters) {
      List<SimpleOrderSendParameters> orders;
      if (orderSendParameters instanceof OcoOrderSendParameters) {
        orders = ((OcoOrderSendParameters)orderSendParameters).orders;
      }
      else {
        orders = ((OsoOrderSendParameters)orderSendParameters).orders;
      }

      // allMatch returns true for an empty leg list, so an empty group counts as supported.
      return orders.stream().allMatch(simpleOrderSendParameters -> {
        return containsAlias(simpleOrderSendParameters.alias);
      });
    } else {
      // Any other parameter type throws instead of returning false.
      throw new RuntimeException("Unknown order type");
    }
  }
}
