/*
 * Decides which instrument aliases and orders pass a filter. updateInstrument adds an alias to a
 * set or removes it, according to isSupportedInstrument. trackOrder then remembers the ids of
 * orders whose alias is in that set, and isOrderTracked and isOrderSendAllowed answer from the two
 * sets. An alias that updateInstrument has not accepted is refused. Methods that touch the sets
 * are synchronized on the instance.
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

public class AliasFilter2 {

    private Set<String> aliases = new HashSet<>();
    /**
     * Order ids are only added here, never removed, so an order stays tracked even if its alias is
     * later dropped.
     */
    private Set<String> orderIds = new HashSet<>();

    public synchronized boolean isAliasAllowed(String alias) {
        return aliases.contains(alias);
    }

    public synchronized void trackOrder(OrderInfoUpdate orderInfoUpdate) {
        if (isAliasAllowed(orderInfoUpdate.instrumentAlias)) {
            orderIds.add(orderInfoUpdate.orderId);
        }
    }

    public synchronized boolean isOrderTracked(String orderId) {
        return orderIds.contains(orderId);
    }

    public synchronized void updateInstrument(String alias, InstrumentInfo instrumentInfo) {
        if (isSupportedInstrument(instrumentInfo)) {
            aliases.add(alias);
        } else {
            aliases.remove(alias);
        }
    }

    private static boolean isFlaggedDxFeed(InstrumentInfo instrumentInfo) {
        return instrumentInfo instanceof FlaggedInstrumentInfo && ((FlaggedInstrumentInfo) instrumentInfo).flagged;
    }

    public static boolean isSupportedInstrument(InstrumentInfo instrumentInfo) {
        ProviderType pt = MultiplatformProvider.parseProviderType(instrumentInfo.type);
        // dxFeed instruments pass only when they are a FlaggedInstrumentInfo with its flagged
        // field set.
        if (pt.isDxFeed()) {
            return isFlaggedDxFeed(instrumentInfo);
        } else if (pt == ProviderType.CQG) {
            // Block CQG/ICE
            boolean excludeInstrument = instrumentInfo.exchange != null
                    && (instrumentInfo.exchange.equals("ICE") || instrumentInfo.exchange.startsWith("ICE "));
            // An exchange of "ICE" or "ICE US" is refused, while "ICEX" passes, because only an
            // exact match or the "ICE " prefix counts. A null exchange passes.
            return !excludeInstrument;
        } else {
            return true;
        }
    }

    /**
     * This method is not synchronized itself; each alias check takes the lock separately. OCO and
     * OSO groups pass only when every child order's alias is allowed, and an empty group passes
     * because allMatch is true when there are no elements. Any other parameter type throws.
     */
    public boolean isOrderSendAllowed(OrderSendParameters sp) {
        if (sp instanceof SingleOrderSendParameters) {
            return isAliasAllowed(((SingleOrderSendParameters) sp).alias);
        } else if (sp instanceof OcoOrderSendParameters || sp instanceof OsoOrderSendParameters) {
            List<SimpleOrderSendParameters> orders = sp instanceof OcoOrderSendParameters
                    ? ((OcoOrderSendParameters) sp).orders
                    : ((OsoOrderSendParameters) sp).orders;
            return orders.stream().allMatch(o -> isAliasAllowed(o.alias));
        } else {
            throw new RuntimeException("Unknown order type");
        }
    }

}
