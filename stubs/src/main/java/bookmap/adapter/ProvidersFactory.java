// Stand-in for the .NET-bridge proxy bookmap.adapter.ProvidersFactory: only the calls this project makes.
package bookmap.adapter;

import bookmap.adapter.nt.INtListener;
import bookmap.adapter.nt.INtProvider;
import bookmap.adapter.s5.IS5Listener;
import bookmap.adapter.s5.IS5Provider;
import bookmap.adapter.ta.ITaListener;
import bookmap.adapter.ta.ITaProvider;
import bookmap.adapter.tt.ITtListener;
import bookmap.adapter.tt.ITtProvider;

public class ProvidersFactory {
    private static final String NO_BRIDGE =
            "the .NET bridge is not available on this machine; a stand-in comes with the .NET-bridge issue";

    public static void SetApplicationFolder(String folder) {
        throw new UnsupportedOperationException(NO_BRIDGE);
    }

    public static void SetRecordRawData(boolean record) {
        throw new UnsupportedOperationException(NO_BRIDGE);
    }

    public static IS5Provider CreateS5Provider(IS5Listener listener) {
        throw new UnsupportedOperationException(NO_BRIDGE);
    }

    public static ITaProvider CreateTaProvider(ITaListener listener) {
        throw new UnsupportedOperationException(NO_BRIDGE);
    }

    public static ITtProvider CreateTtProvider(ITtListener listener) {
        throw new UnsupportedOperationException(NO_BRIDGE);
    }

    public static INtProvider CreateNtProvider(INtListener listener, String pipeName) {
        throw new UnsupportedOperationException(NO_BRIDGE);
    }
}
