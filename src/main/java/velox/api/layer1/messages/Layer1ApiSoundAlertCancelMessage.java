package velox.api.layer1.messages;

import velox.api.layer1.activation.Layer1ApiPublic;

@Layer1ApiPublic
public class Layer1ApiSoundAlertCancelMessage {

    public interface Layer1ApiSoundMessagesFilter {
        boolean shouldCancelMessage(Layer1ApiSoundAlertMessage message);
    }

    public final Class<?> source;
    public final Layer1ApiSoundMessagesFilter filter;

    public Layer1ApiSoundAlertCancelMessage(Class<?> source, Layer1ApiSoundMessagesFilter filter) {
        this.source = source;
        this.filter = filter;
    }
}
