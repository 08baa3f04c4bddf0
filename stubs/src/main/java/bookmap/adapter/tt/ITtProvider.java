// Stand-in for the .NET-bridge proxy bookmap.adapter.tt.ITtProvider: only the calls this project makes.
package bookmap.adapter.tt;

import bookmap.adapter.IProviderBase;

public interface ITtProvider extends IProviderBase {
    void Connect(String user, String password, boolean isDemo);

    void drag_and_drop(int time);

    String format_price(String alias, double price);

    void shut_down();
}
