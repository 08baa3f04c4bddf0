// Stand-in for the NinjaTrader adapter of the .NET bridge (bookmap.adapter.nt.INtProvider from BookMapAdapters.j4n.dll,
// talking over a named pipe to the "Bookmap xRay" indicator on NinjaTrader's charts), which cannot run here; see
// VendorStandIn for its market and orders. Only its pipe is served ("" is the default name; another name fails as
// when no NinjaTrader listens). Once created, it announces the instruments of the charts (the adapter holds them
// until login), then streams best prices (on_data), depth rows (on_depth_data: side 1 bid / 0 ask, row, operation
// 1 = update), trades, and NinjaTrader's order events: prices a type has not are 0, a triggered stop reports NaN as
// its stop price; the position after each fill comes through on_status.
package stubs.netbridge;

import bookmap.adapter.InstrumentResolutionResponse;
import bookmap.adapter.nt.INtListener;
import bookmap.adapter.nt.INtProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NtStandIn extends VendorStandIn implements INtProvider {
    public static volatile String pipeName = "bookmap-xray";

    private final INtListener listener;
    /** Per contract: position, average price, realized P&L, volume. */
    private final Map<Contract, double[]> positions = new HashMap<>();

    public NtStandIn(INtListener listener, String pipe) {
        super("NT");
        if (!pipe.isEmpty() && !pipe.equals(pipeName)) {
            fini();
            throw new IllegalStateException("No NinjaTrader is listening on pipe " + pipe);
        }
        this.listener = listener;
        listener.add_listener(this);
        later(() -> {
            loggedOn = true;
            for (Contract c : contracts.values()) {
                listener.OnInstumentResolutionCompleted(new InstrumentResolutionResponse(true, c.symbol, c.exchange,
                        c.type, c.symbol, c.exchange, c.type, alias(c), c.fullName, c.pips, c.multiplier));
                c.streaming = true;
                depth(c, Map.of(), Map.of());
            }
        });
    }

    @Override
    protected void logon(boolean ok) {
    }

    @Override
    protected void resolved(bookmap.adapter.InstrumentResolutionRequest request, Contract contract) {
    }

    @Override
    protected void depth(Contract contract, Map<Integer, Integer> oldBids, Map<Integer, Integer> oldAsks) {
        String alias = alias(contract);
        for (boolean isBid : new boolean[] {true, false}) {
            List<Map.Entry<Integer, Integer>> old = new ArrayList<>((isBid ? oldBids : oldAsks).entrySet());
            List<Map.Entry<Integer, Integer>> now = new ArrayList<>((isBid ? contract.bids : contract.asks).entrySet());
            if (isBid) {
                old.sort(Map.Entry.<Integer, Integer>comparingByKey().reversed());
            }
            for (int row = 0; row < now.size(); row++) {
                if (row >= old.size() || !old.get(row).equals(now.get(row))) {
                    listener.on_depth_data(alias, isBid ? 1 : 0, "", row, 1, now.get(row).getKey() * contract.pips,
                            now.get(row).getValue());
                }
            }
            listener.on_data(alias, isBid, now.get(0).getKey() * contract.pips, now.get(0).getValue());
        }
    }

    @Override
    protected void trade(Contract contract, int price, int size, boolean buyerAggressor) {
        listener.on_trade(alias(contract), price * contract.pips, size, 1, 0, "");
    }

    @Override
    protected void orderChanged(Order o) {
        String alias = o.contract == null ? null : alias(o.contract);
        double limit = Double.isNaN(o.limit) ? 0 : o.limit, stop = Double.isNaN(o.stop) ? 0 : o.stop;
        if (o.status.equals(REJECTED)) {
            listener.on_warn("Order " + o.id + " rejected", true);
        } else if (o.status.equals(CANCELLED)) {
            listener.on_order_cancelled(alias, o.id);
        } else if (!o.reported) {
            listener.on_new_order(alias, o.id, o.type, o.isBuy, stop, limit, o.size - o.filled);
        } else if (!o.status.equals(FILLED)) {
            listener.on_order_updated(alias, o.id, o.triggered ? Double.NaN : stop, limit, o.size - o.filled);
        }
    }

    @Override
    protected void executed(Order order, int size, double price, String executionId) {
        listener.on_execution(alias(order.contract), order.id, executionId, true, price, size);
        double[] p = positions.computeIfAbsent(order.contract, c -> new double[4]);
        double multiplier = order.contract.multiplier;
        int signed = order.isBuy ? size : -size;
        if (p[0] * signed >= 0) {
            p[1] = (p[1] * Math.abs(p[0]) + price * size) / (Math.abs(p[0]) + size);
        } else {
            p[2] += (price - p[1]) * Math.signum(p[0]) * Math.min(Math.abs(p[0]), size) * multiplier;
            p[1] = size > Math.abs(p[0]) ? price : p[1];
        }
        p[0] += signed;
        p[1] = p[0] == 0 ? 0 : p[1];
        p[3] += size;
        int workingBuys = 0, workingSells = 0;
        for (Order o : orders.values()) {
            if (o.contract == order.contract && o.active()) {
                workingBuys += o.isBuy ? o.size - o.filled : 0;
                workingSells += o.isBuy ? 0 : o.size - o.filled;
            }
        }
        // NinjaTrader's position value: realized and open P&L (at the last trade) less what the position cost
        double unrealized = order.contract.last == 0 ? 0 : (order.contract.last - p[1]) * p[0] * multiplier;
        listener.on_status(alias(order.contract), p[2] + unrealized - p[1] * p[0] * multiplier,
                (int) p[0], String.valueOf(p[1]), workingBuys, workingSells, (int) p[3]);
    }

    @Override
    public void shut_down() {
        fini();
    }
}
