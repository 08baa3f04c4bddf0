// Stand-in for the .NET-bridge proxy bookmap.adapter.ta.ITaListener: the callbacks TaAdapter and TransActProvider implement.
package bookmap.adapter.ta;

import bookmap.adapter.IListenerBase;

public interface ITaListener extends IListenerBase {
    void add_listener(ITaProvider provider);
}
