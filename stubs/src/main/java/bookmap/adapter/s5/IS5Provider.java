// Stand-in for the .NET-bridge proxy bookmap.adapter.s5.IS5Provider: only the calls this project makes.
package bookmap.adapter.s5;

import bookmap.adapter.IProviderBase;

public interface IS5Provider extends IProviderBase {
    void Connect(String user, String password, boolean isDemo);
}
