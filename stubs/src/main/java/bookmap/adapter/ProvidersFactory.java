// Stand-in for the .NET-bridge proxy bookmap.adapter.ProvidersFactory (BookMapAdapters.j4n.dll through jni4net): the
// .NET side and the vendor programs behind it cannot run here, so it creates the Java stand-ins of the four vendor
// adapters (stubs.netbridge: S5/GAIN, TransAct, TT X_TRADER, NinjaTrader), each with a small market and orders of its
// own, calling back the listener it is given as the vendor's side would.
package bookmap.adapter;

import bookmap.adapter.nt.INtListener;
import bookmap.adapter.nt.INtProvider;
import bookmap.adapter.s5.IS5Listener;
import bookmap.adapter.s5.IS5Provider;
import bookmap.adapter.ta.ITaListener;
import bookmap.adapter.ta.ITaProvider;
import bookmap.adapter.tt.ITtListener;
import bookmap.adapter.tt.ITtProvider;

import stubs.netbridge.NtStandIn;
import stubs.netbridge.S5StandIn;
import stubs.netbridge.TaStandIn;
import stubs.netbridge.TtStandIn;
import stubs.netbridge.VendorStandIn;

public class ProvidersFactory {
    public static void SetApplicationFolder(String folder) {
        VendorStandIn.applicationFolder = folder;
    }

    public static void SetRecordRawData(boolean record) {
        VendorStandIn.recordRawData = record;
    }

    public static IS5Provider CreateS5Provider(IS5Listener listener) {
        return new S5StandIn(listener);
    }

    public static ITaProvider CreateTaProvider(ITaListener listener) {
        return new TaStandIn(listener);
    }

    public static ITtProvider CreateTtProvider(ITtListener listener) {
        return new TtStandIn(listener);
    }

    public static INtProvider CreateNtProvider(INtListener listener, String pipeName) {
        return new NtStandIn(listener, pipeName);
    }
}
