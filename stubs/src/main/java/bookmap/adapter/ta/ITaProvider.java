// Stand-in for the .NET-bridge proxy bookmap.adapter.ta.ITaProvider: only the calls this project makes.
package bookmap.adapter.ta;

import bookmap.adapter.IProviderBase;

public interface ITaProvider extends IProviderBase {
    void Connect(String user, String password, boolean isDemo, int connectOption);

    String format_price(String alias, double price);
}
