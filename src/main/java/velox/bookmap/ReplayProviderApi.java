package velox.bookmap;

import java.io.File;
import java.io.IOException;

import velox.api.layer1.Layer1ApiProvider;

/**
 * Provider that replays recorded files.
 */
public interface ReplayProviderApi extends Layer1ApiProvider {

    OrdersReader openReader(File file, ReadOptions readOptions, boolean canOpenOrders, ReadOptions2 readOptions2)
            throws IOException, RecordingException;
}
