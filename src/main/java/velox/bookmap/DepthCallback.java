package velox.bookmap;

import velox.api.layer1.Layer1ApiListener;

/**
 * Receives the records a file reader decodes.
 */
public interface DepthCallback extends Layer1ApiListener, ReplayListener {
}
