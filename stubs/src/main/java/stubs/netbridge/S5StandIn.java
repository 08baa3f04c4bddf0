// Stand-in for the S5/GAIN (OEC API) adapter of the .NET bridge (bookmap.adapter.s5.IS5Provider from
// BookMapAdapters.j4n.dll over the OEC API and its server), which cannot run here; see VendorStandIn for its market
// and orders. It checks the login of Connect, answers in the OEC API's logon messages through on_warn and works
// oco/oso chains and take-profit/stop-loss children itself.
package stubs.netbridge;

import bookmap.adapter.s5.IS5Listener;
import bookmap.adapter.s5.IS5Provider;

public class S5StandIn extends BridgeStandIn implements IS5Provider {
    private final IS5Listener listener;

    public S5StandIn(IS5Listener listener) {
        super("S5", listener);
        this.listener = listener;
        brackets = true;
        listener.add_listener(this);
    }

    @Override
    public void Connect(String user, String password, boolean isDemo) {
        connect(user, password);
    }

    @Override
    protected void logon(boolean ok) {
        listener.on_warn(ok ? "Logon/failover completed: API connected successfully."
                : "Logon failed with reason code InvalidUserOrPassword", !ok);
    }

    @Override
    protected String status(String status) {
        return status;
    }
}
