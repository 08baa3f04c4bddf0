// Stand-in for the .NET-bridge proxy bookmap.adapter.nt.INtProvider: only the calls this project makes.
package bookmap.adapter.nt;

import bookmap.adapter.IProviderBase;

public interface INtProvider extends IProviderBase {
    void shut_down();
}
