package velox.api.layer1.messages;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class CurrentTimeUserMessage {
    public final long time;
    /** true when the time events up to this time were skipped, not generated */
    public final boolean skipped;

    public CurrentTimeUserMessage(long time) {
        this(time, false);
    }

    public CurrentTimeUserMessage(long time, boolean skipped) {
        this.time = time;
        this.skipped = skipped;
    }
}
