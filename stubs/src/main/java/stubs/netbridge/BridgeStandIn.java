// Part of the stand-in for the vendor side behind the .NET bridge (see VendorStandIn): what the S5, TransAct and TT
// stand-ins tell their adapter the same way, through bookmap.adapter.IListenerBase (ProviderBridgeBase's callbacks):
// resolution answers, depth as changed levels in ticks (on_depth_incr) and then the best prices (on_snapshot), trades
// at their price with the aggressor side, order updates in the vendor's status words and executions.
package stubs.netbridge;

import bookmap.adapter.IListenerBase;
import bookmap.adapter.InstrumentResolutionRequest;
import bookmap.adapter.InstrumentResolutionResponse;

import java.util.Map;

public abstract class BridgeStandIn extends VendorStandIn {
    private final IListenerBase listener;

    protected BridgeStandIn(String name, IListenerBase listener) {
        super(name);
        this.listener = listener;
    }

    /** The vendor's word for a status (WORKING, SUSPENDED, FILLED, CANCELLED, REJECTED). */
    protected abstract String status(String status);

    @Override
    protected void resolved(InstrumentResolutionRequest request, Contract c) {
        listener.OnInstumentResolutionCompleted(c == null
                ? new InstrumentResolutionResponse(false, request.getSymbol(), request.getExchange(), request.getType(),
                        null, null, null, null, null, 0, 0)
                : new InstrumentResolutionResponse(true, request.getSymbol(), request.getExchange(), request.getType(),
                        c.symbol, c.exchange, c.type, alias(c), c.fullName, c.pips, c.multiplier));
    }

    @Override
    protected void depth(Contract contract, Map<Integer, Integer> oldBids, Map<Integer, Integer> oldAsks) {
        String alias = alias(contract);
        for (boolean isBid : new boolean[] {true, false}) {
            Map<Integer, Integer> changes = changes(isBid ? oldBids : oldAsks, isBid ? contract.bids : contract.asks);
            if (!changes.isEmpty()) {
                listener.on_depth_incr(alias, isBid, changes.keySet().stream().mapToInt(p -> p).toArray(),
                        changes.values().stream().mapToInt(s -> s).toArray());
            }
        }
        listener.on_snapshot(alias, contract.bids.firstKey() * contract.pips, contract.bids.firstEntry().getValue(),
                contract.asks.firstKey() * contract.pips, contract.asks.firstEntry().getValue());
    }

    @Override
    protected void trade(Contract contract, int price, int size, boolean buyerAggressor) {
        listener.on_trade(alias(contract), price * contract.pips, size, buyerAggressor ? 1 : -1, 0, "");
    }

    @Override
    protected void orderChanged(Order o) {
        listener.onOrderUpdated(o.contract == null ? null : alias(o.contract), o.id, o.clientId, o.isBuy, o.type,
                o.limit, o.stop, o.triggered, System.currentTimeMillis(), o.size - o.filled, o.filled, o.averagePrice,
                status(o.status), o.duration);
    }

    @Override
    protected void executed(Order order, int size, double price, String executionId) {
        listener.onOrderExecuted(size, price, order.id, System.currentTimeMillis(), executionId);
    }

    /** The price with as many decimals as the tick has. */
    protected String format(String alias, double price) {
        return String.format("%." + Math.max(0, (int) Math.ceil(-Math.log10(contracts.get(alias).pips))) + "f", price);
    }
}
