// Stand-in for the .NET-bridge proxy bookmap.adapter.s5.IS5Listener: the callbacks S5Adapter and S5Provider implement.
package bookmap.adapter.s5;

import bookmap.adapter.IAccount;
import bookmap.adapter.IListenerBase;
import bookmap.adapter.Trade;

public interface IS5Listener extends IListenerBase {
    void AccountSelected(IAccount account);

    void add_listener(IS5Provider provider);

    void OnHistoricalTrades(String alias, Trade[] trades);

    void OnYesterdayBar(String alias, int open, int high, int low, int close);
}
