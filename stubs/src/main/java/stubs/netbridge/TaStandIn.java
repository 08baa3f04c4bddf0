// Stand-in for the TransAct adapter of the .NET bridge (bookmap.adapter.ta.ITaProvider from BookMapAdapters.j4n.dll
// over the TransAct API and its servers), which cannot run here; see VendorStandIn for its market and orders. It
// checks the login of Connect, answers in TransAct's logon messages through on_warn and names order statuses as
// TransAct does (Open, Filled, Canceled, Unsent).
package stubs.netbridge;

import bookmap.adapter.ta.ITaListener;
import bookmap.adapter.ta.ITaProvider;

public class TaStandIn extends BridgeStandIn implements ITaProvider {
    private final ITaListener listener;

    public TaStandIn(ITaListener listener) {
        super("TA", listener);
        this.listener = listener;
        listener.add_listener(this);
    }

    @Override
    public void Connect(String user, String password, boolean isDemo, int connectOption) {
        connect(user, password);
    }

    @Override
    protected void logon(boolean ok) {
        listener.on_warn(ok ? "TransAct API logged on successfully."
                : "Make sure TA API is installed properly before launching BookMap.\nOriginal error:\n"
                        + "errLogonFailureYesIDInvalid", !ok);
    }

    @Override
    protected String status(String status) {
        switch (status) {
            case WORKING:
            case SUSPENDED:
                return "Open";
            case FILLED:
                return "Filled";
            case CANCELLED:
                return "Canceled";
            default:
                return "Unsent";
        }
    }

    @Override
    public String format_price(String alias, double price) {
        return format(alias, price);
    }
}
