// Stand-in for the TT X_TRADER adapter of the .NET bridge (bookmap.adapter.tt.ITtProvider from BookMapAdapters.j4n.dll
// over the X_TRADER API and the running X_TRADER), which cannot run here; see VendorStandIn for its market and orders.
// It checks the login of Connect, answers in the TT API's logon messages through on_warn, knows contracts by
// "EXCHANGE SYMBOL" and names order statuses as TT does (ok, hold, filled, deleted, rejected). Drag and drop from
// X_TRADER's windows needs X_TRADER itself.
package stubs.netbridge;

import bookmap.adapter.tt.ITtListener;
import bookmap.adapter.tt.ITtProvider;

public class TtStandIn extends BridgeStandIn implements ITtProvider {
    private final ITtListener listener;

    public TtStandIn(ITtListener listener) {
        super("TT", listener);
        this.listener = listener;
        listener.add_listener(this);
    }

    @Override
    protected String alias(Contract contract) {
        return contract.exchange + " " + contract.symbol;
    }

    @Override
    public void Connect(String user, String password, boolean isDemo) {
        connect(user, password);
    }

    @Override
    protected void logon(boolean ok) {
        listener.on_warn(ok ? "TT API logged in"
                : "Make sure TT API is installed properly before launching BookMap.\nOriginal error:\n"
                        + "InvalidUsernameOrPassword", !ok);
    }

    @Override
    protected String status(String status) {
        switch (status) {
            case WORKING:
                return "ok";
            case SUSPENDED:
                return "hold";
            case CANCELLED:
                return "deleted";
            default:
                return status.toLowerCase();
        }
    }

    @Override
    public void drag_and_drop(int time) {
        throw new UnsupportedOperationException("drag and drop needs X_TRADER's windows, which are not on this machine");
    }

    @Override
    public String format_price(String alias, double price) {
        return format(alias, price);
    }

    @Override
    public void shut_down() {
        fini();
    }
}
