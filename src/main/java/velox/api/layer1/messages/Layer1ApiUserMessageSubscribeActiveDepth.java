package velox.api.layer1.messages;

import velox.bookmap.fz;

public class Layer1ApiUserMessageSubscribeActiveDepth {

    /** Receives the active depth limits of an instrument. */
    public interface a {
        void onActiveDepth(String alias, fz.a limits);
    }

    public final boolean isAdd;
    public final a listener;

    public Layer1ApiUserMessageSubscribeActiveDepth(boolean isAdd, a listener) {
        this.isAdd = isAdd;
        this.listener = listener;
    }
}
