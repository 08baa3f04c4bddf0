// Stand-in for the .NET-bridge proxy bookmap.adapter.tt.ITtListener: the callbacks TtBookmapProvider implements.
package bookmap.adapter.tt;

import bookmap.adapter.IListenerBase;

public interface ITtListener extends IListenerBase {
    void add_listener(ITtProvider provider);

    void instrumentAlreadySubscribed(String alias, String pluginId, String fullName, String settings);
}
