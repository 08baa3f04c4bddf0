/*
 * Adds bracket orders on top of a provider. Simple orders carrying a take profit or stop loss
 * offset are remembered by client id, order updates map order ids back to client ids, and
 * instrument pips come from onInstrumentAdded or an InstrumentsSnapshot message. When such an
 * order executes, opposite-side exit orders are priced from the fill price, the offsets and the
 * pips. They are sent straight to the provider, paired as OCO when both exist. All three maps are
 * guarded by one lock.
 */
package velox.bookmap;

import java.util.HashMap;

import velox.api.layer1.Layer1ApiProvider;
import velox.api.layer1.data.ExecutionInfo;
import velox.api.layer1.data.InstrumentInfo;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeatures;
import velox.api.layer1.data.Layer1ApiProviderSupportedFeaturesBuilder;
import velox.api.layer1.data.OcoOrderSendParameters;
import velox.api.layer1.data.OrderInfoUpdate;
import velox.api.layer1.data.OrderSendParameters;
import velox.api.layer1.data.SimpleOrderSendParameters;
import velox.api.layer1.layers.Layer1ApiInjectorRelay;

/**
 * This layer adds bracket orders support on top of the provider.
 * 
 * Simple orders with a take profit or stop loss offset are saved for future processing.
 * Each orderUpdated() call updates the orderId -> clientId mapping, and pips of
 * each instrument are saved to allow calculating prices of the opposite side orders.
 * On execution the clientId of the initially sent order is looked up by orderId, and
 * the take profit and/or stop loss orders are sent (as OCO when both are present).
 */
public class BracketOrderRelay extends Layer1ApiInjectorRelay {
    
    private final Object lock = new Object();
    private final HashMap<String, Double> pipsByInstrument = new HashMap<>();
    private final HashMap<String, SimpleOrderSendParameters> bracketParamsByClientId = new HashMap<>();
    private final HashMap<String, String> clientIdByOrderId = new HashMap<>();

    public BracketOrderRelay(Layer1ApiProvider provider) {
        super(provider);
    }

    @Override
    public void sendOrder(OrderSendParameters orderSendParameters) {
        // Exact class check: subclasses of SimpleOrderSendParameters and other order types pass
        // through without bracket tracking.
        if (orderSendParameters.getClass() == SimpleOrderSendParameters.class) {
            SimpleOrderSendParameters s = (SimpleOrderSendParameters) orderSendParameters;
            // Offsets of zero or below mean no leg is wanted, so nothing is stored.
            if (s.takeProfitOffset > 0 || s.stopLossOffset > 0) {
                synchronized (lock) {
                    bracketParamsByClientId.put(s.clientId, s);
                }
            }
        }
        super.sendOrder(orderSendParameters);
    }

    @Override
    public void onOrderUpdated(OrderInfoUpdate update) {
        super.onOrderUpdated(update);
        synchronized (lock) {
            clientIdByOrderId.put(update.orderId, update.clientId);
        }
    }

    @Override
    public void onOrderExecuted(ExecutionInfo executionInfo) {
        super.onOrderExecuted(executionInfo);
        synchronized (lock) {
            // Both lookups must succeed: an execution whose order id never arrived in an update,
            // or whose order had no offsets, sends nothing.
            String clientId = clientIdByOrderId.get(executionInfo.orderId);
            SimpleOrderSendParameters initParams = bracketParamsByClientId.get(clientId);
            if (initParams == null) {
                return;
            }
            Double pips = pipsByInstrument.get(initParams.alias);
            // Without pips for the alias the offsets can't be turned into prices, so the exit legs
            // are skipped.
            if (pips == null) {
                return;
            }
            SimpleOrderSendParameters takeProfitParams = null;
            SimpleOrderSendParameters stopLossParams = null;
            // Exit legs take the opposite side and the executed size, so each fill brings its own
            // brackets. Offsets are in pips: a buy filled at 100.0 with pips 0.25, take profit 10
            // and stop loss 8 gives a sell limit at 100 + 10 × 0.25 = 102.5 and a sell stop at 100
            // − 8 × 0.25 = 98.0; for a sell the signs flip.
            if (initParams.takeProfitOffset > 0) {
                takeProfitParams = new SimpleOrderSendParameters(initParams.alias, !initParams.isBuy, executionInfo.size,
                        initParams.duration,
                        executionInfo.price + (initParams.isBuy ? 1 : -1) * initParams.takeProfitOffset * pips,
                        Double.NaN, 0, 0, 0,
                        -1, initParams.stopLossOffset > 0);
            }
            if (initParams.stopLossOffset > 0) {
                stopLossParams = new SimpleOrderSendParameters(initParams.alias, !initParams.isBuy, executionInfo.size,
                        initParams.duration,
                        Double.NaN,
                        executionInfo.price + (initParams.isBuy ? -1 : 1) * initParams.stopLossOffset * pips,
                        0, 0, 0,
                        initParams.stopLossTrailingStep,
                        initParams.takeProfitOffset > 0);
            }
            // Orders go to the provider below this relay rather than through this class's
            // sendOrder, so they are not recorded for brackets themselves.
            if (takeProfitParams != null && stopLossParams != null) {
                OcoOrderSendParameters params = new OcoOrderSendParameters(takeProfitParams, stopLossParams);
                provider.sendOrder(params);
            } else if (takeProfitParams != null) {
                provider.sendOrder(takeProfitParams);
            } else if (stopLossParams != null) {
                provider.sendOrder(stopLossParams);
            }
        }
    }

    @Override
    public void onInstrumentAdded(String alias, InstrumentInfo instrumentInfo) {
        synchronized (lock) {
            pipsByInstrument.put(alias, instrumentInfo.pips);
        }
        super.onInstrumentAdded(alias, instrumentInfo);
    }

    @Override
    public Object sendUserMessage(Object data) {
        if (data.getClass() == InstrumentsSnapshot.class) {
            InstrumentsSnapshot snapshot = (InstrumentsSnapshot) data;
            // The snapshot fills in pips for instruments already known, via safeInject, and the
            // message is still passed on below.
            safeInject(() -> {
                synchronized (lock) {
                    snapshot.instruments.forEach((alias, info) -> pipsByInstrument.put(alias, info.pips));
                }
            });
        }
        return super.sendUserMessage(data);
    }

    @Override
    public Layer1ApiProviderSupportedFeatures getSupportedFeatures() {
        // Copies the provider's features with the bracket flag set, so callers above see the
        // bracket support this relay supplies.
        Layer1ApiProviderSupportedFeatures features = provider.getSupportedFeatures();
        Layer1ApiProviderSupportedFeaturesBuilder builder = features.toBuilder();
        builder.setBrackets(true);
        return builder.build();
    }

}
